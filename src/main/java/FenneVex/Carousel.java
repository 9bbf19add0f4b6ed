/*
 * Positions, animates and draws a two-slot launcher: a front item that can be fired along the
 * current angle and a back item waiting behind it, both Camera objects taken from and given back
 * to the GameScreen2 host. Coordinates are fixed-point with 10 fractional bits, so 1024 is one
 * pixel, and paint shifts right by 10 to get screen pixels. Callers set the center and rotation,
 * load items with addItem, fire with startRotation, call tick each frame to advance progress and
 * the recoil slide, and collect the fired item with takeFinished once progress reaches 1024.
 * setCenter, addItem, swap, startRotation, setRotation and tick finish by calling updatePositions,
 * which snaps the angle to one of 32 sectors and rotates each item's offset around the center.
 */
package FenneVex;

import javax.microedition.lcdui.Graphics;

public final class Carousel
{

    private GameScreen2 host;
  	public int sector;
    public int angle;
    public int centerX;
    public int centerY;
    private int topX;
    private int topY;
    private int leftX;
    private int leftY;
    private int bottomX;
    private int bottomY;
    /**
     * targetX/targetY is where the center settles after a recoil slide; endX/endY is the far point
     * of that slide, set by startRotation.
     */
    private int targetX;
    private int targetY;
    private int endX;
    private int endY;
    /**
     * Counts down in tick by deltaMs; the center only moves while it is between 20 and 0.
     */
    private int slideTimer;
    private int frameWidth;
    public int frameHeight;
    public Camera front;
    public Camera back;
    public int state; // 0 idle, 1 shooting the front item, 2 loading a new item
    /**
     * Runs from 0 to 1024 and is clamped there by tick; in state 2 it moves the new front item to
     * its rest spot, in state 1 it times the shot.
     */
    private int progress;
    private int delay;
    public int scale;
    
    /**
     * Cache slot to overwrite on the next miss; it alternates 0 and 1, so misses replace the slots
     * in turn, not the least recently used one.
     */
    private int nextSlot =0;
    /**
     * Only keys[0] and keys[1] are read or written; sinCosCache holds the matching sines at 0 and
     * 1 and cosines at 2 and 3.
     */
    private int[] keys = new int[4];
    // The keys start at angle 0, so the cache starts with its sine 0 and cosine 1024.
    private int[] sinCosCache = {0, 0, 1024, 1024, 0, 0, 0, 0};
    private int[] tempPoint = new int[2];

    
    Carousel(GameScreen2 host)
    {
        this.host = host;
        reset();
    }

    
    // Sin/cos lookup with a two-entry cache
    public final int getTrig(boolean sin, int ang)
    {
        int i=0;
        // Looks for the angle in the two cached slots; i stays 2 on a miss.
        while (i < 2 && ang != keys[i])
            i++;
        
        if(i == 2)
        {
            i = nextSlot;
            keys[nextSlot] = ang;
            // A miss computes both sine and cosine at once, so the paired getTrig call for the
            // other function on the same angle is a hit.
            sinCosCache[nextSlot] = FixedMath.sin(ang);
            sinCosCache[nextSlot + 2] = FixedMath.cos(ang);
            nextSlot = nextSlot == 1 ? 0 : nextSlot + 1;
        }
        // Cosines sit two entries after their sines, so cos of slot i is read at i + 2.
        return sinCosCache[i + (!sin ? 2 : 0)];
            
    }

    
    private final void rotatePoint(int p[], int cx, int cy, int ang)
    {
        // Rotates p in place around (cx, cy) using trig scaled by 1024; if cos were 0 and sin
        // 1024, a point 8192 above the center (dy = -8192) would land at (cx - 8192, cy).
        int dx = p[0] - cx;
        int dy = p[1] - cy;
        int cos = getTrig(false, ang);
        int sin = getTrig(true, ang);
        p[0] = cx + (dx * cos >> 10) + (dy * sin >> 10);
        p[1] = cy + (dy * cos >> 10) - (dx * sin >> 10);
    }

    public final void reset()
    {
        centerX = centerY = topX = leftY = leftX = leftY = bottomX = bottomY = 0;
        // Frame size of the background strip is stored in fixed-point so it can be mixed with the
        // center coordinates; host.frameWidths must already be filled in.
        frameWidth = host.frameWidths[1] << 10;
        frameHeight = host.frameHeights[1] << 10;
        sector = angle = slideTimer = delay = scale = state = 0;
        // stop hands both the back and the front item back to the host, leaving both slots null.
        stop();
    }

    public final void setCenter(int x, int y)
    {
        // Setting the target together with the center keeps a later recoil slide from pulling the
        // center back to an old spot.
        targetY = centerY = y;
        targetX = centerX = x;
        updatePositions();
    }

    public final void setFrontIndex(int i)
    {
        if (front != null)
        {
            front.frameIndex = i;
        }
    }

    public final void setBackIndex(int i)
    {
        if (back != null)
        {
            back.frameIndex = i;
        }
    }

    public final void addItem(int frameIndex, boolean force, byte colorIndex)
    {
        Camera gem;
        // With no free effect from the host, nothing changes and the carousel keeps its current
        // items.
        if ((gem = host.obtainEffect()) == null)
            return;
        
        gem.frameIndex = frameIndex;
        Bubble.setColor(gem, colorIndex, false);
        // promoteBack releases the current front to the host and moves the old back item forward,
        // so the new item always goes into the back slot.
        promoteBack();
        back = gem;
        state = 2;
        progress = 0;
        
        // Without force the load animation is skipped: progress is already complete and the
        // carousel is idle at once.
        if (!force)
        {
            progress = 1024;
            state = 0;
        }
        updatePositions();
    }

    public final void swap(boolean setProgress)
    {
        if (state != 0)
            return;
        
        // Swapping needs both slots filled and different frames; swapping identical frames would
        // have no visible effect.
        if (front == null || back == null || front.frameIndex == back.frameIndex)
            return;
        
        Camera previousFront = front;
        front = back;
        back = previousFront;
        updatePositions();
    }

    public final void stop()
    {
        state = 0;
        discardBack();
        promoteBack();
    }

    private final void promoteBack()
    {
        // The front item is returned to the host before being replaced, so no Camera is dropped
        // without being released.
        if (front != null){
            
            host.releaseEffect(front);
        }
        front = back;
        back = null;

    }

    private final void discardBack()
    {
        if (back != null)
        {
            host.releaseEffect(back);
            back = null;
        }
    }

    public final boolean hasFreeSlot()
    {
        // True when at least one slot is empty, which is when addItem can load without releasing a
        // front item that was never fired.
        return back == null || front == null;
    }

    private final void resetTimer(boolean t)
    {
        // delay is only counted down in tick; the argument has no effect.
        delay = 25;
    }

    public final boolean startRotation(boolean zoom)
    {
        // Fails without side effects unless the carousel is idle and has a front item to fire.
        if (state != 0 || front == null)
            return false;
        

        progress = 0;
        state = 1;
        // Snapping to the target ends any recoil slide still in progress before the next one
        // starts.
        centerX = targetX;
        centerY = targetY;

        Camera gem = front;
        // The shot runs along angle - 90; the sine is negated because screen y grows downward, and
        // the speed is scale in the same 1024-based units.
        int shotAngle = angle - 90;
        int cos = FixedMath.cos(shotAngle);
        int sin = -FixedMath.sin(shotAngle);
        Camera.setVelocity(gem, scale * cos >> 10, scale * sin >> 10);
        // Moves the fired item back by half a frame along the shot direction before it starts to
        // fly.
        gem.posX -= (frameWidth >> 1) * cos >> 10;
        gem.posY -= (frameHeight >> 1) * sin >> 10;

        targetX = centerX;
        targetY = centerY;
        // The recoil point lies 2560 units (2.5 px) opposite the shot direction.
        endY = targetY - (2560 * sin >> 10);
        endX = targetX - (2560 * cos >> 10);
        
        // Only a zoom shot starts the recoil slide that tick plays out.
        if (zoom)
            slideTimer = 25;
        
        resetTimer(false);
        updatePositions();
        return true;
    }

    public final Camera takeFinished()
    {
        // Hands out the fired item only after its shot has run to 1024; the caller then owns it,
        // since it is not released to the host here.
        if (state != 1 || progress < 1024)
            return null;
                
        Camera gem = front;
        front = null;
        state = 0;
        return gem;
    }

    private final void updatePositions()
    {
        // Maps the angle to one of 32 sectors, about 11.25 degrees each. Worked: angle 90 gives
        // offset -23040, (offset << 10) / 23040 = -1024, times 2 plus 34816 is 32768, >> 10 is 32,
        // % 32 is 0; angle 102 gives -477 * 2 + 34816 = 33862, >> 10 is 33, so sector 1.
        int offset = (angle - 90 << 10) - 23040;
        sector = ((offset << 10) / 23040 * 2 + 34816 >> 10) % 32;
            // Java's % can leave a negative value, so both loops bring the sector into 0..31.
            while (sector < 0)
                sector += 32;
            while (sector >= 32)
                sector -= 32;
        // Snapped rotation used for the item offsets; sector 1 gives 90 + 360 / 32 = 101 after
        // integer division.
        int sectorAngle = 90 + sector * 360 / 32;

        
        if (front != null)
        {
            int x = centerX;
            int y = centerY - 8192;
            // Offsets relative to the center before rotation: the shot starts from 5 px and the
            // item rests 20 px from the center, in 1024-based units.
            int shotY = centerY + 5120;
            int restY = centerY + 20480;
            if (state == 0)
            {
                y = restY;
            }
            else if (state == 2)
            {
                // Slides the new front item from 8 px on one side of the center to its rest spot;
                // at progress 512 the offset is -8192 + (28672 * 512 >> 10) = 6144.
                y += (restY - y) * progress >> 10;
            }
            else
            {
                // Past 614 the fired item moves by its own velocity, and the whole method returns
                // here, so the back item and the marker points keep their last values for this
                // call.
                if (progress > 614)
                        return;
                        y = restY + (shotY - restY) * progress / 614;
            }
            
   
            tempPoint[0] = x;
            tempPoint[1] = y;
            rotatePoint(tempPoint, centerX, centerY, sectorAngle);
            x = tempPoint[0];
            y = tempPoint[1];
            front.posX = x;
            front.posY = y;
        }
        
        
        if (back != null)
        {
            int x = centerX;
            // The waiting item sits 20 px on the opposite side of the center from the front item's
            // rest spot.
            int y = centerY - 20480;
            tempPoint[0] = x;
            tempPoint[1] = y;
            rotatePoint(tempPoint, centerX, centerY, sectorAngle);
            x = tempPoint[0];
            y = tempPoint[1];
            back.posX = x;
            back.posY = y;
        }
        
        // topX/topY and leftX/leftY are marker points rotated with the same snapped sector angle
        // as the items.
        topX = centerX;
        topY = centerY + 10240;
        tempPoint[0] = topX;
        tempPoint[1] = topY;
        rotatePoint(tempPoint, centerX, centerY, sectorAngle);
        topX = tempPoint[0];
        topY = tempPoint[1];
        
        
        leftX = centerX;
        leftY = centerY - 8192;
        tempPoint[0] = leftX;
        tempPoint[1] = leftY;
        rotatePoint(tempPoint, centerX, centerY, sectorAngle);
        leftX = tempPoint[0];
        leftY = tempPoint[1];
        bottomX = centerX;
        bottomY = centerY + 40960;
        tempPoint[0] = bottomX;
        tempPoint[1] = bottomY;
        // Unlike the other points, the bottom point uses the raw angle rather than the sector
        // angle.
        rotatePoint(tempPoint, centerX, centerY, angle);
        bottomX = tempPoint[0];
        bottomY = tempPoint[1];
    }

    public final void setRotation(int angle)
    {
        this.angle = angle;
        updatePositions();
    }

    public final void tick(int deltaMs)
    {
        
        if (slideTimer > 0)
        {
            slideTimer -= deltaMs;
            // Slide phases: from 25 to 20 the center stays put, from 20 to 15 it moves from target
            // to the recoil point, from 15 to 0 it eases back, and at 0 or below it snaps to
            // target.
            if (slideTimer <= 20)
            {
                if (slideTimer <= 0)
                {
                    centerX = targetX;
                    centerY = targetY;
                }
                else if (slideTimer < 15)
                {
                    centerX = targetX + (endX - targetX) * slideTimer / 15;
                    centerY = targetY + (endY - targetY) * slideTimer / 15;
                }
                else
                {
                    int remaining = slideTimer - 15;
                    centerX = endX + (targetX - endX) * remaining / 5;
                    centerY = endY + (targetY - endY) * remaining / 5;
                }

            }
            
        }
        
        if (delay > 0)
            delay -= deltaMs;
        
        if (state == 1)
        {
            // With deltaMs 1 the shot gains 153 per tick, passing 614 on the 5th tick and reaching
            // 1024 on the 7th; other states gain 71 per tick and finish loading after 15 ticks.
            progress += 15300 * deltaMs / 100;
            if (progress > 614)
            {
                // Once past the launch phase the fired item is moved by its velocity each tick.
                Camera.step(front);
            }

        }
        else
        {
            progress += 7100 * deltaMs / 100;
        }
        
        // Clamping keeps takeFinished's check at exactly 1024 reachable; a load finishes by
        // returning to idle, while a shot stays in state 1 until takeFinished.
        if (progress > 1024)
        {

            progress = 1024;
            if (state == 2)
                state = 0;

        }
        
        updatePositions();
        
    }
    
    
    public final void paint(Graphics g,int[][] offset,boolean drawBkg)
    {
            //draw the carousel background
            g.setClip(((centerX - (frameWidth>>1))>>10) + offset[0][0], ((centerY - (frameHeight>>1))>>10) + offset[0][1], frameWidth>>10,  frameHeight>>10);
            // The background image is a strip of 32 frames side by side; shifting it left by
            // sector frame widths and clipping to one frame shows the frame for the current
            // sector.
            g.drawImage(host.evMenuImages[6],((centerX - (frameWidth>>1))>>10)+offset[0][0]-(sector*(frameWidth>>10)),((centerY - (frameHeight>>1))>>10)+offset[0][1],0|Graphics.TOP|Graphics.LEFT);
            // Restores the clip to the play area given by offset: offset[0] is the origin and
            // offset[1] the size.
            g.setClip(offset[0][0],offset[0][1],offset[1][0],offset[1][1]);
            
            //draw Front Bubble
            if (state != 1 && front != null)
                Camera.render(g,front,offset);
            // The front item is rendered whenever present, in every state.
            if (state == 1 &&front != null)
                Camera.render(g,front,offset);
            
            //draw back Bubble
            paintBack(g, offset);
            
            
    }
    
    private void paintBack(Graphics g,int[][] offset){
        if (back == null)
            return;
        
        int frameIndex = back.frameIndex;
        // The back item is drawn from Bubble.spriteImage centered on the carousel center rather
        // than at back.posX/posY; because it is painted after the front item, it appears on top.
        int x = (centerX >> 10) - (Bubble.frameWidth>>1) + offset[0][0];
        int y = (centerY >> 10) - (Bubble.frameWidth>>1) + offset[0][1];
        g.setClip(x, y, Bubble.frameWidth, Bubble.frameHeight);
        // The sprite sheet holds frames side by side, so the frame index shifts it left under the
        // one-frame clip.
        g.drawImage(Bubble.spriteImage, x-frameIndex*Bubble.frameWidth, y, 0 | Graphics.TOP | Graphics.LEFT);
        g.setClip(offset[0][0],offset[0][1],offset[1][0],offset[1][1]);
    }
}
