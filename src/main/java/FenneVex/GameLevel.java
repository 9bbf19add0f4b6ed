/*
 * Runs one level of a chain-shooting game. It loads level, world-map and tuning records from
 * resources, steps the lanes, the shooter and the shots in flight in 10 ms ticks, and draws the
 * HUD and the play field. A state field drives both update and draw: 4 is the intro banner, 1 is
 * play, 2 follows a lost life and 3 follows a completed level. beginLevel, startPlay, loseLife and
 * completeLevel move between these states. Score, lives, the goal gauge and per-run statistics are
 * kept here, and the board and overlay reach them through the references this class hands them.
 * init must run once before beginLevel, and beginLevel must run before startPlay.
 */
package FenneVex;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLevel {
    private GameScreen2 game;
    /**
     * Row 0 holds the top-left corner of the HUD strip and row 1 holds its size. The strip is
     * centred for a 176-pixel-wide layout, and viewport uses the same form for the play field
     * below it.
     */
    private int[][] hudRects;
    public int[][] viewport;
    public int viewWidth;
    public int viewHeight;
    /**
     * Fixed-point factor in which 1024 means 1.0. It shrinks as the view diagonal grows, and
     * scaleTuning divides tuning distances by it.
     */
    public int pixelScale;
    public BallTrack[] lanes;
    public EffectManager overlay;
    public GameStateMachine board;
    public int laneCount;
    private int[] levelHeader;
    /**
     * Record read from a world-map resource. Index 0 is the ground image number, 2 and 3 are the
     * shooter centre, and 4 is the bonus target count. Each target i uses 5+i*5 and 6+i*5 for its
     * pixel position and 7+i*5 plus the lane index for a minimum lane progress. Index 25 is the
     * lane count, 26 and 27 are path ids, and 28 to 33 hold three values per lane.
     */
    public int[] levelData;
    /**
     * Per-stage parameters, scaled in place by scaleTuning. This class reads 7 as the speed level,
     * 13 as the goal offset, 17 as the shooter scale, 19 as the quota, 20 as the target spawn
     * interval in ticks, 21 as the bonus wait, and 27 as the auto-fire flag when it equals 1.
     */
    public int[] tuning;
    public int[] laneSeeds;
    /**
     * Index of the bonus target now shown, or -1 for none. pendingTarget keeps the last random
     * pick so that completeLevel can restore it.
     */
    private int targetIndex;
    private int pendingTarget;
    private int blinkFrame;
    private int blinkAccum;
    /**
     * While a target is shown, this is the tick at which it expires. Afterwards it is the
     * reference point for the spawn interval of the next target.
     */
    private int nextTargetTime;
    public int score;
    public int displayScore;
    public int lives;
    /**
     * Ticks of 10 ms since the current intro, round or play phase began. getElapsedMs multiplies
     * them by 10.
     */
    public int elapsedTicks;
    /**
     * Number of ticks the current update call consumes, from 1 to 6.
     */
    private int frameDelta;
    /**
     * Milliseconds spent in play. The stats store it as whole seconds in runStats[0].
     */
    private int playTime;
    /**
     * 1 play, 2 life lost, 3 level complete, 4 intro. Both update and draw switch on this value.
     */
    private int state;
    private int bonusWait;
    /**
     * Tick at which the goal had already been passed and only two colours remained. Zero means the
     * count has not started.
     */
    private int comboStartTick;
    private int scoreMarkA;
    private int scoreMarkB;
    private int[][] aimPoints;
    private int[] stats;
    private boolean aimActive;
    /**
     * When positive, goalScore is the score that fills the gauge. scoreBase is the score at the
     * start of the level, so the goal span is goalScore minus scoreBase.
     */
    private int goalScore;
    private int scoreBase;
    public int startStage;
    public int startLevel;
    /**
     * gaugeDisplay moves toward gaugeTarget by one per tick, and both run from 0 to 100.
     */
    private int gaugeDisplay;
    private int gaugeTarget;
    /**
     * flashTimer, pulseTimer and pendingTimer count down in ticks and stop at zero.
     */
    private int flashTimer;
    private int pulseTimer;
    private int pendingTimer;
    private boolean autoFire;
    private boolean goalReached;
    private boolean warmup;
    private boolean skipped;
    public boolean bonusLevel;
    public int comboCount;
    public int comboTime;
    /**
     * World number plus one. Zero means no load is requested, and updateLoadPending turns a
     * non-zero value into loadPending.
     */
    private int loadRequest;
    private int loadPending;
    public int world;
    private int levelInWorld;
    /**
     * Nine-entry stats. Index 0 is seconds played, 2 is bonus target hits, 5 and 6 are a pair kept
     * by maximum with 6 as the tie-break, and 7 and 8 are the best combo count and its time.
     */
    public int[] runStats;
    public int[] savedStats;
    public String title;
    public int removedCount;
    public int removedSumX;
    public int removedSumY;
    public int chainLevel;
    public int chainPoints;
    public Bubble[] balls;
    public int ballCount;
    /**
     * Ball count per colour index, from countBall. distinctColors is the number of non-zero
     * entries, and pickColor and refillShooter rely on both staying in step.
     */
    private int[] colorCounts;
    private int distinctColors;
    /**
     * List of shots in flight. The shots are walked from first through prev links.
     */
    private ListNode shots;
    public Carousel shooter;
    public int levelIndex;
    public int stageIndex;
    /**
     * Shooter angle in degrees shifted left by 10, so 368640 is a full turn.
     */
    private int aimAngle;
    public int pendingEvent;
    /**
     * Bit 1 marks the gauge, bit 2 the lives count and bit 4 the score. drawHud clears all bits
     * after each draw.
     */
    public int dirtyFlags;
    public int travelLimit;
    private int[] levelPair;
    private int[] aimOrigin;
    private int[] aimLeft;
    private int[] aimRight;
    private int[] aimDir;
    private int[] aimTarget;
    private int[] aimDist;
    private int inputAccum;
    private int[][] digitRect;
    public byte spinFrame = 0;
    /**
     * Nine spinner steps that hold each of three frames for three steps.
     */
    public byte[] spinFrames = {0, 0, 0, 1, 1, 1, 2, 2, 2};
    byte demoCounter = 0;
    int demoDirection = 1;
    byte demoShots = 0;
    public static boolean demoMode;
    /**
     * Offsets and widths of the four bonus target frames in their image strip, used to clip one
     * frame.
     */
    private int[] targetFrameOffsets = {0, 14, 25, 29};
    private int[] targetFrameWidths = {14, 11, 4, 11};

    GameLevel(GameScreen2 game) {
        hudRects = new int[2][2];
        viewport = new int[2][2];
        lanes = new BallTrack[2];
        levelHeader = new int[19];
        levelData = new int[35];
        tuning = new int[29];
        laneSeeds = new int[2];
        aimPoints = new int[4][2];
        stats = new int[3];
        runStats = new int[9];
        savedStats = new int[9];
        balls = new Bubble[150];
        colorCounts = new int[6];
        shots = new ListNode();
        levelPair = new int[2];
        aimOrigin = new int[3];
        aimLeft = new int[3];
        aimRight = new int[3];
        aimDir = new int[3];
        aimTarget = new int[3];
        aimDist = new int[1];
        inputAccum = 0;
        digitRect = new int[2][2];
        this.game = game;
    }

    public final int getElapsedMs() {
        return elapsedTicks * 10;
    }

    public final void requestLoad(int world) {
        loadRequest = world + 1;
    }

    public final boolean isWorldMode() {
        return game.practiceMode;
    }

    public final boolean isLoadPending() {
        return loadPending == 1;
    }

    /**
     * Zeroes all nine entries and then sets entry 5 to -1, so that any non-negative value wins the
     * first comparison in addStats.
     */
    private final void clearStats(int[] s) {
        for (int i = 0; i < 9; i++) {
            s[i] = 0;
        }
        s[5] = -1;
    }

    /**
     * Entries 0 to 4 are summed. The 5/6 pair is copied only when src[5] is larger, or equal with
     * a larger src[6]. The 7/8 pair is copied only when src[7] is strictly larger.
     */
    private final void addStats(int[] dst, int[] src) {
        dst[0] += src[0];
        dst[1] += src[1];
        dst[2] += src[2];
        dst[4] += src[4];
        dst[3] += src[3];
        if (src[5] > dst[5] || src[5] == dst[5] && src[6] > dst[6]) {
            dst[5] = src[5];
            dst[6] = src[6];
        }
        if (src[7] > dst[7]) {
            dst[7] = src[7];
            dst[8] = src[8];
        }
    }

    /**
     * Creates the shooter, both lanes, the overlay and the board before resetting them. The font
     * fields must be set before the overlay and board are constructed, and BallTrack.init runs
     * last, once this object is complete.
     */
    public final void init() {
        shooter = new Carousel(game);
        for (int i = 0; i < 2; i++) {
            lanes[i] = new BallTrack(game);
        }
        GameStateMachine.font = SplashScreen.font;
        EffectManager.font = SplashScreen.font;
        overlay = new EffectManager(game);
        board = new GameStateMachine(game);
        resetComponents();
        reset();
        BallTrack.init(this);
    }

    /**
     * Recomputes the layout from the current screen and returns score, lives, counters and
     * components to a new-game state. All dirty bits are set so that the whole HUD redraws.
     */
    private final void reset() {
        hudRects[0][0] = (game.screenBounds[1][0] - 176) / 2;
        hudRects[0][1] = 0;
        hudRects[1][0] = game.screenBounds[1][0];
        hudRects[1][1] = game.frameHeights[0];
        viewport[0][0] = (SplashScreen.screenWidth - 176) / 2;
        viewport[0][1] = hudRects[1][1];
        viewport[1][0] = game.screenBounds[1][0];
        viewport[1][1] = game.screenBounds[1][1] - hudRects[1][1];
        // viewWidth and viewHeight are the play size in fixed point. pixelScale below divides 800
        // << 10 by the view diagonal and keeps 100/110 of the result, so a 400-pixel diagonal
        // gives 2048 * 100 / 110 = 1861.
        viewWidth = viewport[1][0] << 10;
        viewHeight = viewport[1][1] << 10;
        // scale relative to an 800-pixel diagonal
        pixelScale = (FixedMath.sqrt(640000) << 10)
                / FixedMath.sqrt(viewport[1][0] * viewport[1][0] + viewport[1][1] * viewport[1][1]) * 100 / 110;
        score = 0;
        displayScore = 0;
        levelIndex = 0;
        stageIndex = 0;
        scoreMarkA = 0;
        scoreMarkB = 0;
        startStage = 0;
        startLevel = 0;
        scoreBase = 0;
        lives = 3;
        bonusWait = 0;
        state = 0;
        aimActive = false;
        FixedMath.setZero(stats);
        clearLoadRequest();
        clearShots();
        for (int i = 0; i < 2; i++) {
            lanes[i].reset();
        }
        overlay.releaseAll();
        board.reset();
        shooter.reset();
        laneCount = 0;
        bonusLevel = false;
        ballCount = 0;
        clearColorCounts();
        aimAngle = 0;
        pendingEvent = 0;
        dirtyFlags = 255;
        // 314572800 is 300 << 20. Dividing by pixelScale leaves a fixed-point distance that
        // grows with the screen.
        travelLimit = 314572800 / pixelScale;
    }

    /**
     * Drops any pending world load and resets the world and level-in-world numbers used for the
     * title.
     */
    public final void clearLoadRequest() {
        loadRequest = 0;
        loadPending = 0;
        world = 0;
        levelInWorld = 0;
    }

    private final void resetComponents() {
        shooter.reset();
        for (int i = 0; i < 2; i++) {
            lanes[i].reset();
        }
        board.reset();
        overlay.releaseAll();
    }

    /**
     * Reads three resources in order. The level header holds a stage count and eight map/parameter
     * pairs, the header's entry for the current stage picks the world map, and a tuning record
     * comes last. If a read throws, the remaining entries keep their earlier values, and scaling
     * and lane start still run.
     */
    private final void loadLevel() {
        try {
            DataInputStream stream = (DataInputStream) FenneVex_2.gameScreen.getResourceInput(5,
                    GameScreen2.levelResourceIndex(levelIndex + 1));
            levelHeader[0] = stream.readInt();
            levelHeader[1] = stream.readInt();
            for (int i = 0; i < 8; i++) {
                levelHeader[2 + i * 2] = stream.readInt();
                levelHeader[3 + i * 2] = stream.readInt();
            }
            // Clamps the stage to the last stage the header lists. For example, a count of 3
            // limits stageIndex to 2.
            stageIndex = Math.min(levelHeader[1] - 1, stageIndex);
            levelPair[0] = levelHeader[2 + stageIndex * 2 + 0];
            levelPair[1] = levelHeader[2 + stageIndex * 2 + 1];
            stream.close();
            DataInputStream mapStream = (DataInputStream) FenneVex_2.gameScreen.getResourceInput(5,
                    GameScreen2.worldResourceIndex(levelPair[0]));
            levelData[0] = mapStream.readInt();
            // The map's text goes to the game screen, so levelData[1] is never filled.
            game.evShowText = mapStream.readUTF();
            levelData[2] = mapStream.readInt();
            levelData[3] = mapStream.readInt();
            levelData[4] = mapStream.readInt();
            for (int i = 0; i < 4; i++) {
                levelData[5 + i * 5] = mapStream.readInt();
                levelData[6 + i * 5] = mapStream.readInt();
                for (int lane = 0; lane < 2; lane++) {
                    levelData[7 + i * 5 + lane] = mapStream.readInt();
                }
            }
            levelData[25] = mapStream.readInt();
            for (int i = 0; i < 2; i++) {
                levelData[26 + i] = mapStream.readInt();
            }
            for (int i = 0; i < 2; i++) {
                levelData[28 + i * 3] = mapStream.readInt();
                levelData[29 + i * 3] = mapStream.readInt();
                levelData[30 + i * 3] = mapStream.readInt();
            }
            mapStream.close();
            // Paths must be loaded before startPath, which runs after scaling at the end of this
            // method.
            laneCount = levelData[25];
            for (int i = 0; i < laneCount; i++) {
                game.loadPath(levelData[26 + i], i);
            }
            DataInputStream paramStream = (DataInputStream) FenneVex_2.gameScreen.getResourceInput(5,
                    GameScreen2.stageResourceIndex(levelIndex + 1, 1));
            tuning[0] = paramStream.readInt();
            tuning[1] = paramStream.readInt();
            tuning[2] = paramStream.readInt();
            tuning[3] = paramStream.readInt();
            tuning[4] = paramStream.readInt();
            tuning[5] = paramStream.readInt();
            tuning[6] = paramStream.readInt();
            tuning[7] = paramStream.readInt();
            tuning[8] = paramStream.readInt();
            tuning[9] = paramStream.readInt();
            tuning[10] = paramStream.readInt();
            tuning[11] = paramStream.readInt();
            tuning[12] = paramStream.readInt();
            tuning[13] = paramStream.readInt();
            // The value is stored halved. The four values below are stored at two thirds, so a
            // stored 300 becomes 200.
            tuning[14] = paramStream.readInt() / 2;
            tuning[15] = paramStream.readInt();
            tuning[16] = paramStream.readInt();
            tuning[17] = paramStream.readInt();
            tuning[18] = paramStream.readInt();
            tuning[19] = paramStream.readInt();
            tuning[20] = paramStream.readInt();
            tuning[21] = paramStream.readInt();
            for (int i = 0; i < 4; i++) {
                tuning[22 + i] = paramStream.readInt() * 2 / 3;
            }
            tuning[27] = paramStream.readByte();
            tuning[28] = paramStream.readByte();
            paramStream.close();
        } catch (Exception e) {}
        // Scaling needs laneCount from the map record, so it runs only after all reads.
        scaleTuning(tuning, levelData, pixelScale);
        for (int i = 0; i < laneCount; i++) {
            lanes[i].startPath(laneSeeds[i], tuning, i);
        }
    }

    /**
     * Same map and tuning layout as loadLevel. Here the map comes from the requested world, and
     * the tuning record is chosen by lane count and stage number.
     */
    private final void loadWorldLevel() {
        try {
            DataInputStream stream = (DataInputStream) FenneVex_2.gameScreen.getResourceInput(5,
                    GameScreen2.worldResourceIndex(loadRequest));
            levelData[0] = stream.readInt();
            game.evShowText = stream.readUTF();
            levelData[2] = stream.readInt();
            levelData[3] = stream.readInt();
            levelData[4] = stream.readInt();
            for (int i = 0; i < 4; i++) {
                levelData[5 + i * 5] = stream.readInt();
                levelData[6 + i * 5] = stream.readInt();
                for (int lane = 0; lane < 2; lane++) {
                    levelData[7 + i * 5 + lane] = stream.readInt();
                }
            }
            levelData[25] = stream.readInt();
            for (int i = 0; i < 2; i++) {
                levelData[26 + i] = stream.readInt();
            }
            for (int i = 0; i < 2; i++) {
                levelData[28 + i * 3] = stream.readInt();
                levelData[29 + i * 3] = stream.readInt();
                levelData[30 + i * 3] = stream.readInt();
            }
            stream.close();
            laneCount = levelData[25];
            for (int i = 0; i < laneCount; i++) {
                game.loadPath(levelData[26 + i], i);
            }
            int paramsId;
            // Two-lane maps read from one resource set capped at stage 24. Single-lane maps read
            // from another set capped at 30, so later stages reuse the last record.
            if (levelData[25] > 1) {
                paramsId = GameScreen2.extraResourceIndex(Math.min(stageIndex + 1, 24));
            } else {
                paramsId = GameScreen2.effectResourceIndex(Math.min(stageIndex + 1, 30));
            }
            DataInputStream paramStream = (DataInputStream) FenneVex_2.gameScreen.getResourceInput(5, paramsId);
            tuning[0] = paramStream.readInt();
            tuning[1] = paramStream.readInt();
            tuning[2] = paramStream.readInt();
            tuning[3] = paramStream.readInt();
            tuning[4] = paramStream.readInt();
            tuning[5] = paramStream.readInt();
            tuning[6] = paramStream.readInt();
            tuning[7] = paramStream.readInt();
            tuning[8] = paramStream.readInt();
            tuning[9] = paramStream.readInt();
            tuning[10] = paramStream.readInt();
            tuning[11] = paramStream.readInt();
            tuning[12] = paramStream.readInt();
            tuning[13] = paramStream.readInt();
            tuning[14] = paramStream.readInt() / 2;
            tuning[15] = paramStream.readInt();
            tuning[16] = paramStream.readInt();
            tuning[17] = paramStream.readInt();
            tuning[18] = paramStream.readInt();
            tuning[19] = paramStream.readInt();
            tuning[20] = paramStream.readInt();
            tuning[21] = paramStream.readInt();
            for (int i = 0; i < 4; i++) {
                tuning[22 + i] = paramStream.readInt() * 2 / 3;
            }
            tuning[27] = paramStream.readByte();
            tuning[28] = paramStream.readByte();
            paramStream.close();
        } catch (Exception e) {}
        scaleTuning(tuning, levelData, pixelScale);
        for (int i = 0; i < laneCount; i++) {
            lanes[i].startPath(laneSeeds[i], tuning, i);
        }
    }

    /**
     * Points earned since beginLevel or the last bonus-level advance set scoreBase.
     */
    public final int getLevelScore() {
        return score - scoreBase;
    }

    public final void setSavedStats(int[] s) {
        for (int i = 0; i < 9; i++) {
            savedStats[i] = s[i];
        }
    }

    public final void resume() {
        pendingEvent = 0;
    }

    /**
     * In world mode, every seventh stage ends a world while world is below 3. For example,
     * stageIndex 6 or 13 is last. Otherwise the last stage is the final entry the level header
     * lists.
     */
    public final boolean isLastStage() {
        boolean last = false;
        if (isWorldMode()) {
            if (world < 3 && (stageIndex + 1) % 7 == 0) {
                last = true;
            }
        } else if (stageIndex >= levelHeader[1] - 1) {
            last = true;
        }
        return last;
    }

    /**
     * Points of zero or less are ignored. An extra life is granted for each 30000-point boundary
     * crossed. For example, 29500 plus 1000 crosses one boundary and adds one life, but no life is
     * granted in a bonus level or after a skip.
     */
    public final void addScore(int points, boolean silent) {
        if (points <= 0) {
            return;
        }
        int oldScore = this.score;
        this.score += points;
        int oldLifeSteps = oldScore / 30000;
        int newLifeSteps;
        // an extra life every 30000 points
        if ((newLifeSteps = this.score / 30000) > oldLifeSteps && !bonusLevel && !skipped) {
            lives += newLifeSteps - oldLifeSteps;
            pulseTimer = 150;
        }
        // A silent add leaves displayScore behind so that updateHud rolls it up over several
        // ticks.
        if (!silent) {
            displayScore = this.score;
        }
    }

    /**
     * Keeps the longest combo and its time in runStats, then starts a new combo.
     */
    public final void endCombo() {
        if (comboCount > runStats[7]) {
            runStats[7] = comboCount;
            runStats[8] = comboTime;
        }
        comboCount = 0;
        comboTime = 0;
    }

    /**
     * The next node is read before the shot is released, so releasing cannot break the walk. The
     * list head is reset afterwards.
     */
    private final void clearShots() {
        ListNode node = shots.first;
        while (node != null) {
            Camera shot = (Camera) node.value;
            node = node.prev;
            game.releaseEffect(shot);
        }
        ListNode.reset(shots);
    }

    /**
     * Loads the stage and sets the speed level, which rises by one every seven world stages or
     * every three levels and is capped at 6.
     */
    private final void loadStage() {
        int speedLevel;
        if (isWorldMode()) {
            // Starts at 4 plus one per seven stages and counts down to at most 6. For example,
            // stageIndex 20 gives 6.
            for (speedLevel = 4 + stageIndex / 7; speedLevel > 6; speedLevel--) {}
            loadWorldLevel();
            int worldNumber = stageIndex / 7;
            int levelNumber = stageIndex % 7;
            // Worlds beyond 3 fold into world 3 with seven more levels each. For example,
            // stageIndex 30 gives world 4, level 2, which becomes world 3, level 9.
            while (worldNumber > 3) {
                worldNumber--;
                levelNumber += 7;
            }
            world = worldNumber;
            levelInWorld = levelNumber;
            // The quota bonus is added after scaleTuning has run, so it is not scaled. Speed 6
            // adds 20.
            tuning[19] += (speedLevel - 4) * 10;
        } else {
            loadLevel();
            speedLevel = 4 + levelIndex / 3;
        }
        if (speedLevel > 6) {
            speedLevel = 6;
        }
        tuning[7] = speedLevel;
    }

    /**
     * With aiming on, the shooter uses a fixed scale of 10 << 20 divided by pixelScale. Turning it
     * off clears the aim timer and restores the scale from tuning[17].
     */
    private final void setAimActive(boolean active) {
        this.aimActive = active;
        if (active) {
            shooter.scale = 10485760 / pixelScale;
            return;
        }
        pendingTimer = 0;
        shooter.scale = tuning[17];
    }

    private final void updateLoadPending() {
        if (loadRequest > 0) {
            loadPending = 1;
            return;
        }
        loadPending = 0;
    }

    /**
     * Sets up the next level or stage and ends in the intro state with a banner. A new game resets
     * score, lives and the starting level. reload repeats the current stage, and otherwise the
     * stage or level advances before loading.
     */
    public final void beginLevel(boolean newGame, boolean reload) {
        // The loading flag is set and a repaint is forced so the loading screen shows before the
        // resource reads block.
        game.levelLoading = true;
        game.ctrl.repaint();
        game.ctrl.serviceRepaints();
        GameScreen2.reloadLevelImages = true;
        elapsedTicks = 0;
        frameDelta = 0;
        playTime = 0;
        overlay.clear();
        clearShots();
        if (newGame) {
            clearStats(savedStats);
            score = 0;
            displayScore = score;
            gaugeDisplay = 0;
            bonusWait = 0;
            levelIndex = startLevel;
            stageIndex = startStage;
            // A bonus level starts with a single life.
            lives = bonusLevel ? 1 : 3;
            updateLoadPending();
            shooter.stop();
        }
        // Run stats start fresh for every level, while savedStats is cleared only on a new game.
        clearStats(runStats);
        aimActive = false;
        FixedMath.setZero(stats);
        // Only the non-reload branch advances stageIndex and levelIndex before loading.
        if (reload) {
            loadStage();
        } else {
            if (newGame) {
                if (isLoadPending()) {
                    bonusWait = tuning[21];
                }
            } else if (isLoadPending()) {
                // A pending world load moves to the next stage. The last stage of a level moves to
                // stage 0 of the next level, and any other stage moves to the next stage.
                stageIndex++;
            } else if (isLastStage()) {
                levelIndex++;
                stageIndex = 0;
            } else {
                stageIndex++;
            }
            loadStage();
        }
        setAimActive(false);
        // Aim angle and shooter centre depend on the freshly loaded map, so they are set after
        // loadStage.
        aimAngle = shooter.angle << 10;
        shooter.setCenter(levelData[2] << 10, levelData[3] << 10);
        shooter.stop();
        clearColorCounts();
        overlay.level = this;
        for (int i = 0; i < laneCount; i++) {
            lanes[i].begin();
        }
        // A positive tuning[13] sets a goal that many points above the current score, and
        // otherwise goalScore is 0. A bonus level always aims 1000 points above the current score.
        int goalOffset = tuning[13];
        autoFire = tuning[27] == 1;
        if (goalOffset > 0) {
            goalScore = score + goalOffset;
        } else {
            goalScore = 0;
        }
        if (bonusLevel) {
            goalScore = score + 1000;
        }
        if (isWorldMode()) {
            title = new StringBuffer().append(Strings.worldNames[world]).append(" ").append(levelInWorld + 1).toString();
        } else {
            title = new StringBuffer().append(Strings.levelLabel).append(" ").append(levelIndex + 1).append("-")
                    .append(stageIndex + 1).toString();
        }
        goalReached = false;
        // Fixing scoreBase here makes getLevelScore and the gauge span count only this level's
        // points.
        scoreBase = score;
        gaugeTarget = 0;
        targetIndex = -1;
        blinkFrame = 0;
        blinkAccum = 0;
        nextTargetTime = 0;
        flashTimer = 0;
        this.pendingTimer = 0;
        pulseTimer = 0;
        comboCount = 0;
        comboTime = 0;
        comboStartTick = 0;
        skipped = false;
        // State 4 lets the board run its intro until startPlay switches to play.
        state = 4;
        dirtyFlags = 255;
        ballCount = 0;
        board.board = this;
        board.showBanner(newGame);
        game.levelLoading = false;
        game.ctrl.setMusicPlaying(game.ctrl.musicEnabled[0]);
        // The status-box image is picked by world in world mode and by every third level
        // otherwise. In demo mode it is picked by the menu cycle when no level is pending. A load
        // failure is only printed, and the old images stay.
        if (GameScreen2.reloadLevelImages) {
            GameScreen2.reloadLevelImages = false;
            try {
                if (demoMode) {
                    if (!GameScreen.levelPending) {
                        GameScreen2.evGameImageStatusBox = Image.createImage(
                                new StringBuffer().append("/image/bm").append(MenuCanvas.cycle - 1).toString());
                    } else if (isWorldMode()) {
                        GameScreen2.evGameImageStatusBox = Image.createImage(
                                new StringBuffer().append("/image/bm").append(world).toString());
                    } else {
                        GameScreen2.evGameImageStatusBox = Image.createImage(
                                new StringBuffer().append("/image/bm").append(levelIndex / 3).toString());
                    }
                } else if (isWorldMode()) {
                    GameScreen2.evGameImageStatusBox = Image.createImage(
                            new StringBuffer().append("/image/bm").append(world).toString());
                } else {
                    GameScreen2.evGameImageStatusBox = Image.createImage(
                            new StringBuffer().append("/image/bm").append(levelIndex / 3).toString());
                }
                GameScreen2.evGameGem = Image.createImage(
                        new StringBuffer().append("/image/m").append(levelData[0]).toString());
            } catch (IOException e) {
                System.out.println(new StringBuffer().append("groundImg err----").append(e).toString());
            }
        }
    }

    /**
     * Switches to play and clears the round timer and overlay. warmup stays on until every lane
     * reports a settled speed or 500 ticks pass.
     */
    public final void startPlay() {
        state = 1;
        elapsedTicks = 0;
        frameDelta = 0;
        overlay.clear();
        overlay.level = this;
        board.clear();
        shooter.scale = tuning[17];
        shooter.setCenter(levelData[2] << 10, levelData[3] << 10);
        warmup = true;
    }

    /**
     * Stores the current time at most once per 250 ms.
     */
    public final void markScoreA(int unused) {
        int now;
        if ((now = getElapsedMs()) - scoreMarkA > 250) {
            scoreMarkA = now;
        }
    }

    /**
     * Colour 0 stamps scoreMarkB at most once per 250 ms. Colour 2 turns on aiming for 2000 ticks.
     * Every lane is then told about the ball.
     */
    public final void onBallRemoved(Bubble ball) {
        int powerType;
        if ((powerType = Bubble.getColor(ball)) == 0) {
            int now;
            if ((now = getElapsedMs()) - scoreMarkB > 250) {
                scoreMarkB = now;
            }
        } else if (powerType != 3 && powerType != 1 && powerType == 2) {
            pendingTimer = 2000;
            setAimActive(true);
        }
        for (int i = 0; i < laneCount; i++) {
            lanes[i].onBallHit(ball);
        }
    }

    public final int getQuota() {
        return tuning[19];
    }

    /**
     * Returns 0 when time exceeds limit. Otherwise the value falls linearly from 25100 at time 0
     * to 100 at the limit, so time 300 of 1000 gives 100 + 700 * 25 = 17600. limit must be
     * positive.
     */
    public final int timeBonus(int time, int limit) {
        if (time > limit) {
            return 0;
        }
        return 100 + (1000 - 1000 * time / limit) * 25000 / 1000;
    }

    /**
     * Closes the round's stats into savedStats, clears the shots, and hands control to the board
     * in state 2. The lives counter drops by one here.
     */
    private final void loseLife() {
        endCombo();
        runStats[0] = playTime / 1000;
        addStats(savedStats, runStats);
        clearStats(runStats);
        clearShots();
        if (!shooter.startRotation(false)) {
            shooter.stop();
        }
        for (int i = 0; i < laneCount; i++) {
            lanes[i].applySpeed();
        }
        state = 2;
        elapsedTicks = 0;
        frameDelta = 0;
        lives--;
        board.startRound();
    }

    /**
     * In a bonus level the next stage is loaded without leaving play, and each lane's unused path
     * is paid out as points. Otherwise the gauge is filled, stats are saved and state 3 begins.
     */
    public final void completeLevel(boolean finished, boolean unused) {
        if (bonusLevel) {
            // loadStage does not touch the target, so a target shown before the advance is put
            // back afterwards.
            int keptTarget = targetIndex < 0 ? -1 : pendingTarget;
            stageIndex++;
            loadStage();
            if (keptTarget >= 0) {
                targetIndex = keptTarget;
            }
            title = new StringBuffer().append(Strings.worldNames[world]).append(" ").append(levelInWorld + 1).append(" ")
                    .toString();
            overlay.addLabel(title);
            overlay.layoutLabels(viewWidth, viewHeight, 16777215, 0, 0, 150);
            for (int i = 0; i < laneCount; i++) {
                lanes[i].releaseAll();
                lanes[i].setPathOffset(laneSeeds[i], tuning, i);
                // Pays 100 points per unused progress unit, so a lane at progress 40 adds 6000
                // silently.
                addScore((100 - lanes[i].getProgress()) * 100, true);
            }
            scoreBase = score;
            goalScore = score + 1250;
            return;
        }
        // In this branch runStats are folded in but not cleared, unlike loseLife.
        gaugeTarget = 100;
        gaugeDisplay = 100;
        endCombo();
        runStats[0] = playTime / 1000;
        addStats(savedStats, runStats);
        setAimActive(false);
        for (int i = 0; i < laneCount; i++) {
            lanes[i].activateBalls();
        }
        clearShots();
        if (!shooter.startRotation(false)) {
            shooter.stop();
        }
        state = 3;
        board.layoutLevel();
        elapsedTicks = 0;
        frameDelta = 0;
    }

    /**
     * Does nothing when the board has no colours. Otherwise it replaces any front or back item
     * whose colour no longer appears on the board, then fills the free slots with colours that do
     * appear.
     */
    private final void refillShooter() {
        if (distinctColors == 0) {
            return;
        }
        Camera current;
        if ((current = shooter.front) != null && !hasColor(current)) {
            shooter.setFrontIndex(pickColor());
        }
        Camera next;
        if ((next = shooter.back) != null && !hasColor(next)) {
            shooter.setBackIndex(pickColor());
        }
        while (shooter.hasFreeSlot()) {
            shooter.addItem(pickColor(), true, (byte) 4);
        }
    }

    /**
     * Advances one shot by a tick. In order, it tests the shot against the bonus target, then lets
     * a lane capture it, then runs each lane's hit test. A shot that leaves the view is released.
     */
    private final void updateShot(Camera shot) {
        if (shot == null) {
            return;
        }
        Camera.step(shot);
        if (targetIndex >= 0) {
            int dx = shot.posX - (levelData[5 + targetIndex * 5] << 10);
            int dy = shot.posY - (levelData[6 + targetIndex * 5] << 10);
            // A box test of 15.5 pixels comes first. Coordinates are then shifted right by 5 so
            // the squared distance fits an int, and 246016 is 496 squared, a 15.5-pixel radius.
            if (Math.abs(dx) < 15872 && Math.abs(dy) < 15872) {
                int sx = dx >> 5;
                int sy = dy >> 5;
                if (sx * sx + sy * sy < 246016) {
                    // the shot hit the bonus target
                    runStats[2]++;
                    // The bonus is one hundred points per 600 points of goal span, rounded down.
                    // For example, a span of 5000 gives 800, with a floor of 500, or 200 in a
                    // bonus level.
                    int bonus = (goalScore - scoreBase) / 600 * 100;
                    if (bonusLevel) {
                        if (bonus < 200) {
                            bonus = 200;
                        }
                    } else if (bonus < 500) {
                        bonus = 500;
                    }
                    overlay.addLabel(new StringBuffer().append(Strings.bonusLabel).append(bonus).toString());
                    overlay.layoutLabels(levelData[5 + targetIndex * 5] << 10, levelData[6 + targetIndex * 5] << 10,
                            16776960, 0, 0, 100);
                    addScore(bonus, true);
                    // Ten particles leave the target at 36-degree steps.
                    for (int i = 0; i < 10; i++) {
                        int angle;
                        int cos = FixedMath.cos(angle = i * 360 / 10);
                        int sin = FixedMath.sin(angle);
                        overlay.spawnParticle((levelData[5 + targetIndex * 5] << 10) + (cos << 4),
                                (levelData[6 + targetIndex * 5] << 10) + (sin << 4), cos << 1, sin << 1, 2, 0,
                                GameScreen2.randomInt(5) * pixelScale >> 10);
                    }
                    targetIndex = -1;
                    game.releaseEffect(shot);
                    return;
                }
            }
        }
        for (int i = 0; i < laneCount; i++) {
            if (lanes[i].attachProjectile(shot)) {
                return;
            }
        }
        for (int i = 0; i < laneCount; i++) {
            lanes[i].checkHit(shot);
        }
        // The shot counts as on screen while its position is non-negative and no more than 5.5
        // pixels past the view's far edges.
        if (shot.posX >= 0 && shot.posY >= 0 && shot.posX - 5632 <= viewWidth && shot.posY - 5632 <= viewHeight) {
            return;
        }
        // the shot left the screen
        endCombo();
        game.releaseEffect(shot);
    }

    private final void updateShots() {
        ListNode node = shots.first;
        while (node != null) {
            Camera shot = (Camera) node.value;
            // The next node is fetched first because updateShot may release the current shot.
            node = node.prev;
            updateShot(shot);
        }
    }

    /**
     * Checked only with no shot in flight and the shooter not in state 1. The level completes when
     * every lane is clear, including when there are no lanes, and a life is lost when any lane has
     * reached its end.
     */
    private final void checkLevelEnd() {
        if (shots.size <= 0 && shooter.state != 1) {
            int cleared;
            for (cleared = 0; cleared < laneCount && lanes[cleared].isClear(); cleared++) {}
            if (cleared == laneCount) {
                completeLevel(true, false);
                return;
            }
            int reached;
            for (reached = 0; reached < laneCount && !lanes[reached].hasReachedEnd(); reached++) {}
            if (reached != laneCount) {
                loseLife();
            }
            return;
        }
    }

    /**
     * Casts two rays parallel to the firing direction, 8 pixels to each side of the muzzle. The
     * same one-element distance array goes to every lane search, and the last ball found becomes
     * the hit. The four aimPoints outline the beam for drawPlaying.
     */
    private final void updateAim() {
        if (!aimActive) {
            return;
        }
        Bubble hit = null;
        int angle = shooter.angle - 90;
        int dirX = shooter.getTrig(true, angle);
        int dirY = shooter.getTrig(false, angle);
        int halfWidthX = dirX << 3;
        int halfWidthY = dirY << 3;
        // Half the frame width of the shooter image in fixed point, used to place the muzzle ahead
        // of the centre.
        int muzzle = game.frameWidths[1] >> 1 << 10;
        FixedMath.setVector(aimOrigin, shooter.centerX + (muzzle * dirY >> 10), shooter.centerY - (muzzle * dirX >> 10), 0);
        FixedMath.setVector(aimLeft, aimOrigin[0] - halfWidthX, aimOrigin[1] - halfWidthY, 0);
        FixedMath.setVector(aimRight, aimOrigin[0] + halfWidthX, aimOrigin[1] + halfWidthY, 0);
        FixedMath.setVector(aimDir, dirY, -dirX, 0);
        // Search limit of 1000 pixels in fixed point.
        aimDist[0] = 1024000;
        for (int i = 0; i < laneCount; i++) {
            Bubble ball;
            if ((ball = lanes[i].findNearest(aimLeft, aimDir, aimDist)) != null) {
                hit = ball;
            }
        }
        for (int i = 0; i < laneCount; i++) {
            Bubble ball;
            if ((ball = lanes[i].findNearest(aimRight, aimDir, aimDist)) != null) {
                hit = ball;
            }
        }
        // With no hit, the beam length is 100 << 20 divided by the direction length. For a unit
        // direction of 1024, that is 100 pixels.
        if (hit == null) {
            aimDist[0] = 104857600 / FixedMath.length(aimDir);
        }
        aimTarget[0] = aimOrigin[0] + (aimDir[0] * aimDist[0] >> 10);
        aimTarget[1] = aimOrigin[1] + (aimDir[1] * aimDist[0] >> 10);
        aimTarget[2] = 0;
        aimActive = true;
        // The muzzle corners are pulled in by a quarter width, and the far end spreads one
        // direction unit to each side, with the result in whole pixels.
        int quarterX = halfWidthX >> 1;
        int quarterY = halfWidthY >> 1;
        aimPoints[0][0] = aimLeft[0] + quarterX >> 10;
        aimPoints[0][1] = aimLeft[1] + quarterY >> 10;
        aimPoints[1][0] = aimRight[0] - quarterX >> 10;
        aimPoints[1][1] = aimRight[1] - quarterY >> 10;
        aimPoints[2][0] = aimTarget[0] + dirX >> 10;
        aimPoints[2][1] = aimTarget[1] + dirY >> 10;
        aimPoints[3][0] = aimTarget[0] - dirX >> 10;
        aimPoints[3][1] = aimTarget[1] - dirY >> 10;
    }

    /**
     * A shown target cycles three frames every 50 ticks and disappears after 1000 ticks. With no
     * target, a spawn is tried only below the goal score, once the spawn interval has passed, and
     * then at random with a chance of one in that interval.
     */
    private final void updateTarget() {
        if (targetIndex >= 0) {
            blinkAccum += frameDelta;
            if (blinkAccum >= 50) {
                blinkAccum -= 50;
                blinkFrame++;
                if (blinkFrame >= 3) {
                    blinkFrame = 0;
                }
            }
            if (elapsedTicks > nextTargetTime) {
                targetIndex = -1;
                return;
            }
        } else if (score < goalScore && levelData[4] > 0 && elapsedTicks - nextTargetTime > tuning[20]
                && GameScreen2.randomInt(tuning[20]) == 0) {
            // Up to twice the target count of random picks. A pick is rejected when any lane with
            // a non-zero threshold has progress below it.
            int attempts = levelData[4] << 1;
            for (int attempt = 0; attempt < attempts; attempt++) {
                pendingTarget = GameScreen2.randomInt(levelData[4]);
                targetIndex = pendingTarget;
                for (int lane = 0; lane < laneCount; lane++) {
                    int progress;
                    if (levelData[7 + targetIndex * 5 + lane] != 0
                            && (progress = lanes[lane].getProgress()) < levelData[7 + targetIndex * 5 + lane]) {
                        targetIndex = -1;
                        break;
                    }
                }
                if (targetIndex >= 0) {
                    // The target lives for 1000 ticks, that is ten seconds.
                    nextTargetTime = elapsedTicks + 1000;
                    blinkFrame = 0;
                    blinkAccum = 0;
                    for (int i = 0; i < 4; i++) {
                        int angle;
                        int cos = FixedMath.cos(angle = i * 360 / 10);
                        int sin = FixedMath.sin(angle);
                        overlay.spawnParticle((levelData[5 + targetIndex * 5] << 10) + (cos << 2),
                                (levelData[6 + targetIndex * 5] << 10) + (sin << 2), 0, 256, 2, 0,
                                GameScreen2.randomInt(5) * pixelScale >> 10);
                    }
                    return;
                }
            }
            return;
        }
    }

    /**
     * Runs one play update. A finished shot joins the flight list, then shots and lane chains step
     * once per tick. After that come the whole-frame lane updates, the target, the goal check, the
     * gauge and the end-of-level check.
     */
    private final void updatePlaying() {
        Camera fired;
        if ((fired = shooter.takeFinished()) != null) {
            Bubble.moveInTrack(fired, shots);
            refillShooter();
        }
        // Sub-stepping per tick keeps collision and chain movement the same whatever frameDelta
        // is.
        for (int step = 0; step < frameDelta; step++) {
            updateShots();
            for (int i = 0; i < laneCount; i++) {
                lanes[i].moveChain();
                lanes[i].applyPushback();
                lanes[i].updateProjectiles();
                lanes[i].pushFront();
            }
        }
        for (int i = 0; i < laneCount; i++) {
            lanes[i].update(frameDelta);
        }
        updateTarget();
        if (warmup) {
            int unsettled = 0;
            for (int i = 0; i < laneCount; i++) {
                if (!lanes[i].isSpeedSettled()) {
                    unsettled = 1;
                }
            }
            if (unsettled == 0 || elapsedTicks > 500) {
                warmup = false;
            }
        }
        // The goal triggers only after the gauge has visibly reached 100. A normal level pauses
        // the lanes, and freezes them unless auto-fire is set, while a bonus level advances at
        // once.
        if (!goalReached && gaugeDisplay == 100 && score >= goalScore) {
            flashTimer = 224;
            if (!bonusLevel) {
                goalReached = true;
                for (int i = 0; i < laneCount; i++) {
                    lanes[i].setPaused(true);
                    if (!autoFire) {
                        lanes[i].startFreeze();
                    }
                }
            } else {
                completeLevel(true, false);
            }
        }
        int goalSpan;
        // A span of zero or less leaves the gauge untouched. Otherwise a span of 5000 with 1250
        // points to go gives 100 - 25 = 75.
        if ((goalSpan = goalScore - scoreBase) > 0) {
            int remaining;
            if ((remaining = goalScore - score) < 0) {
                remaining = 0;
                // After the goal, the timer starts once the board is down to two colours.
                if (comboStartTick == 0) {
                    if (distinctColors == 2) {
                        comboStartTick = elapsedTicks;
                    }
                } else if (elapsedTicks - comboStartTick >= 3000) {
                    // After 3000 ticks past that point, these tuning values are overwritten for
                    // the rest of the stage.
                    tuning[22] = 500;
                    tuning[23] = 0;
                    tuning[24] = 0;
                    tuning[25] = 0;
                    tuning[11] = 1;
                }
            }
            gaugeTarget = 100 - 100 * remaining / goalSpan;
        }
        checkLevelEnd();
        // Refill waits 50 ticks after play starts.
        if (elapsedTicks > 50) {
            refillShooter();
        }
    }

    private final void updateLifeLost() {
        board.update(frameDelta);
    }

    private final void updateLevelComplete() {
        board.update(frameDelta);
    }

    private final void updateIntro() {
        board.update(frameDelta);
    }

    /**
     * Rolls the shown score toward the real score faster when the gap is large. For example, a
     * 1000-point gap moves by 22 per tick, and an overshoot is clamped. It also steps the gauge,
     * counts down the timers, and sets dirty bits for anything still changing.
     */
    private final void updateHud() {
        if (displayScore != score) {
            dirtyFlags |= 4;
            if (displayScore < score) {
                displayScore += frameDelta * (2 + (score - displayScore) / 50);
            }
            if (displayScore > score) {
                displayScore = score;
            }
        }
        if (gaugeDisplay != gaugeTarget) {
            dirtyFlags |= 1;
            if (gaugeDisplay > gaugeTarget) {
                gaugeDisplay = Math.max(gaugeDisplay - frameDelta, gaugeTarget);
            } else {
                gaugeDisplay = Math.min(gaugeDisplay + frameDelta, gaugeTarget);
            }
        }
        if (flashTimer > 0) {
            dirtyFlags |= 1;
            flashTimer -= frameDelta;
            if (flashTimer <= 0) {
                flashTimer = 0;
            }
        }
        if (pulseTimer > 0) {
            dirtyFlags |= 2;
            pulseTimer -= frameDelta;
            if (pulseTimer <= 0) {
                pulseTimer = 0;
            }
        }
        // When the aim timer runs out, aiming is switched off.
        if (pendingTimer > 0) {
            pendingTimer -= frameDelta;
            if (pendingTimer <= 0) {
                pendingTimer = 0;
                setAimActive(false);
            }
        }
    }

    /**
     * Ignored while pendingEvent is set. Input time builds up until at least 10 ms are present.
     */
    public final void update(int ms) {
        if (pendingEvent != 0) {
            return;
        }
        inputAccum += ms;
        // Short calls still count toward playTime during play.
        if (inputAccum < 10) {
            if (state == 1) {
                playTime += ms;
            }
            return;
        }
        // advance in 10 ms steps, at most 6 per call
        frameDelta = Math.min(inputAccum / 10, 6);
        // The remainder below 10 ms is dropped, so 35 ms yields 3 ticks and loses 5 ms.
        inputAccum = 0;
        elapsedTicks += frameDelta;
        shooter.tick(frameDelta);
        overlay.update(frameDelta);
        // The spinner advances only while the game's frame counter equals 2, and it wraps after
        // the ninth step.
        if (game.frameCounter == 2) {
            if (spinFrame >= spinFrames.length - 1) {
                spinFrame = 0;
            } else {
                spinFrame++;
            }
        }
        switch (state) {
            case 1:
                playTime += ms;
                updatePlaying();
                if (demoMode) {
                    updateDemo();
                }
                // Counts altFrame up to 6 over six updates, then clears the redraw flag.
                if (Bubble.redrawFlag) {
                    if (Bubble.altFrame < 6) {
                        Bubble.altFrame++;
                        break;
                    }
                    Bubble.redrawFlag = false;
                    Bubble.altFrame = 0;
                }
                break;
            case 2:
                updateLifeLost();
                break;
            case 3:
                updateLevelComplete();
                break;
            case 4:
                updateIntro();
                break;
            default:
                break;
        }
        if (aimActive) {
            updateAim();
        }
        updateHud();
    }

    /**
     * Fires via the shooter directly, without the lane-limit check that handleKeys applies to
     * player shots.
     */
    public void updateDemo() {
        int speed = (int) game.elapsedTime;
        if (demoCounter < 20) {
            // Each demo step turns by speed × 95 / 1000 degrees, and the counter grows by 0 to 2.
            // At 20 the demo fires and picks a new random direction.
            aimAngle += demoDirection * (speed * 97280) / 1000;
            demoCounter += GameScreen2.randomInt(3);
        } else {
            shooter.startRotation(true);
            demoShots++;
            demoCounter = 0;
            if (GameScreen2.randomInt(2) == 0) {
                demoDirection = 1;
            } else {
                demoDirection = -1;
            }
        }
        // After five demo shots the level is completed.
        if (demoShots >= 5) {
            demoShots = 0;
            completeLevel(true, false);
        }
    }

    /**
     * Draws a non-negative value with one strip frame per digit, each digit frame being selected
     * by the digit times the frame width. With alignRight, x is the right edge. For 407 there are
     * 3 digits, drawn as 407 / 100 = 4, then 7 / 10 = 0, then 7.
     */
    private final void drawNumber(Graphics graphics, int value, int[][] rect, int x, int y, boolean alignRight,
            byte font, int spacing) {
        int digits = 1;
        int rest = value;
        while (true) {
            if (rest <= 9) {
                if (alignRight) {
                    x -= (game.frameWidths[6 + font] + spacing) * digits;
                }
                int top = y;
                for (int pos = digits - 1; pos >= 0; pos--) {
                    int divisor = 1;
                    for (int k = 0; k < pos; k++) {
                        divisor *= 10;
                    }
                    int digit = value / divisor;
                    value %= divisor;
                    int digitX = x + (game.frameWidths[6 + font] + spacing) * (digits - pos - 1);
                    GameScreen2.drawClipped(graphics, game.evMenuImages[7 + font], rect, digitX, top,
                            game.frameWidths[6 + font], game.frameHeights[6 + font],
                            digit * game.frameWidths[6 + font], 0, 0);
                }
                return;
            }
            digits++;
            rest /= 10;
        }
    }

    /**
     * Draws the HUD base image, then the level number, lives, score and goal gauge into fixed
     * offsets of the strip, and clears the dirty bits at the end.
     */
    private final void drawHud(Graphics graphics) {
        Image image = game.evMenuImages[0];
        graphics.drawImage(image, hudRects[0][0], hudRects[0][1], 20);
        // Two-digit level numbers get an 8-pixel-wide box shifted 2 pixels left.
        if (levelIndex + 1 < 10) {
            digitRect[0][0] = hudRects[0][0] + 42;
            digitRect[0][1] = hudRects[0][1] + 15;
            digitRect[1][0] = 4;
            digitRect[1][1] = 5;
        } else {
            digitRect[0][0] = hudRects[0][0] + 42 - 2;
            digitRect[0][1] = hudRects[0][1] + 15;
            digitRect[1][0] = 8;
            digitRect[1][1] = 5;
        }
        drawNumber(graphics, levelIndex + 1, digitRect, digitRect[1][0], 0, true, (byte) 0, 1);
        if ((dirtyFlags & 0xff) == 0) {
            GameScreen2.drawClipped(graphics, image, hudRects, 34, 9, 20, 6, 34, 9, 0);
        }
        // One life is in play and is not shown, except in state 2, after the decrement.
        int livesShown = lives - 1;
        if (state == 2) {
            livesShown++;
        }
        // While the pulse timer runs, the lives digits blink off every other 16 ticks.
        if ((pulseTimer >> 4 & 1) == 0) {
            digitRect[0][0] = hudRects[0][0] + 25;
            digitRect[0][1] = hudRects[0][1] + 5;
            digitRect[1][0] = 16;
            digitRect[1][1] = 15;
            drawNumber(graphics, livesShown, digitRect, 0, 0, false, (byte) 2, 0);
        }
        if ((dirtyFlags & 0xff) == 0) {
            GameScreen2.drawClipped(graphics, image, hudRects, 124, 9, 46, 6, 124, 9, 0);
        }
        digitRect[0][0] = hudRects[0][0] + 97;
        digitRect[0][1] = hudRects[0][1] + 8;
        digitRect[1][0] = 63;
        digitRect[1][1] = 9;
        drawNumber(graphics, displayScore, digitRect, digitRect[1][0], 0, true, (byte) 1, 3);
        if ((dirtyFlags & 0xff) == 0) {
            GameScreen2.drawClipped(graphics, image, hudRects, 52, 8, 46, 6, 52, 8, 0);
        }
        // While flashing, the gauge reads empty every other 32 ticks.
        int gauge = gaugeDisplay;
        if ((flashTimer >> 5 & 1) != 0) {
            gauge = 0;
        }
        // The empty part is covered by redrawing the HUD image over the right end of the 28-pixel
        // bar. For example, a gauge of 75 covers 7 pixels.
        digitRect[1][0] = 28 * (100 - gauge) / 100;
        digitRect[1][1] = 7;
        digitRect[0][0] = hudRects[0][0] + 77 - digitRect[1][0];
        digitRect[0][1] = hudRects[0][1] + 13;
        graphics.drawImage(game.ctrl.menu.images[6], hudRects[0][0] + 77 - 28, hudRects[0][1] + 13, 20);
        if (digitRect[1][0] > 0) {
            graphics.setClip(digitRect[0][0], digitRect[0][1], digitRect[1][0], digitRect[1][1]);
            graphics.drawImage(game.evMenuImages[0], hudRects[0][0], hudRects[0][1], 20);
            graphics.setClip(0, 0, SplashScreen.screenWidth, SplashScreen.screenHeight);
        }
        dirtyFlags = 0;
    }

    public final void drawShots(Graphics graphics) {
        ListNode node = shots.first;
        while (node != null) {
            Camera shot = (Camera) node.value;
            node = node.prev;
            Camera.render(graphics, shot, viewport);
        }
    }

    /**
     * Clips to the width of the current frame and shifts the strip left by that frame's offset.
     * Target positions are in whole pixels plus the viewport corner, and the clip is left on the
     * play field.
     */
    private final void drawTarget(Graphics graphics) {
        if (targetIndex >= 0) {
            int width = targetFrameWidths[blinkFrame];
            int height = game.frameHeights[2];
            graphics.setClip(levelData[5 + targetIndex * 5] - (width >> 1) + viewport[0][0],
                    levelData[6 + targetIndex * 5] - (height >> 1) + viewport[0][1], width, height);
            graphics.drawImage(game.evMenuImages[4],
                    levelData[5 + targetIndex * 5] - (width >> 1) + viewport[0][0] - targetFrameOffsets[blinkFrame],
                    levelData[6 + targetIndex * 5] - (height >> 1) + viewport[0][1], 20);
            graphics.setClip(0, viewport[0][1], viewport[1][0], viewport[1][1]);
        }
    }

    /**
     * Draws the background, the green aim beam, the lanes, the target, the shooter and the shots,
     * in that order so later ones overlay earlier ones.
     */
    private final void drawPlaying(Graphics graphics) {
        drawBackground(graphics);
        if (aimActive) {
            int top = game.frameHeights[0];
            graphics.setColor(65280);
            int i;
            for (i = 0; i < 3; i++) {
                graphics.drawLine(aimPoints[i][0] + (SplashScreen.screenWidth - 176) / 2, aimPoints[i][1] + top,
                        aimPoints[i + 1][0] + (SplashScreen.screenWidth - 176) / 2, aimPoints[i + 1][1] + top);
            }
            // i is 3 after the loop, so this line closes the outline from point 0 to point 3.
            graphics.drawLine(aimPoints[0][0] + (SplashScreen.screenWidth - 176) / 2, aimPoints[0][1] + top,
                    aimPoints[i][0] + (SplashScreen.screenWidth - 176) / 2, aimPoints[i][1] + top);
        }
        // Lanes are drawn only while the splash screen's loaded flag is false.
        if (!SplashScreen.loaded) {
            for (int i = 0; i < laneCount; i++) {
                lanes[i].draw(graphics);
            }
        }
        drawTarget(graphics);
        shooter.paint(graphics, viewport, !aimActive);
        drawShots(graphics);
    }

    /**
     * Redraws the HUD patch under the spinner, then clips one 15-pixel frame from the spinner
     * strip.
     */
    public void drawSpinner(Graphics graphics) {
        if (game.frameCounter == 2) {
            GameScreen2.drawClipped(graphics, game.evMenuImages[0], hudRects, 8, 6, 15, 13, 8, 6, 0);
            int x = 9;
            int y = 6;
            int frameWidth = 15;
            graphics.setClip(x, y, frameWidth, 13);
            graphics.drawImage(game.evMenuImages[1], x - spinFrames[spinFrame] * frameWidth, y, 20);
            graphics.setClip(0, 0, SplashScreen.screenWidth, SplashScreen.screenHeight);
        }
    }

    /**
     * The HUD comes first and the overlay last, so labels and particles sit above both play and
     * board screens.
     */
    public final void draw(Graphics graphics) {
        drawHud(graphics);
        switch (state) {
            case 1:
                drawPlaying(graphics);
                drawSpinner(graphics);
                break;
            case 2:
            case 3:
            case 4:
                board.draw(graphics);
                break;
            default:
                break;
        }
        overlay.drawAll(graphics);
    }

    /**
     * The HUD is redrawn clipped to the area just below it, then the clip is reset to the full
     * screen.
     */
    public final void drawBackground(Graphics graphics) {
        game.drawStatusBox(graphics, viewport[0][0], viewport[0][1]);
        graphics.setClip(hudRects[0][0], hudRects[1][1], hudRects[1][0], hudRects[1][1]);
        drawHud(graphics);
        graphics.setClip(0, 0, SplashScreen.screenWidth, SplashScreen.screenHeight);
    }

    /**
     * During play, swap and fire keys act and return at once. In other states, keys go to the
     * board. Turning keys then adjust the aim in any state, and the shooter is rotated only when
     * the whole-degree value changes.
     */
    public final void handleKeys(int pressed, int held, int released, int ms) {
        if (state == 1) {
            // Key bit masks from the input layer, tested as they stand.
            if ((pressed & 0x41) != 0) {
                shooter.swap(true);
                return;
            }
            if ((pressed & 0x210) != 0) {
                // A shot is refused while any lane's chain has reached its limit.
                for (int i = 0; i < laneCount; i++) {
                    if (!lanes[i].isBelowLimit()) {
                        return;
                    }
                }
                shooter.startRotation(true);
                return;
            }
        } else {
            board.handleKeys(pressed, held, released, ms);
        }
        // Held turning runs at 95 degrees per 500 ms. For example, 50 ms turns 9.5 degrees, that
        // is 9728 in fixed point.
        if ((pressed & 0x104) != 0 || (held & 0x104) != 0) {
            aimAngle += ms * 97280 / 500;
        }
        if ((pressed & 0x408) != 0 || (held & 0x408) != 0) {
            aimAngle -= ms * 97280 / 500;
        }
        // A press turns the shooter half a circle.
        if ((pressed & 0x1002) != 0) {
            aimAngle += 184320;
        }
        // keep the angle within 0..360 degrees in fixed point
        while (aimAngle < 0) {
            aimAngle += 368640;
        }
        while (aimAngle >= 368640) {
            aimAngle -= 368640;
        }
        if (aimAngle >> 10 != shooter.angle) {
            shooter.setRotation(aimAngle >> 10);
        }
    }

    /**
     * Adds or removes one ball of its colour and keeps distinctColors equal to the number of
     * colours with a non-zero count.
     */
    public final void countBall(Bubble ball, boolean added) {
        int color = ball.frameIndex;
        if (added) {
            if (colorCounts[color] == 0) {
                distinctColors++;
            }
            colorCounts[color]++;
            return;
        }
        colorCounts[color]--;
        if (colorCounts[color] == 0) {
            distinctColors--;
        }
    }

    private final void clearColorCounts() {
        for (int i = 0; i < 6; i++) {
            colorCounts[i] = 0;
        }
        distinctColors = 0;
    }

    /**
     * True while at least one ball of this item's colour is on the board.
     */
    private final boolean hasColor(Bubble ball) {
        int color = ball.frameIndex;
        return colorCounts[color] != 0;
    }

    /**
     * Picks uniformly among colours present on the board by skipping a random number of present
     * colours. Only indices 0 to 4 are searched. With counts 0,3,0,2,1 and skip 1, colour 1 is
     * passed over and 3 is returned, and with no colours 0 is returned.
     */
    private final int pickColor() {
        int color = 0;
        if (distinctColors > 0) {
            int skip = GameScreen2.randomInt(distinctColors);
            for (; color < 5 && (colorCounts[color] == 0 || skip > 0); color++) {
                if (colorCounts[color] > 0) {
                    skip--;
                }
            }
        }
        return color;
    }

    /**
     * Converts the raw tuning in place. It fills a default quota, derives value 8, divides
     * distances by the pixel scale, trims several of them to 686/1024, and raises the quota.
     */
    private final void scaleTuning(int[] values, int[] data, int scale) {
        if (values[19] == 0) {
            // The default quota is rounded up to a multiple of 5. For example, goal 5000 with 2
            // lanes gives 175 * 2 = 350, then (354 / 5) * 5 = 350.
            values[19] = (35 * values[13] / 1000 * data[25] + 4) / 5 * 5;
        }
        if (values[9] != 0) {
            // Value 8 is value 1 in fixed point divided by value 9. It is skipped when 9 is zero,
            // and below it is halved with a floor of 1024.
            values[8] = (values[1] << 10) / values[9];
        }
        // These three are divided by 1.1 times the scale, and the rest by the scale alone.
        values[0] = (values[0] << 10) / (scale * 110 / 100);
        values[2] = (values[2] << 10) / (scale * 110 / 100);
        values[10] = (values[10] << 10) / (scale * 110 / 100);
        values[1] = (values[1] << 10) / scale;
        values[11] = (values[11] << 10) / scale;
        values[12] = (values[12] << 10) / scale;
        values[16] = (values[16] << 10) / scale;
        values[17] = (values[17] << 10) / scale;
        values[8] = Math.max(1024, values[8] >> 1);
        values[1] = values[1] * 686 >> 10;
        values[16] = values[16] * 686 >> 10;
        values[11] = values[11] * 686 >> 10;
        values[12] = values[12] * 686 >> 10;
        // Adds a quarter and then multiplies by 1.75. For example, 350 becomes 437 and then 764.
        values[19] += values[19] >> 2;
        values[19] = values[19] * 175 / 100;
    }
}
