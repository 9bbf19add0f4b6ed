/*
 * Keeps one bubble's state in a chain: a position with 10 fractional bits (posX >> 10 gives
 * pixels), an angle, a colour that can change after a delay, and a node that links it into a
 * ListNode list the caller supplies. Every method is static and takes the bubble first. loadAssets
 * must run before any draw so the shared images and clip rectangles are set. Each tick, a caller
 * runs update with the elapsed delta to drive the colour timers and the blink clock, then
 * updateCollision to refresh contact flags with list neighbours, then draw to render by phase and
 * colour.
 */
package FenneVex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Bubble {
   /**
    * Link node for this bubble; reset clears it, and getPrevious and getNext treat a null owner as
    * not being in any list.
    */
   private ListNode track = new ListNode();
   public int target;
   public int frameIndex;
   public int angle;
   public int posX;
   public int posY;
   /**
    * flags[0] is written by updateCollision and setFlag: on a bubble B it records whether B is
    * angle-close to the bubble reached through B.track.prev.
    */
   public boolean[] flags = new boolean[2];
   public Camera parent;
   public int phase;
   public int ticks;
   public int combo;
   public int dropCount;
   public int velX;
   public int velY;
   /**
    * Counts down from 2000 once a colour other than 4 takes effect; at zero it schedules a delayed
    * return to colour 4.
    */
   private int respawnTimer;
   public int speed;
   /**
    * Blink clock: update wraps it at 100, and the colour draw paths show the tail frame while it
    * is below 50.
    */
   private int spare;
   /**
    * [0] is the shown colour, with 4 meaning none; [1] is the pending colour; [2] is the countdown
    * before the pending colour takes effect; [3] is the byte passed to setSpeed.
    */
   public byte[] colorState = new byte[4];
   public static int frameWidth;
   public static int frameHeight;
   public static int cameraX;
   public static int cameraY;
   public static int imageWidth;
   public static int imageHeight;
   public static Image spriteImage;
   private static Image tailImage;
   private static Image altImage;
   public static byte altFrame;
   /**
    * Level viewport: row 0 is the screen origin added to every draw, and row 1 is the width and
    * height the clip is restored to after each frame.
    */
   private static int[][] clipRects;
   /**
    * Raised by draw whenever a bubble with a nonzero phase is drawn; nothing in this class lowers
    * it.
    */
   public static boolean redrawFlag = false;

   Bubble() {
      reset(this);
   }

   public static final void loadAssets(GameScreen2 game) {
      spriteImage = game.evMenuImages[2];
      tailImage = game.ctrl.menu.images[7];
      altImage = game.evMenuImages[3];
      clipRects = game.evGameLevel.viewport;
   }

   public static final void setVelocity(Bubble bubble, int velX, int velY) {
      bubble.velX = velX;
      bubble.velY = velY;
   }

   public static final void setSpeed(Bubble bubble, int speed, byte value) {
      bubble.speed = speed;
      bubble.colorState[3] = value;
   }

   /**
    * Returns the bubble to an unlinked, colourless state: target -1, both colours 4 with no
    * countdown, and all motion, timers and counters at zero.
    */
   public static final void reset(Bubble bubble) {
      ListNode.clear(bubble.track);
      bubble.target = -1;
      bubble.posX = 0;
      bubble.posY = 0;
      bubble.frameIndex = 0;
      bubble.parent = null;
      bubble.flags[0] = false;
      bubble.ticks = 0;
      bubble.phase = 0;
      bubble.combo = 0;
      bubble.dropCount = 0;
      bubble.velX = 0;
      bubble.velY = 0;
      bubble.flags[1] = false;
      bubble.angle = 0;
      bubble.colorState[0] = 4;
      bubble.colorState[1] = 4;
      bubble.respawnTimer = 0;
      bubble.colorState[2] = 0;
      bubble.speed = 0;
      bubble.colorState[3] = 0;
      bubble.spare = 0;
   }

   public static final void setTarget(Bubble bubble, int target) {
      bubble.target = target;
   }

   /**
    * Does nothing when color already equals the shown colour. Only [0] is compared, so repeating a
    * delayed call before it lands restarts the 100-unit countdown. Example: setColor(b, 2, true)
    * on a bubble showing 4 leaves [0] at 4, [1] at 2 and [2] at 100. An immediate call drops any
    * pending colour.
    */
   public static final void setColor(Bubble bubble, byte color, boolean delayed) {
      if(color != bubble.colorState[0]) {
         if(delayed) {
            bubble.colorState[1] = color;
            bubble.colorState[2] = 100;
         } else {
            bubble.colorState[1] = 4;
            bubble.colorState[2] = 0;
            bubble.colorState[0] = color;
         }

      }
   }

   /**
    * Trace: after a delayed change to 2, deltas totalling 100 make 2 the shown colour and start
    * the 2000 timer. When that timer runs out, setColor(4, true) schedules a return to 4. That
    * return lands 100 later and, being 4, starts no new timer.
    */
   public static final void update(Bubble bubble, int delta) {
      if(bubble.colorState[2] > 0) {
         bubble.colorState[2] -= delta;
         if(bubble.colorState[2] <= 0) {
            bubble.colorState[0] = bubble.colorState[1];
            bubble.colorState[1] = 4;
            if(bubble.colorState[0] != 4) {
               bubble.respawnTimer = 2000;
            }
         }
      }

      if(bubble.respawnTimer > 0) {
         bubble.respawnTimer -= delta;
         if(bubble.respawnTimer <= 0) {
            setColor(bubble, (byte)4, true);
         }
      }

      // Advances the blink clock, keeping the remainder on wrap, e.g. 90 + 30 becomes 20.
      bubble.spare += delta;
      if(bubble.spare >= 100) {
         bubble.spare -= 100;
      }
   }

   /**
    * While nothing is shown, reports the pending colour, so a bubble waiting to change from 4
    * already reads as its new colour.
    */
   public static final int getColor(Bubble bubble) {
      return bubble.colorState[0] != 4?bubble.colorState[0]:bubble.colorState[1];
   }

   public static final void advance(Bubble bubble, ListNode list) {
      ListNode.addFirst(list, bubble.track, bubble);
   }

   /**
    * Links this bubble's node next to other's node in list: before it when before is true,
    * otherwise after it.
    */
   public static final void attachTo(Bubble bubble, ListNode list, Bubble other, boolean before) {
      if(before) {
         ListNode.insertBefore(list, other.track, bubble.track, bubble);
      } else {
         ListNode.insertAfter(list, other.track, bubble.track, bubble);
      }

   }

   public static final void moveInTrack(Bubble bubble, ListNode list) {
      ListNode.addLast(list, bubble.track, bubble);
   }

   /**
    * Returns the bubble at track.next, or null when this bubble is unlinked or has no such
    * neighbour. With requireFlag, that neighbour's flags[0] must also be set; updateCollision sets
    * it from the neighbour's contact with this bubble.
    */
   public static final Bubble getPrevious(Bubble bubble, boolean requireFlag) {
      if(bubble.track.owner == null) {
         return null;
      } else {
         ListNode node;
         return (node = bubble.track.next) == null?null:((requireFlag && !node.value.flags[0])?null:node.value);
      }
   }

   /**
    * Returns the bubble at track.prev, or null. With requireFlag, the test is this bubble's own
    * flags[0], which holds the contact updateCollision records with that same neighbour.
    */
   public static final Bubble getNext(Bubble bubble, boolean requireFlag) {
      if(bubble.track.owner == null) {
         return null;
      } else {
         ListNode node;
         return (node = bubble.track.prev) == null?null:((requireFlag && !bubble.flags[0])?null:node.value);
      }
   }

   /**
    * Moves only from phase 0 to 1 and leaves any other phase alone; setPhase can set any value.
    */
   public static final void startPhase(Bubble bubble) {
      if(bubble.phase != 0) {
         return;
      }
      bubble.phase = 1;
   }

   public static final void setPhase(Bubble bubble, int phase) {
      bubble.phase = phase;
   }

   private static final void drawBlinking(Graphics g, Bubble bubble, int[][] rects) {
      drawFrame(g, bubble, bubble.spare < 50?2:0);
   }

   /**
    * Draws one frame of a horizontal strip: it clips to a frame-sized box, shifts the strip left
    * by frame times width, then restores the viewport clip. Mode 0 draws the sprite at frameIndex;
    * mode 1 draws the alt image at altFrame, centred on the bubble's pixel position; modes 2 to 5
    * draw the sprite with tail frame mode - 2 over it. Nothing is drawn unless top is above 0.
    * Anchor 20 is TOP | LEFT.
    */
   private static final void drawFrame(Graphics g, Bubble bubble, int mode) {
      int left = (bubble.posX >> 10) - cameraX;
      int top = (bubble.posY >> 10) - cameraY;
      int altLeft = (bubble.posX >> 10) - (imageWidth >> 1);
      int altTop = (bubble.posY >> 10) - (imageHeight >> 1);
      if(top > 0) {
         switch(mode) {
         case 0:
            g.setClip(left + clipRects[0][0], top + clipRects[0][1], frameWidth, frameHeight);
            // Example: frameIndex 3 with frameWidth 16 shifts the strip 48 pixels left, so only
            // its fourth frame falls inside the clip.
            g.drawImage(spriteImage, left + clipRects[0][0] - bubble.frameIndex * frameWidth, top + clipRects[0][1], 20);
            g.setClip(clipRects[0][0], clipRects[0][1], clipRects[1][0], clipRects[1][1]);
            break;
         case 1:
            g.setClip(altLeft + clipRects[0][0], altTop + clipRects[0][1], imageWidth, imageHeight);
            g.drawImage(altImage, altLeft + clipRects[0][0] - altFrame * imageWidth, altTop + clipRects[0][1], 20);
            g.setClip(clipRects[0][0], clipRects[0][1], clipRects[1][0], clipRects[1][1]);
            break;
         case 2:
         case 3:
         case 4:
         case 5:
            g.setClip(left + clipRects[0][0], top + clipRects[0][1], frameWidth, frameHeight);
            g.drawImage(spriteImage, left + clipRects[0][0] - bubble.frameIndex * frameWidth, top + clipRects[0][1], 20);
            g.drawImage(tailImage, left + clipRects[0][0] - (mode - 2) * frameWidth, top + clipRects[0][1], 20);
            g.setClip(clipRects[0][0], clipRects[0][1], clipRects[1][0], clipRects[1][1]);
         default:
         }
      }
   }

   private static final void drawBlinkingOffset(Graphics g, Bubble bubble, int[][] rects, int offset) {
      // Alternates between mode 2 + offset and the plain sprite, e.g. offset 3 gives mode 5 for
      // the first 50 units of each 100.
      drawFrame(g, bubble, bubble.spare < 50?2 + offset:0);
   }

   /**
    * Maps shown colours 0 to 3 onto tail frames 0 to 3; any other value draws nothing here.
    */
   private static final void drawByColor(Graphics g, Bubble bubble, int[][] rects) {
      switch(bubble.colorState[0]) {
      case 0:
         drawBlinking(g, bubble, rects);
         break;
      case 1:
      case 2:
      case 3:
         drawBlinkingOffset(g, bubble, rects, bubble.colorState[0]);
      }

   }

   private static final void drawSelected(Graphics g, Bubble bubble, int[][] rects) {
      int frame = 0;
      drawFrame(g, bubble, 1);
   }

   private static final void drawDefault(Graphics g, Bubble bubble, int[][] rects) {
      if(bubble.colorState[0] != 4) {
         drawByColor(g, bubble, rects);
      } else {
         drawFrame(g, bubble, 0);
      }
   }

   /**
    * A nonzero phase overrides colour: the bubble is drawn as the alt image and redrawFlag is
    * raised.
    */
   public static final void draw(Graphics g, Bubble bubble, int[][] rects) {
      if(bubble.phase != 0) {
         redrawFlag = true;
         drawSelected(g, bubble, rects);
      } else {
         drawDefault(g, bubble, rects);
      }
   }

   /**
    * Shift binds looser than +, so the limit is (5632 + margin) << 1; margin 0 gives 11264. The
    * box test rejects far pairs before any squaring. Shifting by 5 keeps the squares inside int,
    * so with margin 0 the sum dx² + dy² is compared with 352² = 123904.
    */
   public static final boolean isNear(Bubble first, Bubble second, int margin) {
      int dx = second.posX - first.posX;
      int dy = second.posY - first.posY;
      margin = 5632 + margin << 1;
      if(Math.abs(dx) <= margin && Math.abs(dy) <= margin) {
         dx >>= 5;
         dy >>= 5;
         margin >>= 5;
         return dx * dx + dy * dy < margin * margin;
      } else {
         return false;
      }
   }

   public static final boolean isAngleClose(Bubble first, Bubble second, int margin) {
      // Both angles lose their 10 fractional bits before their difference is compared with (5632 +
      // margin) << 1.
      return Math.abs(FixedMath.roundDown(first.angle) - FixedMath.roundDown(second.angle)) < 5632 + margin << 1;
   }

   // 求射线与泡泡圆的交点参数，无交点时返回 false
   public static final boolean intersect(Bubble bubble, int[] origin, int[] direction, int[] result) {
      // Solves |origin + t·direction − centre|² = r² as the quadratic a·t² + b·t + c. Here a =
      // |d|², b = 2·d·(o − centre), held in dot, and c = |o − centre|² − r². Every operand is
      // shifted right by 5 first so the products stay inside int.
      int dx = origin[0] - bubble.posX >> 5;
      int dy = origin[1] - bubble.posY >> 5;
      int dirX = direction[0] >> 5;
      int dirY = direction[1] >> 5;
      int dirLengthSq = dirX * dirX + dirY * dirY;
      int dot = dirX * dx + dirY * dy << 1;
      int dotScaled;
      int discriminant;
      // 30976 is 176², and 176 is 5632 >> 5, so the circle has radius 5632 in position units. The
      // discriminant b² − 4ac is built from factors shifted by 5 again, which scales it down by
      // 1024; a negative value means the ray misses.
      if((discriminant = (dotScaled = dot >> 5) * dotScaled - ((dirLengthSq >> 5) * (dx * dx + dy * dy - 30976 >> 5) << 2)) < 0) {
         return false;
      } else {
         // Takes the smaller root, (−b − √disc) / 2a. The square root is shifted back by 5 to undo
         // the 1024 scaling, and << 10 gives t with 10 fractional bits, so 1024 means one full
         // direction length.
         result[0] = (-dot - (FixedMath.sqrt(discriminant) << 5) << 10) / (dirLengthSq << 1);
         return true;
      }
   }

   /**
    * Refreshes both contact flags around this bubble. The neighbour at track.next gets its contact
    * with this bubble, and this bubble gets its contact with the neighbour at track.prev, or false
    * when there is none.
    */
   public static final void updateCollision(Bubble bubble, int margin) {
      Bubble previous = getPrevious(bubble, false);
      Bubble next = getNext(bubble, false);
      if(previous != null) {
         previous.flags[0] = isAngleClose(previous, bubble, margin);
      }

      if(next != null) {
         bubble.flags[0] = isAngleClose(next, bubble, margin);
      } else {
         bubble.flags[0] = false;
      }

   }

   /**
    * Forces the contact flag of the neighbour at track.next without testing angles.
    */
   public static final void setFlag(Bubble bubble, boolean value) {
      Bubble previous;
      if((previous = getPrevious(bubble, false)) != null) {
         previous.flags[0] = value;
      }

   }

   public static final void advanceTrack(Bubble bubble) {
      // Removes the bubble's node from whatever list holds it.
      ListNode.unlink(bubble.track);
   }

   public static final void setParent(Bubble bubble, Camera parent) {
      bubble.parent = parent;
   }
}
