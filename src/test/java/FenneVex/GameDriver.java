/*
 * Drives the game end to end for the tests. It launches the MIDlet inside MicroEmulator in this
 * JVM, sends key presses straight to the game canvas from the test thread, and polls the game's
 * own fields until an expected state appears. install() and restart() both stop the running frame
 * loop first, then reset the static fields the MIDlet starts from, and only then launch again.
 * Menu helpers move between numbered screen states. playUntil aims and fires from a geometric
 * model of the chain, so tests can score and clear stages on their own.
 */
package FenneVex;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless launcher, in this JVM, and plays it through
 * the canvas's key handlers as the host calls them.
 */
final class GameDriver {
    /**
     * Key codes passed to keyPressed and keyReleased: the negative values the canvas handlers
     * expect, and FIRE as the character code of '5', the fire key named in the help text.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = '5';
    /**
     * Set by the first start; after that MicroEmulator and its in-memory record stores already
     * exist and are reused.
     */
    private static boolean launched;

    /** Starts the MIDlet as on a phone it was never run on: no record stores. */
    static GameScreen install() throws Exception {
        System.out.println("== " + new Throwable().getStackTrace()[1].getMethodName());
        stop();
        // Stores from earlier tests live on in this JVM's memory store, so all of them are
        // deleted. Before the first launch there is no emulator to ask, hence null.
        String[] stores = launched ? RecordStore.listRecordStores() : null;
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
        return start();
    }

    /** Ends the running MIDlet and starts it again on the record stores it left. */
    static GameScreen restart() throws Exception {
        stop();
        return start();
    }

    private static GameScreen start() throws Exception {
        // A new start loads the MIDlet's classes afresh; these are the statics it then begins with.
        FenneVex_2.gameScreen = null;
        GameScreen.gameState = 0;
        GameScreen.levelPending = false;
        GameLevel.demoMode = false;
        SplashScreen.loaded = false;
        MenuCanvas.cycle = 0;
        if (!launched) {
            launched = true;
            // With the system class loader the MIDlet runs on the same classes the tests
            // reference, so the statics set above are the ones it reads.
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "FenneVex.FenneVex_2"});
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        return FenneVex_2.gameScreen;
    }

    private static void stop() {
        // The frame loop ends on -1 and the MIDlet then exits itself; the next start waits for all of it.
        GameScreen.gameState = -1;
        // Fails the test after five seconds; on the very first install no loop is running and this
        // returns at once.
        waitFor("the frame loop to end", () -> !frameLoopRunning(), 5000);
    }

    static boolean frameLoopRunning() {
        // Looks for a GameScreen.run frame on any live thread, so the loop counts as running until
        // run itself has returned.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (int i = 0; i < stack.length; i++) {
                if (stack[i].getClassName().equals("FenneVex.GameScreen") && stack[i].getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * These accessors read through the current gameScreen at each call, so after a restart they
     * follow the new instance.
     */
    static GameScreen screen() {
        return FenneVex_2.gameScreen;
    }

    static GameScreen2 engine() {
        return screen().gameEngine;
    }

    static GameLevel level() {
        return engine().evGameLevel;
    }

    static void waitFor(String what, BooleanSupplier done, long ms) {
        // Polls every 20 ms; fail throws, which ends the loop once the deadline has passed.
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void tap(int key) {
        // Called on the test thread, not through the emulator's event queue; each 60 ms pause
        // gives the frame loop time to see the key held and then released.
        screen().keyPressed(key);
        sleep(60);
        screen().keyReleased(key);
        sleep(60);
    }

    /** Presses the key until the game shows what is asked; menus take keys only between animations. */
    static void press(int key, String what, BooleanSupplier done) {
        // Always taps at least once, even if done already holds. There are up to 20 taps, each
        // followed by 400 ms of polling, about 10.4 s in all.
        for (int i = 0; i < 20; i++) {
            tap(key);
            long end = System.currentTimeMillis() + 400;
            while (System.currentTimeMillis() < end) {
                if (done.getAsBoolean()) {
                    return;
                }
                sleep(20);
            }
        }
        fail("no " + what + " after pressing " + key);
    }

    static void toState(int key, int state) {
        press(key, "state " + state, () -> screen().state == state);
    }

    static void mainMenu() {
        waitFor("the main menu", () -> screen().state == 99 && screen().menu.animating, 15000);
    }

    /** Moves the highlight of a list menu to the entry and chooses it. */
    static void choose(int index, int state) {
        while (screen().menu.selectedIndex != index) {
            tap(screen().menu.selectedIndex < index ? DOWN : UP);
        }
        toState(SOFT_LEFT, state);
    }

    /** From a fresh install's main menu: Start Game, the level of the list, past the first-game demo. */
    static void startLevel(int levelIndex) {
        mainMenu();
        // Main menu to game menu (1), Start Game to level select (14), then play (24). The level
        // must be unlocked, since the select stops at the last open one.
        toState(SOFT_LEFT, 1);
        choose(0, 14);
        while (engine().selectedLevel != levelIndex) {
            tap(engine().selectedLevel < levelIndex ? RIGHT : LEFT);
        }
        toState(SOFT_LEFT, 24);
        skipDemo();
    }

    static void skipDemo() {
        // The first game of an install opens with the demo; SOFT_LEFT ends it and real play
        // starts.
        waitFor("the demo", () -> engine().state == 2 && GameLevel.demoMode, 15000);
        press(SOFT_LEFT, "play", () -> !GameLevel.demoMode);
        waitPlaying();
    }

    static boolean playing() {
        GameLevel level = level();
        boolean rolling = false;
        for (int i = 0; i < level.laneCount; i++) {
            rolling |= level.lanes[i].getProgress() > 0;
        }
        // A loaded front ball is required too, so the driver never fires from an empty shooter;
        // the |= above lets any one moving lane count.
        return engine().state == 2 && screen().state == 24 && rolling && level.shooter.front != null;
    }

    static void waitPlaying() {
        waitFor("play", GameDriver::playing, 20000);
    }

    /** Aims and fires until done: each shot goes to the chain ball of its colour that has most like it beside it. */
    static void playUntil(String what, BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            // assertTrue fails once the deadline passes; between stages and during dialogs the
            // loop only sleeps.
            assertTrue("timed out playing for " + what, System.currentTimeMillis() < end);
            if (playing()) {
                aimAndFire();
            } else {
                sleep(50);
            }
        }
    }

    private static void aimAndFire() {
        Carousel shooter = level().shooter;
        Camera front = shooter.front;
        Camera back = shooter.back;
        if (front == null) {
            return;
        }
        int[] aim = bestAngle(front.frameIndex);
        int[] other = back == null ? null : bestAngle(back.frameIndex);
        // Swaps when only the back ball has a target, or when the front's best target has no like
        // neighbour while the back's has one or more. For example, front count 1 and back count 2
        // taps UP and returns, and the next call aims with the balls exchanged.
        if (other != null && (aim == null || aim[1] < 2 && other[1] >= 2)) {
            tap(UP);
            return;
        }
        // With no ball of its colour in sight the shot goes where it meets none.
        turnTo(aim != null ? aim[0] : emptyAngle());
        tap(FIRE);
        sleep(300);
    }

    /** An angle at which a shot meets no ball of the chain. */
    static int emptyAngle() {
        int angle = 0;
        // Steps of 10 degrees with the wider 12 pixel test. If every step meets a ball it returns
        // 360, which leftTurn treats the same as 0.
        while (angle < 360 && hit(angle, 12) != null) {
            angle += 10;
        }
        return angle;
    }

    static void turnTo(int angle) {
        for (int i = 0; i < 40; i++) {
            int d = leftTurn(angle);
            if (Math.abs(d) <= 5) {
                return;
            }
            int key = d > 0 ? LEFT : RIGHT;
            // Each of the at most 40 rounds measures again, and within 5 degrees counts as aimed.
            // Example: aim 10 and target 200 give a left turn of -170, beyond 120, so DOWN turns
            // the aim around first.
            if (Math.abs(d) > 120) {
                // DOWN turns the aim around at once.
                tap(DOWN);
            } else if (Math.abs(d) > 30) {
                // A held key turns the aim faster than taps do.
                screen().keyPressed(key);
                long end = System.currentTimeMillis() + 1000;
                // Releases the key once within 20 degrees or after one second, leaving the rest to
                // single taps.
                while (Math.abs(leftTurn(angle)) > 20 && System.currentTimeMillis() < end) {
                    sleep(5);
                }
                screen().keyReleased(key);
                sleep(60);
            } else {
                tap(key);
            }
        }
    }

    /** How far the aim must turn to the left to reach the angle, from -180 to 179 degrees. */
    private static int leftTurn(int angle) {
        // Java's % keeps the sign of the dividend, so 540 is added to make the value non-negative.
        // Example: target 350 from aim 10 gives (340 + 540) % 360 = 160, minus 180 gives -20, a
        // turn of 20 to the right.
        return ((angle - level().shooter.angle) % 360 + 540) % 360 - 180;
    }

    /** The angle whose first ball is of the colour with most like it beside it, and that count. */
    private static int[] bestAngle(int colour) {
        int[] best = null;
        // 120 angles, 3 degrees apart; the strict > keeps the smallest angle among equal counts.
        for (int a = 0; a < 360; a += 3) {
            ListNode hit = firstHit(a);
            if (hit != null && hit.value.frameIndex == colour) {
                // The count runs from 1 to 3: the ball met, plus each neighbour of the same
                // colour.
                int count = 1 + (hit.next != null && hit.next.value.frameIndex == colour ? 1 : 0)
                        + (hit.prev != null && hit.prev.value.frameIndex == colour ? 1 : 0);
                if (best == null || count > best[1]) {
                    best = new int[] {a, count};
                }
            }
        }
        return best;
    }

    /** The chain node a shot fired at this angle meets first, if the shot goes near its centre. */
    static ListNode firstHit(int angle) {
        return hit(angle, 5);
    }

    /** The chain node a shot fired at this angle meets first, if it passes within the pixels of its centre. */
    private static ListNode hit(int angle, int within) {
        GameLevel level = level();
        Carousel shooter = level.shooter;
        // Angle 0 gives the direction (0, 1) and angle 90 gives (1, 0), in the x and y of posX and
        // posY.
        double rad = Math.toRadians(angle - 90);
        double dx = Math.cos(rad);
        double dy = -Math.sin(rad);
        ListNode best = null;
        double nearest = Double.MAX_VALUE;
        double off = 0;
        for (int i = 0; i < level.laneCount; i++) {
            for (ListNode n = level.lanes[i].balls.first; n != null; n = n.prev) {
                // Positions are divided by 1024 to get pixels, just as the tests elsewhere shift
                // them by 10 bits.
                double bx = (n.value.posX - shooter.centerX) / 1024.0;
                double by = (n.value.posY - shooter.centerY) / 1024.0;
                double along = bx * dx + by * dy;
                double px = bx - along * dx;
                double py = by - along * dy;
                // Candidates are settled balls (phase 0) ahead of the shooter and within 12 pixels
                // of the line (144 is 12 squared); the nearest along the line wins.
                if (n.value.phase == 0 && along > 0 && px * px + py * py < 144 && along < nearest) {
                    nearest = along;
                    best = n;
                    off = px * px + py * py;
                }
            }
        }
        // The width is checked only for the nearest candidate. With a width of 5, a ball the shot
        // grazes hides a ball further on that lies dead on the line, and the result is null. With
        // no candidate, off stays 0 and best is null.
        return off < within * within ? best : null;
    }

    /** Types a name into the high-score box and confirms it, as its soft key does. */
    static void enterName(String name) {
        waitFor("the name entry", () -> screen().state == 29, 10000);
        TextBox box = (TextBox) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        box.setString(name);
        // commandAction is called directly, as the box's OK soft key would, with a command of the
        // OK type labelled like okLabel.
        screen().commandAction(new Command("确定", Command.OK, 1), box);
    }

    /** The lines the menu canvas shows for a message screen or dialog. */
    static String shown() {
        StringBuffer text = new StringBuffer();
        // Reads screen().menu again on every pass, and gives an empty string when the menu has no
        // items.
        for (int i = 0; screen().menu.items != null && i < screen().menu.items.length; i++) {
            text.append(screen().menu.items[i]).append('\n');
        }
        return text.toString();
    }
}
