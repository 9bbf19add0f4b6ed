package FenneVex;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * FenneVex_2 - 祖玛主MIDlet类
 * 负责 MIDlet 的生命周期管理（startApp/pauseApp/destroyApp）
 */
public class FenneVex_2 extends MIDlet {
    static GameScreen gameScreen;
    public MenuCanvas loader;
    public boolean active = false;
    public GameScreen2 game;
    private static FenneVex_2 instance;
    public SplashScreen splash;

    public FenneVex_2() {
        instance = this;
    }

    /**
     * Call only after startApp has created gameScreen. The screen id is stored on the shared
     * canvas before the switch, and a live game is asked to repaint fully on its next frame.
     */
    public void showDisplayable(Displayable displayable, int screenId) {
        gameScreen.state = screenId;
        Display.getDisplay(this).setCurrent(displayable);
        if (game != null) {
            game.redrawHudPending = true;
        }
    }

    public final void startApp() {
        // startApp runs again on every resume, so the null check keeps the existing canvas and its
        // state rather than building a new one.
        if (gameScreen == null) {
            gameScreen = new GameScreen(this);
            Display.getDisplay(this).setCurrent(gameScreen);
        }
    }

    public final void pauseApp() {
        // Key state is zeroed so a press held at pause is not acted on after resume. In states 5
        // and 12, or while a level loads, the screen is also marked for clearing.
        if (game != null) {
            game.savedTouchX = 0;
            game.savedTouchY = 0;
            game.savedTouchAction = 0;
            if (game.state == 5 || game.state == 12 || game.levelLoading) {
                game.clearScreenPending = true;
                return;
            }
        }
    }

    public final void destroyApp(boolean unconditional) {
    }

    /**
     * Call at most once, because the static instance is cleared afterwards.
     */
    public void exitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    private final void releaseResources() {
        if (splash != null) {
            splash.reset();
            splash = null;
        }
        gameScreen = null;
    }
}
