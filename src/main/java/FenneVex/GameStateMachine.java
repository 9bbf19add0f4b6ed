/*
 * Runs a timed sequence of level screens. update adds dt to stateTime, moves the shooter along
 * queued waypoints, ages text particles, then calls the handler for the current state; draw picks
 * a renderer by the same state. States are entered through showBanner (1), layoutLevel (2),
 * showScore (3), startPause (4), startPlaying (5), startRound (6) and finishLevel (7). Handlers
 * chain them: 2 to 7, 7 to 3 or 5, 3 to 5, 5 to 4 when a bonus is shown, and 6 to 7. Text
 * particles are records borrowed from the game's pool, and clearParticles hands them back. board
 * is set from outside and must be non-null before update or draw.
 */
package FenneVex;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameStateMachine {

    private GameScreen2 game;
    public GameLevel board;
    /**
     * Waypoint rows of [age, duration, fromX, fromY, toX, toY]. Positions are in 1/1024 pixel
     * units, the same scale as levelData shifted left by 10. Age starts at minus the delay.
     */
    private int[][] particles;
    private int particleCount;
    private IntListNode particleList;
    /**
     * Only this waypoint advances; the later rows wait their turn.
     */
    private int particleIndex;
    /**
     * Shooter sector captured by startRound, used as the spin offset in drawRound.
     */
    private int baseAngle;
    /**
     * In layoutLevel this is first a layout cursor, then the time state 2 waits for before
     * finishing.
     */
    private int timer;
    /**
     * Sum of dt since the current state was entered.
     */
    private int stateTime;
    /**
     * In state 3, the time at which the shooter reaches the left end of the clear text. The bar,
     * burst and exit timings are measured from here.
     */
    private int endTime;
    /**
     * In state 1, the time the intro ends. In state 6 it stays 0 until every lane is empty, then
     * holds the time the round ends.
     */
    private int stageEnd;
    private boolean lastStage;
    private boolean showBonus;
    private int state;
    private int[] startPositions;
    private int[] endPositions;
    /**
     * Clip rectangle, copied from the viewport and narrowed by drawBonusText.
     */
    private int[][] rects;
    public boolean wipeActive;
    public int wipeRadiusX;
    public int wipeRadiusY;
    public int fillCount;
    public int combo;
    public static Font font;

    GameStateMachine(GameScreen2 game) {
        wipeActive = false;
        wipeRadiusX = 0;
        wipeRadiusY = 0;
        fillCount = 0;
        combo = 0;
        particles = new int[20][6];
        particleList = new IntListNode();
        startPositions = new int[2];
        endPositions = new int[2];
        rects = new int[2][2];
        this.game = game;
        reset();
    }

    /**
     * Leaves board null; the owner must assign board again before update or draw.
     */
    public final void reset() {
        timer = 0;
        state = 0;
        clearParticles();
        board = null;
    }

    /**
     * node.prev is read before the record is released, so the walk does not depend on the node
     * after its record goes back to the pool.
     */
    private final void clearParticles() {
        IntListNode node = particleList.first;
        while (node != null) {
            int[] data = node.data;
            node = node.prev;
            game.releaseRecord6(data);
        }
        IntListNode.reset(particleList);
    }

    public final void clear() {
        particleCount = 0;
        clearParticles();
        stageEnd = 0;
        stateTime = 0;
        baseAngle = 0;
        state = 0;
    }

    private final void addParticle(int x, int y, int targetX, int targetY, int duration, int delay) {
        int[] particle;
        (particle = particles[particleCount])[0] = -delay;
        particle[2] = x;
        particle[3] = y;
        particle[4] = targetX;
        particle[5] = targetY;
        particle[1] = duration;
        particleCount++;
    }

    /**
     * Centres the text on x. The cursor starts half of (width + 20) pixels to the left, and each
     * character is centred within its own advance of charWidth + 3. Example: a string width of 40
     * starts the cursor at x - 30 * 1024.
     */
    private final void addText(String text, int x, int y, int color, int delay, int extra, int endTime) {
        int offset = 0;
        int cursor = x - (font.stringWidth(text) + 20 << 9);
        int length = text.length();
        for (int index = 0; index < length; index++) {
            char ch = text.charAt(index);
            int advance = font.charWidth(ch) + 3;
            addCharParticle(ch, cursor + (advance << 9), y, color, delay, extra, endTime);
            cursor += advance << 10;
        }
    }

    /**
     * Text particle layout: [0],[1] top-left, from centre minus half the advance and half the
     * height; [2] age, starting at minus the delay; [3] colour; [4] expiry age, where 0 means
     * never; [5] index into recordNodes6 and inputChars. If the pool is empty, the character is
     * dropped.
     */
    private final void addCharParticle(char c, int x, int y, int color, int delay, int extra, int endTime) {
        int[] particle;
        if ((particle = game.obtainRecord6()) == null) {
            return;
        }
        IntListNode.addLast(particleList, game.recordNodes6[particle[5]], particle);
        int height = font.getHeight();
        int advance = font.charWidth(c) + 3;
        particle[2] = -delay;
        game.inputChars[particle[5]] = c;
        particle[0] = x - (advance << 9);
        particle[1] = y - (height << 9);
        particle[3] = color;
        particle[4] = endTime;
    }

    /**
     * pendingEvent 5 tells the board the round screen has begun.
     */
    public final void startRound() {
        clear();
        stageEnd = 0;
        stateTime = 0;
        state = 6;
        baseAngle = board.shooter.sector;
        board.pendingEvent = 5;
    }

    /**
     * Lays lanes out on a time line: start at 20, add a 50 gap before each lane after the first,
     * let drawScores return the new cursor, then add 125. Example: two lanes with 100 each give
     * 120, 170, 270, then 395. showBonus needs story mode, the last stage, and a level number that
     * is a multiple of 3 or at least 13; levelIndex 5, which is level 6, qualifies.
     */
    public final void layoutLevel() {
        clear();
        timer = 20;
        for (int index = 0; index < board.laneCount; index++) {
            if (index != 0) {
                timer += 50;
            }
            startPositions[index] = timer;
            timer = board.lanes[index].drawScores(timer);
            endPositions[index] = timer;
        }
        timer += 125;
        state = 2;
        stateTime = 0;
        lastStage = board.isLastStage();
        showBonus = !board.isWorldMode() && lastStage && ((board.levelIndex + 1) % 3 == 0 || board.levelIndex + 1 >= 13);
    }

    private final void startPlaying() {
        state = 5;
        stateTime = 0;
    }

    /**
     * When tuning[28] is 0, y = drawTrail(0, y) for each lane, plus a gap of 100 between lanes;
     * otherwise y is simply 100. stageEnd is at least 300.
     */
    public final void showBanner(boolean newGame) {
        clearParticles();
        int y = 50;
        if (board.tuning[28] == 0) {
            for (int index = 0; index < board.laneCount; index++) {
                startPositions[index] = y;
                y += board.lanes[index].drawTrail(0, y) - y;
                endPositions[index] = y;
                y += 100;
            }
        } else {
            y = 100;
        }
        stageEnd = y;
        if (stageEnd < 300) {
            stageEnd = 300;
        }
        state = 1;
        stateTime = 0;
        int stageX = stageEnd - 40;
        int lineHeight = font.getHeight() + 2;
        font.stringWidth(game.evShowText);
        // The title is centred one and a half lines above the bottom, at viewWidth minus half its
        // width. It appears after 20 and expires at stageEnd - 40 of its own age.
        int textY = board.viewHeight - (lineHeight << 9);
        int textWidth = font.stringWidth(board.title) + 3;
        int textX = board.viewWidth - (textWidth << 9);
        addText(board.title, textX, textY - (lineHeight << 10), 16777215, 20, 0, stageX);
    }

    /**
     * pendingEvent 1 is raised while lives remain, and 4 once they are gone.
     */
    private final void finishLevel() {
        stateTime = 0;
        state = 7;
        if (board.lives > 0) {
            board.pendingEvent = 1;
            return;
        }
        board.pendingEvent = 4;
    }

    /**
     * Flies the shooter across the stage or world label and writes each character as the shooter
     * arrives. Each non-space character gets two legs: 40 ticks to the midpoint, then 30 ticks to
     * the character. total is the arrival time, used as that character's delay. Spaces only move
     * x. The shooter then follows three more legs to and across the clear text; endTime marks its
     * arrival at that text.
     */
    private final void showScore() {
        board.overlay.clear();
        board.overlay.level = board;
        stateTime = 0;
        this.state = 3;
        particleCount = 0;
        particleIndex = 0;
        String text;
        if (board.isWorldMode()) {
            text = new StringBuffer().append(Strings.worldNames[board.world]).append("           ").toString();
        } else {
            text = new StringBuffer().append(Strings.stagePrefix).append(board.levelIndex + 1).append("           ").toString();
        }
        int height = font.getHeight();
        int textWidth = font.stringWidth(text);
        int x = (board.viewWidth >> 1) - (textWidth << 9);
        int y = (height << 10) + board.shooter.frameHeight;
        int y2 = (board.viewHeight >> 2) + y;
        int startX = board.shooter.centerX;
        int startY = board.shooter.centerY;
        int delay = 20;
        int total = 0;
        int length = text.length();
        for (int index = 0; index < length; index++) {
            char ch = text.charAt(index);
            int charWidth = font.charWidth(ch);
            if (ch != ' ') {
                addParticle(startX, startY, startX + x >> 1, startY + y2 + (height << 10) >> 1, 40, delay);
                total += delay + 40;
                delay = 0;
                addParticle(startX + x >> 1, startY + y2 + (height << 10) >> 1, x, y2, 30, 0);
                total += 30;
                addCharParticle(ch, x + (charWidth >> 1 << 10), y2 + (height >> 1 << 10) - y, 16776960, total, 0, 0);
                int placed = 0;
                // Spreads about 25 sparkles over the whole label. Each pixel has a 1 in 50 chance,
                // up to 25 / length per character.
                int maxPlaced = 25 / length;
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < charWidth; col++) {
                        if (placed < maxPlaced && game.randomInt(50) == 0) {
                            placed++;
                            board.overlay.spawnParticleAt(x + (col << 10), y2 - y + (row << 10), 0, total + game.randomInt(10));
                        }
                    }
                }
                startX = x;
                startY = y2;
                x += charWidth << 10;
            } else {
                x += charWidth << 10;
            }
        }
        String bonusText = new StringBuffer().append(Strings.clearText).append("           ").toString();
        int bonusWidth = font.stringWidth(bonusText);
        addParticle(startX, startY, (board.viewWidth >> 1) - (bonusWidth >> 1 << 10), startY + (height << 10), 20, 0);
        endTime = total + 20;
        addParticle((board.viewWidth >> 1) - (bonusWidth >> 1 << 10), startY + (height << 10),
                (board.viewWidth >> 1) + (bonusWidth >> 1 << 10), startY + (height << 10), 100, 0);
        addParticle((board.viewWidth >> 1) + (bonusWidth >> 1 << 10), startY + (height << 10),
                board.viewWidth >> 1, startY + (height << 1 << 10), 30, 0);
        // A row of 100 sparkles along the clear text, with later indexes timed later, so they
        // follow the 100-tick sweep leg.
        int barX = (board.viewWidth >> 1) - (bonusWidth << 9);
        int barY = (board.viewHeight >> 2) + (height << 10);
        int barStep = (bonusWidth << 10) / 100;
        for (int index = 0; index < 100; index++) {
            board.overlay.spawnParticle(barX + (index * bonusWidth << 10) / 100, barY, 0,
                    (game.randomInt(5) << 20) / 10240 + 256, 0, game.randomInt(100) + 10,
                    endTime + (index * barStep >> 10) + game.randomInt(10));
        }
    }

    /**
     * pendingEvent 2 is raised as the screen enters state 4.
     */
    private final void startPause() {
        clear();
        stateTime = 0;
        state = 4;
        board.pendingEvent = 2;
    }

    /**
     * Moves the shooter by linear interpolation along the current waypoint. progress = age * 1024
     * / duration, so age 25 of 50 gives 512, the midpoint. A waypoint still in its delay (negative
     * age) leaves the shooter where shooter.reset put it.
     */
    private final void updateParticles(int dt) {
        if (particleCount != 0 && particleIndex < particleCount) {
            int[] particle = particles[particleIndex];
            int[] current = particle;
            particle[0] += dt;
            if (current[0] < 0) {
                return;
            }
            int progress;
            int x;
            int y;
            if ((progress = (current[0] << 10) / current[1]) < 1024) {
                x = ((1024 - progress) * current[2] >> 10) + (progress * current[4] >> 10);
                y = ((1024 - progress) * current[3] >> 10) + (progress * current[5] >> 10);
            } else {
                x = current[4];
                y = current[5];
            }
            board.shooter.setCenter(x, y);
            if (current[0] >= current[1]) {
                // carry the overshoot into the next waypoint
                int carry = current[0] - current[1];
                particleIndex++;
                if (particleIndex < particleCount) {
                    int[] next = particles[particleIndex];
                    int[] nextCurrent = next;
                    next[0] += carry;
                }
            }
            // While a waypoint is active, all dirty flags are raised so the screen is redrawn.
            board.dirtyFlags = 255;
            return;
        }
    }

    /**
     * Expiry is skipped when data[4] is 0, so such text stays until clearParticles.
     */
    private final void updateTextParticles(int dt) {
        IntListNode node = particleList.first;
        while (node != null) {
            int[] data = node.data;
            node = node.prev;
            data[2] += dt;
            if (data[4] > 0 && data[2] >= data[4]) {
                game.releaseRecord6(data);
            }
        }
    }

    /**
     * handleKeys can jump here by setting stateTime to stageEnd + 1.
     */
    private final void updateIntro() {
        if (stateTime > stageEnd) {
            board.startPlay();
        }
    }

    private final void updateRound(int dt) {
        // Sparkles burst from the shooter after 75 ticks, until 220 remain. Their count is
        // stateTime / 50 capped at 5, so 120 gives 2. Each gets a random angle and a speed from 1
        // to 10.
        if (stateTime > 75 && (stageEnd == 0 || stageEnd - stateTime > 220)) {
            int count;
            if ((count = stateTime / 50) > 5) {
                count = 5;
            }
            for (int index = 0; index < count; index++) {
                int angle = game.randomInt(360);
                int speed;
                int velX = (speed = game.randomInt(10) + 1) * FixedMath.cos(angle);
                int velY = speed * FixedMath.sin(angle);
                board.overlay.spawnParticle(board.shooter.centerX, board.shooter.centerY, velX, velY, 1, game.randomInt(30) + 20, 0);
            }
        }
        if (stageEnd != 0) {
            // Each check compares the previous and current stateTime, so a threshold fires on
            // exactly one update whatever dt is.
            if (stateTime - dt < stageEnd - 200 && stateTime >= stageEnd - 200) {
                if (board.lives > 0) {
                    return;
                }
                return;
            }
            // With lives left, the next level begins and the shooter flies from off screen, -100
            // pixels, to the level start over 100 ticks; otherwise the level finishes.
            if (stateTime - dt < stageEnd && stateTime >= stageEnd) {
                if (board.lives > 0) {
                    board.beginLevel(false, true);
                    board.shooter.setCenter(-102400, -102400);
                    particleCount = 0;
                    particleIndex = 0;
                    addParticle(-102400, -102400, board.levelData[2] << 10, board.levelData[3] << 10, 100, 0);
                    return;
                }
                finishLevel();
            }
            return;
        }
        // Lanes advance only while stageEnd is 0. Once they are all empty after 150 ticks, the
        // round ends 300 later.
        int allDone = 1;
        for (int index = 0; index < board.laneCount; index++) {
            board.lanes[index].advance(dt);
            if (!board.lanes[index].hasNoBalls()) {
                allDone = 0;
            }
        }
        if (allDone != 0 && stateTime > 150) {
            stageEnd = stateTime + 300;
            String text;
            if (board.lives <= 0) {
                text = new StringBuffer().append("   ").append(Strings.noLivesText).toString();
            } else if (board.lives != 1) {
                text = new StringBuffer().append("   ").append(board.lives).append("\u6b21").append(Strings.livesSuffix).toString();
            } else {
                text = new StringBuffer().append("   ").append(Strings.lastLifeText).toString();
            }
            // The lives message appears after 110 ticks and expires when its age reaches 160.
            addText(text, board.viewWidth >> 1, board.viewHeight - 100 >> 1, 16777215, 110, 0, 160);
            board.shooter.setCenter(-102400, -102400);
        }
    }

    /**
     * Waits until the layout time from layoutLevel has passed.
     */
    private final void updateScoreFill(int dt) {
        if (stateTime > timer) {
            if (GameLevel.demoMode) {
                this.wipeActive = true;
                wipeRadiusX += 3;
                wipeRadiusY += 3;
                // wipeRadiusY grows by 3 per frame; starting from 0, it passes 124 on the 42nd
                // frame. The two branches run changeState and evSplash.reset in opposite orders.
                if (wipeRadiusY > 124) {
                    board.displayScore = board.score;
                    if (!GameScreen.levelPending) {
                        game.ctrl.changeState(99);
                        GameLevel.demoMode = false;
                        game.evSplash.reset();
                    } else {
                        GameLevel.demoMode = false;
                        GameScreen.levelPending = false;
                        game.evSplash.reset();
                        game.ctrl.changeState(24);
                    }
                    this.wipeActive = false;
                }
            } else {
                board.displayScore = board.score;
                finishLevel();
            }
        }
    }

    /**
     * At 100 ticks, the shooter is sent on two 50-tick legs. The turn point lies 30% of the way to
     * the target: start 0 and target 1000 give 300. Without a bonus, beginLevel runs first so
     * levelData holds the new start point.
     */
    private final void updateTransition(int dt) {
        if (stateTime - dt < 100 && stateTime >= 100) {
            clearParticles();
            int startX = board.shooter.centerX;
            int startY = board.shooter.centerY;
            int targetX;
            int targetY;
            if (showBonus) {
                targetX = board.viewWidth >> 1;
                targetY = board.viewHeight >> 1;
            } else {
                board.beginLevel(false, false);
                targetX = board.levelData[2] << 10;
                targetY = board.levelData[3] << 10;
            }
            int midX = (7 * startX + 3 * targetX) / 10;
            int midY = (7 * startY + 3 * targetY) / 10;
            board.shooter.setCenter(startX, startY);
            particleCount = 0;
            particleIndex = 0;
            addParticle(startX, startY, midX, midY, 50, 0);
            addParticle(midX, midY, targetX, targetY, 50, 0);
        }
        // With a bonus, the shooter flies to the screen centre and state 4 follows at 300.
        if (showBonus && stateTime - dt < 300 && stateTime >= 300) {
            startPause();
        }
    }

    /**
     * A full-screen burst of 100 sparkles fires once at endTime + 50. After endTime + 125 the next
     * level is flagged as loading and state 5 begins.
     */
    private final void updateBonus(int dt) {
        int threshold = endTime + 50;
        if (stateTime - dt < threshold && stateTime >= threshold) {
            for (int index = 0; index < 100; index++) {
                board.overlay.spawnParticle(game.randomInt(board.viewport[1][0]) << 10, game.randomInt(board.viewport[1][1]) << 10, 0,
                        (game.randomInt(5) << 10) / 10 + 256, 1, game.randomInt(100) + 10, game.randomInt(80) + 10);
            }
        }
        int endLimit = endTime + 125;
        if (stateTime > endLimit) {
            game.levelLoading = true;
            startPlaying();
        }
    }

    /**
     * Runs on every update in this state. Past the thirteenth level it raises pendingEvent 3;
     * otherwise it begins the next level and places the shooter at its start.
     */
    private final void updateNext(int dt) {
        if (board.levelIndex + 1 >= 13) {
            board.pendingEvent = 3;
            return;
        }
        board.beginLevel(false, false);
        board.shooter.setCenter(board.levelData[2] << 10, board.levelData[3] << 10);
    }

    private final void updateEnd(int dt) {
        if (board.isLastStage()) {
            game.levelLoading = false;
            showScore();
            return;
        }
        // While a level load is pending, this state is kept, so beginLevel is called again on each
        // update until the load is done.
        if (board.isLoadPending()) {
            board.beginLevel(false, false);
            return;
        }
        startPlaying();
    }

    /**
     * shooter.reset runs before the waypoints move it. Waypoints a handler queues are first played
     * on the next update.
     */
    public final void update(int dt) {
        stateTime += dt;
        board.shooter.reset();
        updateParticles(dt);
        updateTextParticles(dt);
        switch (state) {
            case 1:
                if (GameLevel.demoMode) {
                    this.wipeActive = false;
                    updateIntro();
                } else {
                    updateIntro();
                }
                return;
            case 2:
                updateScoreFill(dt);
                return;
            case 3:
                updateBonus(dt);
                return;
            case 4:
                updateNext(dt);
                return;
            case 5:
                updateTransition(dt);
                return;
            case 6:
                updateRound(dt);
                return;
            case 7:
                updateEnd(dt);
                break;
            default:
                break;
        }
    }

    /**
     * Only characters past their delay (age not negative) are drawn. Anchor 17 is HCENTER | TOP.
     */
    private final void drawTextParticles(Graphics graphics) {
        graphics.setFont(SplashScreen.font);
        IntListNode node = particleList.first;
        while (node != null) {
            int[] data = node.data;
            node = node.prev;
            if (data[2] >= 0) {
                int x = (data[0] >> 10) + this.board.viewport[0][0];
                int y = (data[1] >> 10) + this.board.viewport[0][1];
                // shadow first, then the coloured glyph
                graphics.setColor(0);
                graphics.drawString(String.valueOf(game.inputChars[data[5]]), x + 1, y + 1, 17);
                graphics.setColor(data[3]);
                graphics.drawString(String.valueOf(game.inputChars[data[5]]), x, y, 17);
            }
        }
    }

    private final void drawShooter(Graphics graphics) {
        board.shooter.paint(graphics, board.viewport, false);
    }

    private final void drawTransition(Graphics graphics) {
        // Past 100 ticks of a bonus run, the screen is black unless this was the thirteenth level
        // or later.
        if (showBonus && board.levelIndex + 1 < 13 && stateTime >= 100) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, SplashScreen.screenWidth, SplashScreen.screenHeight);
        } else {
            board.drawBackground(graphics);
        }
        if (lastStage && stateTime < 100) {
            drawBonusText(graphics);
        }
        if (!GameLevel.demoMode) {
            drawTextParticles(graphics);
        }
        board.overlay.drawBucketLayer(graphics, 0);
        drawShooter(graphics);
        board.overlay.drawBucketLayer(graphics, 1);
    }

    /**
     * In state 3, the clear text shows only from endTime to endTime + 150. For its first 100 ticks
     * the clip width follows the shooter's x, so the text is revealed as the shooter sweeps across
     * it. The caller's clip is restored afterwards.
     */
    private final void drawBonusText(Graphics graphics) {
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 2; col++) {
                rects[row][col] = board.viewport[row][col];
            }
        }
        if (state == 3) {
            if (stateTime < endTime || stateTime > endTime + 150) {
                return;
            }
            if (stateTime - endTime < 100) {
                rects[1][0] = board.shooter.centerX >> 10;
            }
        }
        String text;
        (text = new StringBuffer().append(Strings.clearText).append("           ").toString()).length();
        int height = font.getHeight();
        int textWidth = font.stringWidth(text);
        // viewWidth >> 11 and viewHeight >> 12 are half the width and a quarter of the height in
        // pixels.
        int x = (board.viewWidth >> 11) - (textWidth >> 1) + board.viewport[0][0];
        int y = (board.viewHeight >> 12) + height + board.viewport[0][1];
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(rects[0][0], rects[0][1], rects[1][0], rects[1][1]);
        graphics.setColor(16776960);
        graphics.setFont(SplashScreen.font);
        graphics.drawString(text, x, y + 10, 20);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private final void drawScore(Graphics graphics) {
        board.drawBackground(graphics);
        drawBonusText(graphics);
        drawTextParticles(graphics);
        board.overlay.drawBucketLayer(graphics, 0);
        drawShooter(graphics);
        board.overlay.drawBucketLayer(graphics, 1);
    }

    private final void drawRound(Graphics graphics) {
        board.drawBackground(graphics);
        if (!SplashScreen.loaded) {
            for (int index = 0; index < board.laneCount; index++) {
                board.lanes[index].draw(graphics);
            }
        }
        board.drawShots(graphics);
        // The shooter spins faster as time goes on: rotation is (baseAngle + t * t) % 360, so t =
        // 10 adds 100 degrees. It is hidden in the last 200 ticks before stageEnd.
        if (stageEnd == 0 || stageEnd - stateTime > 200) {
            board.shooter.setRotation((baseAngle + stateTime * stateTime) % 360);
            board.shooter.paint(graphics, board.viewport, false);
        }
        board.overlay.drawBucketLayer(graphics, 1);
        drawTextParticles(graphics);
    }

    private final void drawIntro(Graphics graphics) {
        board.drawBackground(graphics);
        for (int layer = 0; layer < 2; layer++) {
            board.overlay.drawBucketLayer(graphics, layer);
        }
        board.shooter.paint(graphics, board.viewport, false);
        drawTextParticles(graphics);
    }

    private final void drawDefault(Graphics graphics) {
        board.drawBackground(graphics);
        drawTextParticles(graphics);
        board.overlay.drawBucketLayer(graphics, 0);
        drawShooter(graphics);
        board.overlay.drawBucketLayer(graphics, 1);
    }

    /**
     * State 2 and any unknown state fall to the default renderer with a full-screen clip.
     */
    public final void draw(Graphics graphics) {
        switch (state) {
            case 1:
                drawIntro(graphics);
                return;
            case 3:
                drawScore(graphics);
                return;
            case 4:
                graphics.setColor(0);
                graphics.fillRect(0, 0, SplashScreen.screenWidth, SplashScreen.screenHeight);
                return;
            case 5:
                drawTransition(graphics);
                return;
            case 6:
                drawRound(graphics);
                return;
            case 7:
                System.out.println("gameStates  is  case 7-----------");
                graphics.setClip(0, 0, 176, 208);
                graphics.drawImage(game.evMenuImages[0], 0, 0, 20);
                return;
            default:
                graphics.setClip(0, 0, SplashScreen.screenWidth, SplashScreen.screenHeight);
                drawDefault(graphics);
                return;
        }
    }

    /**
     * Keys in mask 0x210 skip ahead. In state 1 they end the intro on the next update. In state 6,
     * when a round end is set and lives remain, stateTime becomes stageEnd - 1: with stageEnd 500
     * it becomes 499, and the next update crosses 500.
     */
    public final void handleKeys(int keys, int x, int y, int extra) {
        if ((keys & 0x210) != 0) {
            if (state == 1) {
                stateTime = stageEnd + 1;
                return;
            }
            if (state == 6 && stageEnd > 0 && board.lives > 0) {
                stateTime = stageEnd - 1;
            }
        }
    }
}
