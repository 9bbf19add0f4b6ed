/*
 * Runs three kinds of short-lived pooled screen effects: sprite particles in three layers,
 * animated score sprites, and rising text labels that award points. Spawn methods take int[]
 * records from the engine's pools and append them to IntListNode lists, one list per kind or
 * layer. update ages every record by the elapsed time and returns finished ones to their pool, and
 * the draw methods read the same records. Positions are fixed point with 10 fractional bits
 * relative to level.viewport, so level must be set before any update, draw or layoutLabels call.
 * Label texts are queued by addLabel and become records only when layoutLabels runs.
 */
package FenneVex;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class EffectManager {
    private GameScreen2 engine;
    public GameLevel level;
    /**
     * One list per particle layer 0 to 2; update advances all three, but drawAll paints only layer
     * 2, so layers 0 and 1 are left to drawBucketLayer.
     */
    private IntListNode[] bucketLists = new IntListNode[3];
    private IntListNode scoreList = new IntListNode();
    private IntListNode labelList = new IntListNode();
    /**
     * Texts queued by addLabel; layoutLabels turns them into records and empties the queue.
     */
    private String[] labelTexts = new String[10];
    private int labelCount;
    /**
     * Pixel widths of the queued texts, filled by layoutLabels and used to centre each line.
     */
    private int[] labelWidths = new int[10];
    public static Font font;
    /**
     * Particle cell size comes from engine frame 4. It is static, so it is shared by all instances
     * and overwritten by each constructor; the halves centre a cell on its position.
     */
    private static int spriteWidth;
    private static int spriteHeight;
    private static int halfWidth;
    private static int halfHeight;

    EffectManager(GameScreen2 engine) {
        this.engine = engine;
        spriteWidth = this.engine.frameWidths[4];
        spriteHeight = this.engine.frameHeights[4];
        halfWidth = spriteWidth >> 1;
        halfHeight = spriteHeight >> 1;

        for(int index = 0; index < this.bucketLists.length; ++index) {
            this.bucketLists[index] = new IntListNode();
        }

        // Starts every list and the queue empty and leaves level null.
        this.clear();
    }

    /**
     * Unlike releaseAll this also drops queued label texts and the level, which layoutLabels
     * and every update and draw need set again.
     */
    public final void clear() {
        this.releaseParticles();
        this.releaseScores();
        this.releaseLabels();
        this.labelCount = 0;
        this.level = null;
    }

    private final void releaseParticles() {
        for(int layer = 0; layer < 3; ++layer) {
            IntListNode node = this.bucketLists[layer].first;
            while (node != null) {
                int[] particle = node.data;
                // advance before the entry is returned to the pool
                node = node.prev;
                this.engine.releaseRecord8(particle);
            }

            IntListNode.reset(this.bucketLists[layer]);
        }

    }

    private final void releaseScores() {
        IntListNode node = this.scoreList.first;
        while (node != null) {
            int[] score = node.data;
            node = node.prev;
            this.engine.releaseRecord5(score);
        }

        IntListNode.reset(this.scoreList);
    }

    private final void releaseLabels() {
        IntListNode node = this.labelList.first;
        while (node != null) {
            int[] label = node.data;
            node = node.prev;
            this.engine.releaseExtraRecord8(label);
        }

        IntListNode.reset(this.labelList);
    }

    public final void releaseAll() {
        this.releaseParticles();
        this.releaseScores();
        this.releaseLabels();
    }

    /**
     * Record layout: 0 and 1 position, 2 and 3 velocity, 4 age (negative while delayed), 5
     * animation frame, 6 lifetime, 7 pool slot used to find its list node; layer must be 0 to 2.
     */
    public final void spawnParticle(int x, int y, int velocityX, int velocityY, int layer, int lifetime, int delay) {
        int[] particle;
        // When the pool is exhausted it returns null and the particle is silently dropped.
        if ((particle = this.engine.obtainRecord8()) == null) {
            return;
        }

        IntListNode.addLast(this.bucketLists[layer], this.engine.recordNodes8[particle[7]], particle);
        particle[0] = x;
        particle[1] = y;
        particle[2] = velocityX;
        particle[3] = velocityY;
        // A lifetime of 0 selects the default of 100 time units.
        if (lifetime == 0) {
            particle[6] = 100;
        } else {
            particle[6] = lifetime;
        }
        particle[5] = 0;
        // Age starts at minus the delay, so the particle stays hidden and still until that much
        // time has elapsed; for example, delay 30 with updates of 10 becomes active on the third
        // update.
        particle[4] = -delay;
    }

    public final void spawnParticleAt(int x, int y, int layer, int delay) {
        this.spawnParticle(x, y, 0, 0, layer, 0, delay);
    }

    /**
     * Score record layout: 0 and 1 position, 2 age (starting at minus the delay), 3 animation
     * frame, 4 pool slot; like particles, it is dropped when the pool is empty.
     */
    public final void spawnScore(int x, int y, int delay) {
        int[] score;
        if ((score = this.engine.obtainRecord5()) == null) {
            return;
        }

        IntListNode.addLast(this.scoreList, this.engine.recordNodes5[score[4]], score);
        score[0] = x;
        score[1] = y;
        score[2] = -delay;
    }

    public final void addLabel(String text) {
        // Texts beyond the tenth are ignored.
        if (this.labelCount < 10) {
            this.labelTexts[this.labelCount] = text;
            ++this.labelCount;
        }
    }

    // positions are fixed point with 10 fractional bits
    public final void layoutLabels(int x, int y, int color, int delay, int points, int duration) {
        // With nothing queued it returns before touching level or font.
        if (this.labelCount == 0) {
            return;
        }

        int maxWidth = 0;
        int totalHeight = 0;
        int lineHeight = this.font.getHeight();

        int index;
        for(index = 0; index < this.labelCount; ++index) {
            this.labelWidths[index] = this.font.stringWidth(this.labelTexts[index]);
            if (this.labelWidths[index] > maxWidth) {
                maxWidth = this.labelWidths[index];
            }

            totalHeight += lineHeight;
        }

        // x is the block's centre and is moved so the widest line stays between 0 and the viewport
        // width; for example, maxWidth 60 gives a half width of 30 pixels, so 30720 is the lowest
        // allowed x.
        if (x - (maxWidth >> 1 << 10) < 0) {
            x = maxWidth >> 1 << 10;
        } else if (x + (maxWidth >> 1 << 10) > this.level.viewport[1][0] << 10) {
            x = (this.level.viewport[1][0] << 10) - (maxWidth >> 1 << 10);
        }

        // distance the labels rise during their lifetime
        int riseOffset;
        // The top clamp also reserves room for the rise, which matches, up to rounding, what
        // updateLabels subtracts over the label's life, so a label placed near the top does not
        // climb past 0 before it expires.
        if (y - (totalHeight >> 1 << 10) - (riseOffset = duration * (1048576 / this.level.pixelScale)) < 0) {
            y = (totalHeight >> 1 << 10) + riseOffset;
        } else if (y + (totalHeight >> 1 << 10) > this.level.viewport[1][1] << 10) {
            y = (this.level.viewport[1][1] << 10) - (totalHeight >> 1 << 10);
        }

        // Turns the centre into the block's top-left corner.
        x -= maxWidth >> 1 << 10;
        y -= totalHeight >> 1 << 10;

        for(index = 0; index < this.labelCount; ++index) {
            int[] label;
            // When the pool is empty this line is skipped and y is not advanced, so the next line
            // takes its place.
            if ((label = this.engine.obtainExtraRecord8()) != null) {
                // Label layout: 0 and 1 position, 2 age, 3 colour, 5 points, 6 duration, 7 pool
                // slot, which also indexes engine.messages for the text.
                IntListNode.addLast(this.labelList, this.engine.extraRecordNodes8[label[7]], label);
                // Centres shorter lines under the widest one: maxWidth 60 and width 40 give an
                // offset of 10 pixels, or 10240.
                label[0] = x + (maxWidth - this.labelWidths[index] >> 1 << 10);
                label[1] = y;
                label[2] = -delay;
                label[3] = color;
                this.engine.messages[label[7]] = this.labelTexts[index];
                label[5] = points;
                label[6] = duration;
                y += lineHeight << 10;
            }
        }

        // The queue is emptied even when some records could not be obtained.
        this.labelCount = 0;
    }

    private final void updateBuckets(int elapsed) {
        for(int layer = 0; layer < 3; ++layer) {
            IntListNode node = this.bucketLists[layer].first;
            while (node != null) {
                int[] particle = node.data;
                node = node.prev;
                // Age grows by elapsed; negative ages are still waiting out their delay and are
                // skipped.
                particle[4] += elapsed;
                if (particle[4] >= 0) {
                    // At age equal to lifetime the record goes back to the engine's pool.
                    if (particle[4] >= particle[6]) {
                        this.engine.releaseRecord8(particle);
                    } else {
                        // Velocity times elapsed is shifted to 10 fractional bits and divided by
                        // level.pixelScale; for example, velocity 3, elapsed 40 and pixelScale
                        // 1024 add 120, about 0.12 pixel.
                        particle[0] += (particle[2] * elapsed << 10) / this.level.pixelScale;
                        particle[1] += (particle[3] * elapsed << 10) / this.level.pixelScale;
                        // Frames run from 0 to 2 over the lifetime: age 50 of 100 gives frame 1.
                        particle[5] = particle[4] * 3 / particle[6];
                    }
                }
            }
        }

    }

    private final void updateScores(int elapsed) {
        IntListNode node = this.scoreList.first;
        while (node != null) {
            int[] score = node.data;
            node = node.prev;
            score[2] += elapsed;
            if (score[2] >= 0) {
                // Scores have a fixed lifetime of 100 and eight frames: age 99 gives frame 7.
                if (score[2] >= 100) {
                    this.engine.releaseRecord5(score);
                } else {
                    score[3] = score[2] * 8 / 100;
                }
            }
        }

    }

    private final void updateLabels(int elapsed) {
        IntListNode node = this.labelList.first;

        while(node != null) {
            int[] label = node.data;
            node = node.prev;
            label[2] += elapsed;
            // Points go to the level once, on the first update where age is strictly positive, and
            // are then zeroed so they are not paid again.
            if (label[2] > 0 && label[5] > 0) {
                this.level.addScore(label[5], true);
                label[5] = 0;
            }

            if (label[2] >= 0) {
                // The test is strict, so a label whose age equals its duration still moves and is
                // drawn.
                if (label[2] > label[6]) {
                    this.engine.releaseExtraRecord8(label);
                } else {
                    // Rises by elapsed*1048576/pixelScale per update, the same rate that
                    // layoutLabels reserves.
                    label[1] -= (1024 * elapsed << 10) / this.level.pixelScale;
                }
            }
        }
    }

    public final void update(int elapsed) {
        this.updateBuckets(elapsed);
        this.updateScores(elapsed);
        this.updateLabels(elapsed);
    }

    private final void drawBucket(int layer, Graphics graphics) {
        IntListNode node = this.bucketLists[layer].first;

        while (node != null) {
            int[] particle = node.data;
            node = node.prev;
            // Delayed particles are not drawn.
            if (particle[4] >= 0) {
                int top = this.level.viewport[0][1];
                int drawY;
                // Only particles whose cell top lies strictly below the viewport's top edge are
                // drawn.
                if ((drawY = (particle[1] >> 10) - halfHeight + top) > this.level.viewport[0][1]) {
                    int drawX = (particle[0] >> 10) - halfWidth + this.level.viewport[0][0];
                    // Clipping to one cell and shifting the strip image left by frame times width
                    // shows just that frame, and anchor 20 is TOP|LEFT; afterwards the clip is
                    // reset to the viewport, not to the caller's clip.
                    graphics.setClip(drawX, drawY, spriteWidth, spriteHeight);
                    graphics.drawImage(this.engine.evMenuImages[10], drawX - particle[5] * spriteWidth, drawY, 20);
                    graphics.setClip(this.level.viewport[0][0], this.level.viewport[0][1], this.level.viewport[1][0], this.level.viewport[1][1]);
                }
            }
        }

    }

    public final void drawBucketLayer(Graphics graphics, int layer) {
        this.drawBucket(layer, graphics);
    }

    private final void drawScores(Graphics graphics) {
        int width = this.engine.frameWidths[3];
        int height = this.engine.frameHeights[3];

        IntListNode node = this.scoreList.first;
        while (node != null) {
            int[] score = node.data;
            node = node.prev;
            if (score[2] >= 0) {
                // Same one-cell clip technique, using frame 3's size and the eight-frame strip in
                // image 5.
                graphics.setClip((score[0] >> 10) - (width >> 1) + this.level.viewport[0][0], (score[1] >> 10) - (height >> 1) + this.level.viewport[0][1], width, height);
                graphics.drawImage(this.engine.evMenuImages[5], (score[0] >> 10) - (width >> 1) + this.level.viewport[0][0] - score[3] * width, (score[1] >> 10) - (height >> 1) + this.level.viewport[0][1], 20);
                graphics.setClip(this.level.viewport[0][0], this.level.viewport[0][1], this.level.viewport[1][0], this.level.viewport[1][1]);
            }
        }

    }

    private final void drawLabels(Graphics graphics) {
        IntListNode node = this.labelList.first;

        while(node != null) {
            int[] label = node.data;
            node = node.prev;
            if (label[2] >= 0) {
                // Unlike the sprite paths, this saves the caller's clip and restores it
                // afterwards.
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                graphics.setClip(this.level.viewport[0][0], this.level.viewport[0][1], this.level.viewport[1][0], this.level.viewport[1][1]);
                graphics.setFont(this.font);
                // shadow first, then the text in its own color
                graphics.setColor(0);
                // The shadow is offset one pixel right and down.
                graphics.drawString(this.engine.messages[label[7]], (label[0] >> 10) + this.level.viewport[0][0] + 1, (label[1] >> 10) + this.level.viewport[0][1] + 1, 20);
                graphics.setColor(label[3]);
                graphics.drawString(this.engine.messages[label[7]], (label[0] >> 10) + this.level.viewport[0][0], (label[1] >> 10) + this.level.viewport[0][1], 20);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
    }

    /**
     * Draws particle layer 2 first, then scores, then labels on top.
     */
    public final void drawAll(Graphics graphics) {
        this.drawBucket(2, graphics);
        this.drawScores(graphics);
        this.drawLabels(graphics);
    }
}
