/*
 * Paints the screen shown while the game starts and plays its demo, and routes soft-key presses to
 * the commands attached to it. State 1 draws the loading text centred on black. State 2 draws the
 * engine's frame and, in demo mode, adds a prompt and a black ellipse while the board's wipe is
 * active. The static loaded flag is set by markLoaded and cleared by reset, so every instance sees
 * the same value.
 */
package FenneVex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * SplashScreen - 祖玛启动画面
 * 状态 1: 黑底居中显示提示文字
 * 状态 2: 绘制游戏画面，演示模式下附加跳过提示
 */
public final class SplashScreen {
   public GameScreen2 engine;
   private FenneVex_2 midlet;
   private GameScreen canvas;
   private volatile Thread loaderThread = null;
   public static boolean loaded = false;
   public static int screenWidth;
   public static int screenHeight;
   private static int canvasWidth;
   private static int canvasHeight;
   /**
    * Face 64, style 0 and size 8 are the MIDP constants for proportional, plain and small.
    */
   public static final Font font = Font.getFont(64, 0, 8);
   public int state = 0;
   private int lastState;
   private Command leftCommand;
   private Command rightCommand;
   /**
    * Non-null only while a command is being delivered, so a key dispatched from inside
    * commandAction is refused.
    */
   private Command activeCommand;

   SplashScreen(GameScreen2 engine, GameScreen canvas, FenneVex_2 midlet, MenuCanvas menu) {
      // Drawing always uses a fixed 176 x 208 area, whatever the menu reports. A null engine
      // keeps the current field.
      canvasWidth = 176;
      canvasHeight = 208;
      // The menu's size is kept in the static screen fields that the state 2 clip uses.
      screenWidth = menu.width;
      screenHeight = menu.height;
      menu.panel = this;
      this.midlet = midlet;
      this.canvas = canvas;
      if(engine != null) {
         this.engine = engine;
      }

   }

   public final void startLoading() {
      this.engine.setMenu();
      this.engine.setScreen(this);
   }

   private final void logLoading() {
      System.out.println("load_zumaImg is running");
   }

   /**
    * Clears the engine's saved touch position and action before the shared flag is set, so any
    * touch recorded earlier is dropped.
    */
   public final void markLoaded() {
      if(engine != null) {
         engine.savedTouchX = 0;
         engine.savedTouchY = 0;
         engine.savedTouchAction = 0;
      }
      loaded = true;
   }

   public final boolean isLoaded() {
      return loaded;
   }

   public void paintIntro(Graphics g) {
   }

   public final void paint(Graphics g) {
      if(state == 1) {
         g.setColor(0);
         g.fillRect(0, 0, canvasWidth, canvasHeight);
         g.setFont(font);
         g.setColor(16777215);
         // Anchor 17 is HCENTER | TOP, so the text's top edge sits at mid-height.
         g.drawString(Strings.loadingText, canvasWidth >> 1, canvasHeight >> 1, 17);
      } else {
         try {
            if(state == 2) {
               // The clip is set again after engine.paint, since that call may change it. Any
               // exception stops this frame's drawing without being reported, and the clip below
               // is still restored.
               g.setClip(0, 0, screenWidth, screenHeight);
               engine.paint(g);
               g.setClip(0, 0, screenWidth, screenHeight);
               if(GameLevel.demoMode) {
                  g.setFont(font);
                  g.setColor(16773120);
                  g.drawString("\u6309\u5de6\u8f6f\u952e\u8df3\u8fc7\u6f14\u793a", canvasWidth >> 1, canvasHeight - 40, 17);
                  g.setColor(0);
                  if(engine.evGameLevel.board.wipeActive) {
                     // A start of 360 with a sweep of 360 draws a full ellipse, centred on the 176
                     // x 208 area, with radii wipeRadiusX and wipeRadiusY.
                     g.fillArc((canvasWidth >> 1) - engine.evGameLevel.board.wipeRadiusX, (canvasHeight >> 1) - engine.evGameLevel.board.wipeRadiusY, engine.evGameLevel.board.wipeRadiusX << 1, engine.evGameLevel.board.wipeRadiusY << 1, 360, 360);
                  }
               }
            }
         } catch (Exception ignored) {
         }

         // For every state other than 1, the clip is restored to the fixed 176 x 208 area, not the
         // menu size.
         g.setClip(0, 0, canvasWidth, canvasHeight);
      }
   }

   public final void reset() {
      loaded = false;
      this.loaderThread = null;
      this.state = 0;
   }

   public final void clearCommands() {
      this.rightCommand = null;
      this.leftCommand = null;
   }

   /**
    * Null and priorities other than 1 and 2 are ignored; a new command replaces the old one in its
    * slot.
    */
   public final void setCommand(Command command) {
      if(command != null) {
         int priority;
         if((priority = command.getPriority()) == 1) {
            this.leftCommand = command;
         } else if(priority == 2) {
            this.rightCommand = command;
         }
      }
   }

   public final void setCommandListener(CommandListener listener) {
   }

   /**
    * Keys −6 and −21 select the left command; −7 and −22 select the right. Returns true only when
    * a command was delivered, and false for other keys, an empty slot or a nested call.
    */
   public final boolean dispatchKey(int keyCode, Displayable displayable) {
      Command command = null;
      switch(keyCode) {
      case -22:
      case -7:
         command = this.rightCommand;
         break;
      case -21:
      case -6:
         command = this.leftCommand;
      }

      if(command != null && this.activeCommand == null) {
         this.activeCommand = command;
         this.canvas.commandAction(this.activeCommand, displayable);
         this.activeCommand = null;
         return true;
      } else {
         return false;
      }
   }
}
