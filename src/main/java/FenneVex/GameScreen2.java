/*
 * Runs the in-game part of the screen: it loads packed images, steps the level once per tick,
 * moves through numbered dialog states, and draws the current state. Callers use requestState to
 * record a change, and the next evStartRun applies it through evShowDeployScreen before any frame
 * work. handleKey moves the dialog states forward, and after a play-ending event finishGame hands
 * control back to the controller. Player progress is saved and restored as a fixed sequence of
 * ints in a record store. Level paths are sampled from control points into two cached slots, and
 * bubbles, effects and int records come from fixed-size pools with free lists.
 */
package FenneVex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class GameScreen2 {

    public long timestamp;
    /**
     * Cast to int before it is passed to the level's update and key handling, and reset to zero by
     * setMenu.
     */
    public long elapsedTime;
    public int frameCounter;
    private int savedLevel;
    private int savedCheckpoint;
    public int savedScore;
    private int savedLives;
    public boolean savedCompleted;
    /**
     * Set back to 3 whenever a completed level is saved. If it is zero or less, the saved data
     * drops the level state.
     */
    public int tries;
    /**
     * Level selection can move right only up to min(unlockedLevels, 11), the last of the twelve
     * level indices.
     */
    public int unlockedLevels;
    public GameLevel evGameLevel;
    /**
     * Stays true until the first entry into state 12 runs parseData, so images and pools are built
     * only once.
     */
    private boolean assetsPending;
    public int selectedLevel;
    public boolean practiceMode;
    public boolean bonusPractice;
    public int practiceLevel;
    public int practiceStage;
    public int gameMode;
    public int lastGameMode;
    public boolean levelLoading;
    public boolean clearScreenPending;
    public boolean redrawHudPending;
    public SplashScreen evSplash;
    /**
     * Resource counts per world, summed by stageResourceIndex to find where a world's stage
     * resources begin.
     */
    public static final int[] evStatusItems = {
        5, 5, 5, 6, 6, 6, 7, 7, 7, 7, 7, 7, 1
    };
    /**
     * Row 0 is the drawing origin and row 1 the width and height limits, in the layout drawClipped
     * expects.
     */
    public int[][] screenBounds;
    public GameScreen ctrl;
    /**
     * Held while evStartRun runs the level update and clears the input latches, so other code that
     * locks on it sees a whole frame or none.
     */
    public Object evLock;
    /**
     * Map index of the path loaded last, with -1 meaning none. loadPath returns early when the
     * same index is asked for again.
     */
    private int evMapLoadedIdx;
    public static Image evGameImageStatusBox;
    public static Image evGameGem;
    /**
     * Two path slots, each with room for 1000 sampled x,y pairs written by buildPath.
     */
    private int[][] evMapCacheBuf;
    /**
     * Raw control points read from a path resource, as x,y pairs: 80 pairs at most.
     */
    private int[] evMapDataBuf;
    private int evMapPtCount;
    public static boolean reloadLevelImages = true;
    /**
     * State that was current before the last accepted requestState. evShowDeployScreen compares it
     * with state to tell a fresh entry from a repeat.
     */
    private int previousState;
    public int state;
    /**
     * Set by requestState and cleared once evStartRun or handleKey has run the entry actions for
     * the new state.
     */
    private boolean evStateDirty;
    /**
     * Key press latch passed to the level each frame and cleared after it. savedTouchY holds held
     * keys, and savedTouchAction is a release latch cleared the same way.
     */
    public int savedTouchX;
    public int savedTouchY;
    public int savedTouchAction;
    public int finishReason;
    /**
     * Scratch points shared by every evalCurve call. They are static, so two path evaluations
     * running at once would overwrite each other's values.
     */
    private static int[] evMidpoint1 = new int[2];
    private static int[] evMidpoint2 = new int[2];
    private static int[] evMidpoint3 = new int[2];
    private static int[] evMidpoint4 = new int[2];
    private static int[] evMidpoint5 = new int[2];
    private static int[] evMidpoint6 = new int[2];
    private static int[] pt_ab = new int[2];
    private static int[] pt_cd = new int[2];
    private static int[] pt_ef = new int[2];
    private static int[] pt_ab2 = new int[2];
    private static int[] pt_cd2 = new int[2];
    private static int[] pt_end = new int[2];
    private static int[] pt_ef2 = new int[2];
    public static final int[] evBallColors = {
        11862016, 33792, 11375616, 9699501, 3763142, 4342338
    };
    public String evShowText;
    /**
     * Pool nodes indexed by a record's pool index, which is stored in the record's last slot. The
     * other three node arrays work the same way.
     */
    public IntListNode[] recordNodes8;
    public IntListNode[] recordNodes5;
    public IntListNode[] extraRecordNodes8;
    public String[] messages;
    public IntListNode[] recordNodes6;
    public char[] inputChars;
    public int[] frameWidths;
    public int[] frameHeights;
    /**
     * Pool objects created in createPools. Each one is either on its free list or in use.
     */
    private Bubble[] balls;
    private Camera[] effects;
    private int[][] records8;
    private int[][] records5;
    private int[][] extraRecords8;
    private int[][] records6;
    private ListNode evFreeBalls;
    private ListNode evFreeSprites;
    private IntListNode freeRecords8;
    private IntListNode freeRecords5;
    private IntListNode freeExtraRecords8;
    private IntListNode freeRecords6;
    /**
     * Incremented on every obtainBall and passed to Bubble.setTarget. createPools resets it to
     * zero.
     */
    private int evBallCounter;
    /**
     * Created on first use by randomInt and seeded with the current time.
     */
    private static Random random = null;
    private static int[] evLevelGemProb = {
        1408, 291, 760, 548, 357, 969, 6450, 214, 285, 450, 204
    };
    /**
     * Eleven images loaded from resource R1 by parseData. Their sizes set the frame sizes used for
     * drawing.
     */
    public Image[] evMenuImages = new Image[11];
    /**
     * Set while the loading state silences music, so the music setting is applied again when play
     * (state 2) is entered.
     */
    public boolean restoreMusicPending;

    static {
        int[] colors = new int[6];
        colors[0] = 16763080;
        colors[1] = 16777160;
        colors[2] = 13172680;
        colors[3] = 13158655;
        colors[4] = 16763135;
        colors[5] = 16777215;
    }

    /**
     * Allocates the node arrays, free-list heads and path buffers. The pooled objects themselves
     * are only created later, when parseData calls createPools.
     */
    GameScreen2(GameScreen controller) {
        assetsPending = true;
        levelLoading = false;
        clearScreenPending = false;
        redrawHudPending = false;
        evLock = new Object();
        evMapLoadedIdx = -1;
        evMapCacheBuf = new int[2][2000];
        evMapDataBuf = new int[160];
        evMapPtCount = 0;
        evShowText = null;
        recordNodes8 = new IntListNode[175];
        recordNodes5 = new IntListNode[100];
        extraRecordNodes8 = new IntListNode[50];
        messages = new String[50];
        recordNodes6 = new IntListNode[50];
        inputChars = new char[50];
        frameWidths = new int[9];
        frameHeights = new int[9];
        evFreeBalls = new ListNode();
        evFreeSprites = new ListNode();
        freeRecords8 = new IntListNode();
        freeRecords5 = new IntListNode();
        freeExtraRecords8 = new IntListNode();
        freeRecords6 = new IntListNode();
        ctrl = controller;
        getClass();
        screenBounds = new int[2][2];
        // The level is given this screen so it can reach the pools, paths and state requests.
        evGameLevel = new GameLevel(this);
    }

    // Each packed entry has four bytes XOR-scrambled with its length, a quarter of the way in.
    public final void loadImages(int mode, byte num) {
        // Reads num entries from /R<mode>.rpk. Each entry is an int length followed by that many
        // bytes.
        byte[][] rpk = new byte[num][];
        try {
            DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/R" + mode + ".rpk"));
            for (int i = 0; i < num; i++) {
                int len = dis.readInt();
                rpk[i] = new byte[len];
                dis.readFully(rpk[i]);
                // For len = 1000 the bytes at 250 to 253 are XORed with the four bytes of len,
                // most significant first.
                rpk[i][len >> 2] ^= len >>> 24;
                rpk[i][(len >> 2) + 1] ^= len >>> 16;
                rpk[i][(len >> 2) + 2] ^= len >>> 8;
                rpk[i][(len >> 2) + 3] ^= len;
                // Mode 0 fills the menu's image slots and any other mode fills evMenuImages. A
                // slot that already holds an image keeps it, so a second load only creates missing
                // images.
                if (mode == 0) {
                    if (ctrl.menu.images[i] == null)
                        ctrl.menu.images[i] = Image.createImage(rpk[i], 0, rpk[i].length);
                } else {
                    if (evMenuImages[i] == null)
                        evMenuImages[i] = Image.createImage(rpk[i], 0, rpk[i].length);
                }
            }
            dis.close();
            System.gc();
        } catch (Exception e) {
            // Any failure stops the loop. Images created before it stay loaded and the later slots
            // stay null.
            System.out.println("readActorimage: " + e);
        }
    }

    /**
     * Builds everything play needs on the first entry into state 12: images, frame sizes, pools,
     * level setup and bubble assets.
     */
    private final void parseData() {
        GameScreen gc = FenneVex_2.gameScreen;
        // The request repeats the pending state 12 and is ignored, but the forced repaint draws
        // the loading text before the slow loading begins.
        requestState(12);
        ctrl.repaint();
        ctrl.serviceRepaints();
        loadImages(1, (byte) evMenuImages.length);
        // Releases six resources of group 6 held by the game screen after the images are created.
        for (int i = 0; i < 6; i++) gc.releaseResource(6, 0 + i);
        frameWidths[0] = evMenuImages[0].getWidth();
        frameHeights[0] = evMenuImages[0].getHeight();
        // Frame width is the strip width divided by its frame count. A 256-pixel strip of 32
        // frames gives 256 >> 5 = 8.
        frameWidths[1] = evMenuImages[6].getWidth() >> 5;
        frameHeights[1] = evMenuImages[6].getHeight();
        frameHeights[2] = evMenuImages[4].getHeight();
        frameWidths[3] = evMenuImages[5].getWidth() >> 3;
        frameHeights[3] = evMenuImages[5].getHeight();
        frameWidths[4] = evMenuImages[10].getWidth() / 3;
        frameHeights[4] = evMenuImages[10].getHeight();
        frameWidths[5] = evMenuImages[2].getWidth() / 6;
        frameHeights[5] = evMenuImages[2].getHeight();
        frameWidths[6] = evMenuImages[7].getWidth() / 10;
        frameHeights[6] = evMenuImages[7].getHeight();
        frameWidths[7] = evMenuImages[8].getWidth() / 10;
        frameHeights[7] = evMenuImages[8].getHeight();
        frameWidths[8] = evMenuImages[9].getWidth() / 10;
        frameHeights[8] = evMenuImages[9].getHeight();
        // The pools must exist before the level is set up and bubble assets load.
        createPools();
        evGameLevel.init();
        Bubble.frameWidth = frameWidths[5];
        Bubble.frameHeight = frameHeights[5];
        // Bubble drawing offset is half a frame. A 24-pixel frame gives 12.
        Bubble.cameraX = Bubble.frameWidth >> 1;
        Bubble.cameraY = Bubble.frameHeight >> 1;
        Bubble.imageWidth = evMenuImages[3].getWidth() / 7;
        Bubble.imageHeight = evMenuImages[3].getHeight();
        Bubble.loadAssets(this);
    }

    public final void setScreen(SplashScreen splash) {
        evSplash = splash;
        // Origin at top-left and limit at full screen, laid out as drawClipped's bounds.
        screenBounds[0][0] = 0; screenBounds[0][1] = 0;
        screenBounds[1][0] = SplashScreen.screenWidth; screenBounds[1][1] = SplashScreen.screenHeight;
    }

    /**
     * Clears the frame counter, elapsed time and all input latches before a new session.
     */
    public final void setMenu() {
        frameCounter = 0;
        elapsedTime = 0L;
        savedTouchX = 0;
        savedTouchY = 0;
        savedTouchAction = 0;
    }

    /**
     * Runs one game step, then acts on the level's pendingEvent. Any exception thrown here ends
     * that frame's event handling without changing state.
     */
    private final void evLockScreen() {
        int time = (int) elapsedTime;
        try {
            evGameLevel.update(time);
            evGameLevel.handleKeys(savedTouchX, savedTouchY, savedTouchAction, (int) elapsedTime);
            int event;
            switch (event = evGameLevel.pendingEvent) {
                case 1:
                    {
                        int seconds = evGameLevel.runStats[0];
                        int parTime = evGameLevel.getQuota();
                        int bonusScore = evGameLevel.timeBonus(seconds, parTime);
                        evGameLevel.addScore(bonusScore, false);
                        // The time bonus is added before completion is recorded. If recording
                        // fails, the notice (7) is shown instead of the level-clear dialog (8).
                        // With practiceMode set nothing is recorded and 8 follows directly.
                        if (!practiceMode && !ctrl.saveGameProgress(true)) {
                            requestState(7);
                            break;
                        }
                        requestState(8);
                        break;
                    }
                case 2:
                    // Event 2 opens the stage-end dialog, state 10.
                    requestState(10);
                    break;
                case 3:
                case 4:
                    // Only event 3 unlocks a level. Both 3 and 4 save progress outside practice,
                    // and both then show the game-over dialog (9).
                    savedScore = evGameLevel.score;
                    if (event == 3 && !practiceMode) {
                        unlockedLevels++;
                        ctrl.saveGameProgress(false);
                    }
                    if (!practiceMode) {
                        evSaveProgress();
                    }
                    requestState(9);
                    System.out.println("1111111111111111111111111111");
                    break;
                // Event 5 saves outside practice and lets play go on without a state change.
                case 5:
                    if (!practiceMode) {
                        ctrl.saveGameProgress(false);
                    }
                    evGameLevel.resume();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    private final void evPostEvent(String message, boolean canClose, String title) {
        // Frames stop and pending keys are dropped before dialog 44 opens.
        evSplash.markLoaded();
        ctrl.openSubMenu(44, message, canClose, title);
    }

    /**
     * Called once per tick. It first applies any pending state change, then runs a frame only in
     * play state 2.
     */
    public final void evStartRun() {
        if (evStateDirty) {
            evShowDeployScreen();
            evStateDirty = false;
        }
        switch (state) {
            case 2:
                synchronized (evLock) {
                    evLockScreen();
                    // The press and release latches are cleared after each frame so a key is
                    // handled once, while the held keys (savedTouchY) are kept. The update runs
                    // under evLock, and the repaint happens outside it.
                    savedTouchX = 0;
                    savedTouchAction = 0;
                }
                ctrl.repaint();
                ctrl.serviceRepaints();
                break;
            case 12:
                // evShowDeployScreen has already loaded assets and entered the game for state 12,
                // so the next tick switches to play.
                requestState(2);
                return;
            default:
                break;
        }
    }

    /**
     * Reason 1 returns the controller to its state 1. Any other reason goes to state 29 when the
     * score qualifies for the high-score table, or to 30 otherwise. State 5 calls this with reason
     * 0.
     */
    private final void finishGame(int reason) {
        finishReason = reason;
        evSplash.reset();
        switch (finishReason) {
            case 1:
                ctrl.changeState(1);
                return;
            default:
                lastGameMode = gameMode;
                if (ctrl.qualifiesForHighScore(savedScore, lastGameMode)) {
                    ctrl.changeState(29);
                    return;
                }
                ctrl.changeState(30);
                return;
        }
    }

    /**
     * Moves the current dialog on by one step. The return is 24 when play resumes, and -1 when
     * another screen follows.
     */
    public final int handleKey(int key) {
        int result = -1;
        switch (state) {
            case 7:
                requestState(8);
                break;
            case 8:
                levelLoading = true;
            // State 8 falls through into 11: a level clear also resets and resumes, but first sets
            // levelLoading.
            case 11:
                evGameLevel.resume();
                requestState(2);
                result = 24;
                break;
            case 9:
                evGameLevel.resume();
                requestState(5);
                break;
            case 10:
                // With three levels per world, worlds 0 to 2 show a world message (state 11)
                // before play. levelIndex 7 gives 2 and shows it, while levelIndex 9 gives 3 and
                // resumes at once.
                if (evGameLevel.levelIndex / 3 < 3) {
                    requestState(11);
                    break;
                }
                evGameLevel.resume();
                requestState(2);
                result = 24;
                break;
            default:
                break;
        }
        // When play does not resume, the new state's entry actions run now instead of on the next
        // tick. This opens the next dialog, or for state 5 finishes the game.
        if (result == -1) {
            evStateDirty = false;
            evShowDeployScreen();
        }
        return result;
    }

    public final void requestState(int newState) {
        // A repeated request for the state already pending is ignored. This keeps previousState
        // holding the state from before the change, so justEntered in evShowDeployScreen stays
        // true. Any other request records the current state as previous and marks the change for
        // the next evStartRun.
        if (!evStateDirty || newState != state) {
            previousState = state;
            state = newState;
            evStateDirty = true;
        }
    }

    /**
     * Runs the entry actions for the current state. Each dialog opens only on its first showing,
     * because a repeat call finds state equal to previousState.
     */
    private final void evShowDeployScreen() {
        boolean justEntered = (state != previousState);
        switch (state) {
            case 2:
                // Restores the music setting that was silenced in state 12, and clears input so
                // keys pressed during a dialog do not carry into play.
                if (restoreMusicPending) {
                    ctrl.setMusicPlaying(ctrl.musicEnabled[0]);
                    restoreMusicPending = false;
                }
                savedTouchX = 0;
                savedTouchY = 0;
                savedTouchAction = 0;
                return;
            case 5:
                // State 5 leaves the game through finishGame with reason 0.
                finishGame(0);
                break;
            case 7:
                if (justEntered) {
                    evPostEvent(Strings.noticeText, false, Strings.noticeTitle);
                    return;
                }
                break;
            case 8:
                // In demo mode the level-clear dialog is skipped and acted on as if a key had been
                // pressed.
                if (!GameLevel.demoMode) {
                    if (justEntered) {
                        evPostEvent(buildLevelClearText(), false, Strings.levelClearTitle);
                        return;
                    }
                    break;
                }
                // In demo mode, handleKey on state 8 sets levelLoading and resumes play with
                // result 24, so evShowDeployScreen is not entered again.
                handleKey(-1);
                break;
            case 9:
                if (justEntered) {
                    evPostEvent(buildGameOverText(), false, Strings.levelOverTitle);
                    return;
                }
                break;
            case 10:
                if (justEntered) {
                    evPostEvent(evCreateStageScoreDialog(), false, Strings.stageEndTitle);
                    return;
                }
                break;
            case 11:
                if (justEntered) {
                    evPostEvent(Strings.worldMessages[evGameLevel.levelIndex / 3], false, Strings.worldMessageTitle);
                    return;
                }
                break;
            case 12:
                // Assets load only on the first entry. Every entry silences music and marks it to
                // be restored when play begins.
                if (assetsPending) {
                    parseData();
                    assetsPending = false;
                }
                ctrl.setMusicPlaying(false);
                restoreMusicPending = true;
                ctrl.enterGame();
                return;
            default:
                break;
        }
    }

    /**
     * Builds the level-select text. "<<" appears past the first level, and ">>" while
     * selectedLevel is below min(unlockedLevels, 11). With selectedLevel 0 and unlockedLevels 3
     * only ">>" shows.
     */
    public final String getLevelSelectText() {
        String arrowLeft = "" + (selectedLevel <= 0 ? "     " : "<<");
        String title = arrowLeft + Strings.levelLabel + " " + (selectedLevel + 1);
        String arrowRight = title + (selectedLevel >= Math.min(unlockedLevels, 11) ? "     " : ">>");
        // Each world name covers 12 / worldNames.length levels. With four names each covers three,
        // so level 7 falls in world 2.
        String world = arrowRight + "\n\n" + Strings.worldNames[selectedLevel / (12 / Strings.worldNames.length)];
        String text = world + "\n\n" + Strings.levelNames[selectedLevel] + "\n\n";
        if (selectedLevel > 0 || selectedLevel < Math.min(unlockedLevels, 11)) {
            text = text + "\n\u5de6\u53f3\u65b9\u5411\u952e\u9009\u62e9\u573a\u666f";
        }
        return text;
    }

    /**
     * Returns the slot's buffer itself, so a later loadPath into the same slot changes what the
     * caller holds.
     */
    public final int[] getPath(int slot) {
        return evMapCacheBuf[slot];
    }

    // Reads control points until the stream runs out, then samples the path into the given slot.
    public final void loadPath(int levelId, int slot) {
        int resourceIndex;
        // Map indices count from resource index 14.
        int mapIdx = (resourceIndex = pathResourceIndex(levelId)) - 14;
        int count = 0;
        if (evMapLoadedIdx == mapIdx) {
            return;
        }
        evMapLoadedIdx = mapIdx;
        DataInputStream stream = (DataInputStream) FenneVex_2.gameScreen.getResourceInput(5, resourceIndex);
        try {
            // The leading unsigned short is a count the level keeps as that slot's lane seed.
            // After it come int x,y pairs until the stream ends.
            evMapPtCount = stream.readUnsignedShort();
            while (true) {
                evMapDataBuf[count] = stream.readInt();
                evMapDataBuf[count + 1] = stream.readInt();
                count += 2;
            }
        } catch (Exception e) {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e2) {}
            buildPath(evMapCacheBuf[slot], evMapDataBuf, count);
            evGameLevel.laneSeeds[slot] = evMapPtCount;
        }
    }

    public final void paint(Graphics graphics) {
        // Anchor 17 below is HCENTER|TOP, which centres the loading text horizontally at
        // mid-screen.
        graphics.setClip(0, 0, SplashScreen.screenWidth, SplashScreen.screenHeight);
        if (state == 12) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, SplashScreen.screenWidth, SplashScreen.screenHeight);
            graphics.setColor(16777215);
            graphics.setFont(SplashScreen.font);
            graphics.drawString(Strings.loadingText, SplashScreen.screenWidth >> 1, SplashScreen.screenHeight >> 1, 17);
            return;
        }
        // After a level clear, a full black clear is needed when coming from a dialog screen or
        // when one was requested. The loading text is lifted half a font height to centre it, and
        // it is hidden in demo mode.
        if (levelLoading) {
            graphics.setColor(0);
            if (previousState == 11 || previousState == 10 || clearScreenPending) {
                graphics.fillRect(0, 0, SplashScreen.screenWidth, SplashScreen.screenHeight);
                clearScreenPending = false;
            }
            evGameLevel.draw(graphics);
            graphics.setClip(0, 0, SplashScreen.screenWidth, SplashScreen.screenHeight);
            SplashScreen.font.stringWidth(Strings.loadingText);
            int height = SplashScreen.font.getHeight();
            graphics.setColor(0);
            graphics.setFont(SplashScreen.font);
            graphics.fillRect(0, 0, SplashScreen.screenWidth, SplashScreen.screenHeight);
            graphics.setColor(16777215);
            if (!GameLevel.demoMode) {
                graphics.drawString(Strings.loadingText, SplashScreen.screenWidth >> 1,
                        (SplashScreen.screenHeight >> 1) - height / 2, 17);
            }
            return;
        }
        // Play (2) and the level-clear (8) and game-over (9) dialogs draw the level behind them.
        // Screens 10 and 11 are plain black, and other states draw nothing.
        if (state != 2 && state != 9 && state != 8) {
            if (state == 10 || state == 11) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, SplashScreen.screenWidth, SplashScreen.screenHeight);
            }
        } else {
            evGameLevel.draw(graphics);
            if (redrawHudPending) {
                // Every HUD part is marked dirty once after a display change, then the flag is
                // cleared.
                evGameLevel.dirtyFlags = 255;
                redrawHudPending = false;
                return;
            }
        }
    }

    public final void drawStatusBox(Graphics graphics, int x, int y) {
        // Both images share the top-left anchor (20), so the gem is drawn over the box's corner.
        graphics.drawImage(evGameImageStatusBox, x, y, 20);
        graphics.drawImage(evGameGem, x, y, 20);
    }

    public final void evSaveProgress() {
        // skipLevelState is true, so record 4 of "sdat" stores only unlockedLevels, tries and
        // marker 41. Nothing is written in demo mode.
        if (!GameLevel.demoMode) writeRecord("sdat", 4, evSavePlayerData(true, false));
    }

    public final byte[] evSavePlayerData(boolean skipLevelState, boolean levelCompleted) {
        // Layout: unlockedLevels, tries, then either 42 followed by score, 9 history ints, level,
        // checkpoint, lives and completed, or 41 with nothing after. fetchPlayerData reads in the
        // same order, so both must change together. In demo mode the result is empty.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        if (!GameLevel.demoMode) {
            try {
                savedLevel = evGameLevel.levelIndex;
                // Clearing the last stage of a level not yet counted unlocks one more. For
                // levelIndex 4 and unlockedLevels 4, 5 > 4 raises it to 5.
                if (levelCompleted && evGameLevel.isLastStage() && savedLevel + 1 > unlockedLevels) {
                    unlockedLevels++;
                }
                dos.writeInt(unlockedLevels);
                if (levelCompleted) tries = 3;
                dos.writeInt(tries);
                // A failed run with no tries or lives left saves the short form, so
                // fetchPlayerData later returns false for it.
                if (!levelCompleted && (tries <= 0 || evGameLevel.lives <= 0)) {
                    skipLevelState = true;
                }
                if (!skipLevelState) {
                    dos.writeInt(42);
                    savedCheckpoint = evGameLevel.stageIndex;
                    savedScore = evGameLevel.score;
                    savedLives = evGameLevel.lives;
                    savedCompleted = levelCompleted;
                    dos.writeInt(savedScore);
                    int[] arr = evGameLevel.savedStats;
                    for (int idx = 0; idx < 9; idx++) { dos.writeInt(arr[idx]); }
                    dos.writeInt(savedLevel);
                    dos.writeInt(savedCheckpoint);
                    dos.writeInt(savedLives);
                    dos.writeBoolean(savedCompleted);
                } else {
                    dos.writeInt(41);
                }
            } catch (IOException e) {
            } finally {
                closeQuietly(dos);
            }
        } else {
            closeQuietly(dos);
        }
        return baos.toByteArray();
    }

    /**
     * Close errors are ignored here and in the input overload, so the caller's result stands.
     */
    private void closeQuietly(OutputStream stream) {
        try {
            stream.close();
        } catch (Exception e) {
        }
    }

    private void closeQuietly(InputStream stream) {
        try {
            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Returns true only when the marker after the first two ints is 42. With fullRestore false the
     * level state after the marker is left unread, and only unlockedLevels and tries change. The
     * stream is closed in every case.
     */
    public final boolean fetchPlayerData(DataInputStream dis, boolean fullRestore) {
        boolean status = false;
        try {
            unlockedLevels = dis.readInt();
            tries = dis.readInt();
            if (dis.readInt() == 42) {
                if (fullRestore) {
                    savedScore = dis.readInt();
                    int[] arr = evGameLevel.savedStats;
                    for (int idx = 0; idx < 9; idx++) { arr[idx] = dis.readInt(); }
                    savedLevel = dis.readInt();
                    savedCheckpoint = dis.readInt();
                    savedLives = dis.readInt();
                    savedCompleted = dis.readBoolean();
                    evGameLevel.levelIndex = savedLevel;
                    evGameLevel.stageIndex = savedCheckpoint;
                    // The score is applied through addScore, so it is added to the level's current
                    // score.
                    evGameLevel.addScore(savedScore, false);
                    evGameLevel.lives = savedLives;
                    evGameLevel.setSavedStats(arr);
                }
                status = true;
            }
        } catch (IOException e) {
        } finally {
            closeQuietly(dis);
        }
        return status;
    }

    // Samples the control-point spline into points spaced about 1024 fixed-point units apart.
    private static final void buildPath(int[] out, int[] points, int count) {
        int[] previous = new int[2];
        int[] current = new int[2];
        int[] delta = new int[2];
        int segments = count / 2;
        int written = 0;
        if (points != null && segments >= 4) {
            // Positions are fixed point with 10 fraction bits. 3072 is point index 3 with fraction
            // 0, the first position evalCurve can use, because it reads the three points before
            // it. At least four points are needed.
            int position = 3072;
            evalCurve(previous, count, points, 3, 3072 - FixedMath.roundDown(3072));
            int next;
            for (; position < segments << 10; position = next) {
                int distance = 0;
                next = position;
                // Moves forward one whole control point (1024) at a time until the chord from the
                // last sampled point reaches 1024 units, or the end is hit.
                for (; distance < 1024 && next < segments << 10; distance = FixedMath.length(delta)) {
                    if ((next += 1024) > segments << 10) {
                        next = segments << 10;
                    }
                    evalCurve(current, count, points, next >> 10, next - FixedMath.roundDown(next));
                    FixedMath.subtract(delta, current, previous);
                }
                // Binary search between the last position and the overshoot for a point whose
                // chord is just over 1024, within 256. If the end comes before the chord reaches
                // 1024, no further point is added.
                if (distance >= 1024) {
                    int step = next - position >> 1;
                    int probe = position + step;
                    while (step > 0) {
                        step >>= 1;
                        evalCurve(current, count, points, probe >> 10, probe - FixedMath.roundDown(probe));
                        FixedMath.subtract(delta, current, previous);
                        int length;
                        if ((length = FixedMath.length(delta)) > 1024 && length - 1024 < 256
                                || length > 1024 && length - 1024 < 256) {
                            break;
                        }
                        if (length > 1024) {
                            probe -= step;
                            continue;
                        }
                        probe += step;
                    }
                    evalCurve(current, count, points, probe >> 10, probe - FixedMath.roundDown(probe));
                    // out holds x,y pairs, and written counts the sampled points.
                    out[written << 1] = current[0];
                    out[(written << 1) + 1] = current[1];
                    written++;
                    previous[0] = current[0];
                    previous[1] = current[1];
                    // The next search starts from the point just found.
                    next = probe;
                }
            }
            return;
        }
    }

    // Evaluates the curve segment ending at control point `segment` at fraction t (of 1024).
    private static final void evalCurve(int[] out, int count, int[] points, int segment, int t) {
        int base;
        // base is twice the segment index, so it needs segment ≥ 3. A segment past the data's end
        // leaves out unchanged.
        if ((base = segment * 2) >= count + 2) {
            return;
        }
        // Builds six points from three consecutive edges: 682/1024 (about two thirds) and 341/1024
        // (about one third) along each edge, plus the two shared control points. These are then
        // blended by t.
        lerp(evMidpoint1, points[base - 6], points[base - 5], points[base - 4], points[base - 3], 682);
        evMidpoint2[0] = points[base - 4];
        evMidpoint2[1] = points[base - 3];
        lerp(evMidpoint3, points[base - 4], points[base - 3], points[base - 2], points[base - 1], 341);
        lerp(evMidpoint4, points[base - 4], points[base - 3], points[base - 2], points[base - 1], 682);
        evMidpoint5[0] = points[base - 2];
        evMidpoint5[1] = points[base - 1];
        // At the curve's end, segment is the point count and t is 0, which leaves the point past
        // the last out of the result, so the last point stands in for it.
        int last = Math.min(base, count - 2);
        lerp(evMidpoint6, points[base - 2], points[base - 1], points[last], points[last + 1], 341);
        lerp(pt_ab, evMidpoint1[0], evMidpoint1[1], evMidpoint2[0], evMidpoint2[1], t);
        lerp(pt_cd, evMidpoint3[0], evMidpoint3[1], evMidpoint4[0], evMidpoint4[1], t);
        lerp(pt_ef, evMidpoint5[0], evMidpoint5[1], evMidpoint6[0], evMidpoint6[1], t);
        // 512 is half of 1024, the midpoint between the two blended points.
        lerp(pt_end, pt_ab[0], pt_ab[1], pt_cd[0], pt_cd[1], 512);
        lerp(pt_ef2, pt_cd[0], pt_cd[1], pt_ef[0], pt_ef[1], 512);
        lerp(pt_ab2, pt_end[0], pt_end[1], pt_cd[0], pt_cd[1], t);
        lerp(pt_cd2, pt_cd[0], pt_cd[1], pt_ef2[0], pt_ef2[1], t);
        lerp(out, pt_ab2[0], pt_ab2[1], pt_cd2[0], pt_cd2[1], t);
    }

    private static final void lerp(int[] out, int x1, int y1, int x2, int y2, int t) {
        // t is a fraction of 1024. For x1 = 0, x2 = 100 and t = 512 this gives 50. The product
        // t·(x2 − x1) must fit in an int, so with t ≤ 1024 the difference must stay below 2^21.
        out[0] = x1 + (t * (x2 - x1) >> 10);
        out[1] = y1 + (t * (y2 - y1) >> 10);
    }

    /**
     * Trims the source rectangle to the bounds and to the image, then draws the whole image
     * through a clip window shifted so only that rectangle shows. The caller's clip is restored
     * even when image is null.
     */
    public static final void drawClipped(Graphics graphics, Image image, int[][] bounds, int x, int y, int width,
            int height, int srcX, int srcY, int anchor) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        if (image != null) {
            // Left and top edges clip at 0 and move the source start. For x = −5, width 20 and
            // srcX 0 the result is x 0, width 15 and srcX 5.
            if (x < 0) {
                width += x;
                srcX -= x;
                x = 0;
            }
            if (y < 0) {
                height += y;
                srcY -= y;
                y = 0;
            }
            if (x + width > bounds[1][0]) {
                width = bounds[1][0] - x;
            }
            if (y + height > bounds[1][1]) {
                height = bounds[1][1] - y;
            }
            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();
            if (srcX + width > imageWidth) {
                width = imageWidth - srcX;
            }
            if (srcY + height > imageHeight) {
                height = imageHeight - srcY;
            }
            if (width > 0 && height > 0) {
                graphics.setClip(bounds[0][0] + x, bounds[0][1] + y, width, height);
                graphics.drawImage(image, bounds[0][0] + x - srcX, bounds[0][1] + y - srcY, 20);
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Maps a level id to a resource index. 23 gives 13 + 3 + 2 = 18, 61 gives 14 + 6 + 1 = 21, and
     * 100 gives 13 + 10 + 2 = 25.
     */
    private static final int pathResourceIndex(int levelId) {
        int base = 13 + levelId % 10;
        int group = levelId / 10;
        int index = base + group;
        if (group > 5) {
            index++;
        }
        if (group > 9) {
            index++;
        }
        return index;
    }

    public static final int levelResourceIndex(int index) {
        return 27 + index;
    }

    public static final int worldResourceIndex(int index) {
        return 40 + index;
    }

    public static final int stageResourceIndex(int world, int stage) {
        // Adds the counts of all earlier worlds. World 3 stage 2 gives 54 + 5 + 5 + 2 − 1 = 65.
        // World and stage count from 1.
        int index = 54;
        for (int i = 0; i < world - 1; i++) {
            index += evStatusItems[i];
        }
        return index + stage - 1;
    }

    public static final int effectResourceIndex(int index) {
        // The index counts from 1, so index 1 maps to 130. extraResourceIndex works the same way
        // from 160.
        return 130 + index - 1;
    }

    public static final int extraResourceIndex(int index) {
        return 160 + index - 1;
    }

    private final String evCreateStageScoreDialog() {
        String text = "";
        String str;
        // World 4 (levelIndex 12 to 14) gets the final text, and every other world gets the
        // stage-end and continue lines.
        switch (evGameLevel.levelIndex / 3) {
            case 4:
                str = text + Strings.stageEndTitle + "\n" + Strings.finalText;
                break;
            default:
                {
                    String line = text + Strings.stageEndText + "\n";
                    str = line + Strings.continueText + "\n";
                    break;
                }
        }
        return str;
    }

    private final String buildLevelClearText() {
        String text = "";
        int[] stats;
        int seconds = (stats = evGameLevel.runStats)[0];
        int parTime = evGameLevel.getQuota();
        int bonusScore = evGameLevel.timeBonus(seconds, parTime);
        // The time bonus was already added when the level ended, so it is subtracted here to show
        // the score earned in play. The time prints as m:ss, so 125 seconds reads 2:05.
        String scoreLine = text + Strings.scoreLabel + (evGameLevel.getLevelScore() - bonusScore) + "\n";
        String statTwoLine = scoreLine + Strings.statTwoLabel + stats[2] + "\n";
        String statSevenLine = statTwoLine + Strings.statSevenLabel + stats[7] + "\n";
        return statSevenLine + Strings.timeLabel + seconds / 60 + ":" + (seconds % 60 >= 10 ? "" : "0")
                + seconds % 60 + "\n\n";
    }

    private final String buildGameOverText() {
        String text = "";
        int[] history;
        // The game-over text uses the run totals in savedStats, whose slot 0 is the total time in
        // seconds.
        int seconds = (history = evGameLevel.savedStats)[0];
        String scoreLine = text + Strings.scoreLabel + evGameLevel.score + "\n";
        String statTwoLine = scoreLine + Strings.statTwoLabel + history[2] + "\n";
        String statSevenLine = statTwoLine + Strings.statSevenLabel + history[7] + "\n";
        return statSevenLine + Strings.totalTimeLabel + seconds / 60 + ":" + (seconds % 60 >= 10 ? "" : "0")
                + seconds % 60 + "\n\n";
    }

    /**
     * Creates every pooled object, stamps each record with its index, and fills all free lists
     * through resetPools.
     */
    private final void createPools() {
        balls = new Bubble[150];
        effects = new Camera[10];
        records8 = new int[175][8];
        records5 = new int[100][5];
        extraRecords8 = new int[50][8];
        records6 = new int[50][6];
        for (int i = 0; i < 150; i++) {
            balls[i] = new Bubble();
        }
        for (int i = 0; i < 10; i++) {
            effects[i] = new Camera();
        }
        for (int i = 0; i < 175; i++) {
            recordNodes8[i] = new IntListNode();
        }
        for (int i = 0; i < 100; i++) {
            recordNodes5[i] = new IntListNode();
        }
        for (int i = 0; i < 50; i++) {
            extraRecordNodes8[i] = new IntListNode();
        }
        for (int i = 0; i < 50; i++) {
            recordNodes6[i] = new IntListNode();
        }
        resetPools();
        evBallCounter = 0;
    }

    public final Bubble obtainBall() {
        Bubble ball = null;
        ListNode node;
        if ((node = ListNode.pollFirst(evFreeBalls)) != null) {
            ball = node.value;
        }
        // The counter increases even when the pool is empty and ball is null.
        Bubble.setTarget(ball, ++evBallCounter);
        return ball;
    }

    /**
     * A null ball is ignored. A ball is reset and then appended to the free list, so it can be
     * obtained again.
     */
    public final void releaseBall(Bubble ball) {
        if (ball != null) {
            Bubble.advanceTrack(ball);
            Bubble.reset(ball);
            Bubble.moveInTrack(ball, evFreeBalls);
        }
    }

    public final Camera obtainEffect() {
        Camera effect = null;
        ListNode node;
        // Returns null when all ten effects are in use.
        if ((node = ListNode.pollFirst(evFreeSprites)) != null) {
            effect = (Camera) node.value;
        }
        return effect;
    }

    public final void releaseEffect(Camera effect) {
        if (effect != null) {
            Bubble.advanceTrack(effect);
            Camera.reset(effect);
            Bubble.moveInTrack(effect, evFreeSprites);
        }
    }

    /**
     * Returns null when all 175 records are in use.
     */
    public final int[] obtainRecord8() {
        int[] record = null;
        IntListNode node;
        if ((node = IntListNode.pollFirst(freeRecords8)) != null) {
            record = (int[]) node.data;
        }
        return record;
    }

    // Slot 7 holds the record's pool index and is kept when the record is cleared.
    public final void releaseRecord8(int[] record) {
        if (record != null) {
            IntListNode.unlink(recordNodes8[record[7]]);
            for (int i = 0; i < 8; i++) {
                if (i != 7) {
                    record[i] = 0;
                }
            }
            IntListNode.addLast(freeRecords8, recordNodes8[record[7]], record);
        }
    }

    public final int[] obtainRecord5() {
        int[] record = null;
        IntListNode node;
        if ((node = IntListNode.pollFirst(freeRecords5)) != null) {
            record = (int[]) node.data;
        }
        return record;
    }

    public final void releaseRecord5(int[] record) {
        if (record != null) {
            // Slot 4 holds the pool index here. releaseExtraRecord8 uses slot 7 and releaseRecord6
            // uses slot 5.
            IntListNode.unlink(recordNodes5[record[4]]);
            for (int i = 0; i < 5; i++) {
                if (i != 4) {
                    record[i] = 0;
                }
            }
            IntListNode.addLast(freeRecords5, recordNodes5[record[4]], record);
        }
    }

    public final int[] obtainExtraRecord8() {
        int[] record = null;
        IntListNode node;
        if ((node = IntListNode.pollFirst(freeExtraRecords8)) != null) {
            record = (int[]) node.data;
        }
        return record;
    }

    public final void releaseExtraRecord8(int[] record) {
        if (record != null) {
            IntListNode.unlink(extraRecordNodes8[record[7]]);
            for (int i = 0; i < 8; i++) {
                if (i != 7) {
                    record[i] = 0;
                }
            }
            IntListNode.addLast(freeExtraRecords8, extraRecordNodes8[record[7]], record);
        }
    }

    public final int[] obtainRecord6() {
        int[] record = null;
        IntListNode node;
        if ((node = IntListNode.pollFirst(freeRecords6)) != null) {
            record = (int[]) node.data;
        }
        return record;
    }

    public final void releaseRecord6(int[] record) {
        if (record != null) {
            IntListNode.unlink(recordNodes6[record[5]]);
            for (int i = 0; i < 6; i++) {
                if (i != 5) {
                    record[i] = 0;
                }
            }
            IntListNode.addLast(freeRecords6, recordNodes6[record[5]], record);
        }
    }

    /**
     * Zeroes every record except its last slot, which gets the record's index, then rebuilds every
     * free list in index order so the first obtain returns index 0.
     */
    private final void resetPools() {
        for (int i = 0; i < 150; i++) {
            Bubble.reset(balls[i]);
        }
        for (int i = 0; i < 10; i++) {
            Camera.reset(effects[i]);
        }
        for (int i = 0; i < 175; i++) {
            for (int j = 0; j < 8; j++) {
                if (j != 7) {
                    records8[i][j] = 0;
                } else {
                    records8[i][j] = i;
                }
            }
        }
        for (int i = 0; i < 100; i++) {
            for (int j = 0; j < 5; j++) {
                if (j != 4) {
                    records5[i][j] = 0;
                } else {
                    records5[i][j] = i;
                }
            }
        }
        for (int i = 0; i < 50; i++) {
            for (int j = 0; j < 8; j++) {
                if (j != 7) {
                    extraRecords8[i][j] = 0;
                } else {
                    extraRecords8[i][j] = i;
                }
            }
        }
        for (int i = 0; i < 50; i++) {
            for (int j = 0; j < 6; j++) {
                if (j != 5) {
                    records6[i][j] = 0;
                } else {
                    records6[i][j] = i;
                }
            }
        }
        ListNode.reset(evFreeBalls);
        ListNode.reset(evFreeSprites);
        IntListNode.reset(freeRecords8);
        IntListNode.reset(freeRecords5);
        IntListNode.reset(freeExtraRecords8);
        IntListNode.reset(freeRecords6);
        for (int i = 0; i < 150; i++) {
            Bubble.moveInTrack(balls[i], evFreeBalls);
        }
        for (int i = 0; i < 10; i++) {
            Bubble.moveInTrack(effects[i], evFreeSprites);
        }
        for (int i = 0; i < 175; i++) {
            IntListNode.addLast(freeRecords8, recordNodes8[i], records8[i]);
        }
        for (int i = 0; i < 100; i++) {
            IntListNode.addLast(freeRecords5, recordNodes5[i], records5[i]);
        }
        for (int i = 0; i < 50; i++) {
            IntListNode.addLast(freeExtraRecords8, extraRecordNodes8[i], extraRecords8[i]);
        }
        for (int i = 0; i < 50; i++) {
            IntListNode.addLast(freeRecords6, recordNodes6[i], records6[i]);
        }
    }

    public static final int randomInt(int bound) {
        // bound must be positive, or the remainder throws ArithmeticException.
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }
        return Math.abs(random.nextInt()) % bound;
    }

    public static final boolean writeRecord(String name, int recordId, byte[] data) {
        boolean ok = true;
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            byte[] filler = {0};
            // Record ids start at 1, and setRecord needs the id to exist. An empty store asked for
            // id 4 first gets four one-byte filler records, then record 4 is replaced.
            while (store.getNumRecords() < recordId) {
                store.addRecord(filler, 0, filler.length);
            }
            store.setRecord(recordId, data, 0, data.length);
            store.closeRecordStore();
            return ok;
        } catch (Exception e) {
            ok = false;
        }
        return ok;
    }

    /**
     * Returns a copy of the record's bytes, or null when the record or store cannot be read. The
     * store is closed in the finally block.
     */
    public static final byte[] readRecord(String name, int recordId) {
        byte[] data = null;
        RecordStore store = null;
        try {
            data = new byte[(store = RecordStore.openRecordStore(name, true)).getRecordSize(recordId)];
            System.arraycopy(store.getRecord(recordId), 0, data, 0, data.length);
        } catch (InvalidRecordIDException e) {
        } catch (Exception e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {}
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {}
        return data;
    }

    public static final void deleteStore(String name) {
        try {
            // Errors, such as a missing store, are ignored.
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    public static final DataInputStream openRecordStream(String name, int recordId) {
        DataInputStream stream = null;
        byte[] data;
        // Returns null when the record cannot be read, so callers must check before reading.
        if ((data = readRecord(name, recordId)) != null) {
            stream = new DataInputStream(new ByteArrayInputStream(data));
        }
        return stream;
    }

    public static final int getSizeAvailable(String name) {
        int size = -1;
        try {
            RecordStore store;
            // Opens without creating, so a missing store gives −1.
            size = (store = RecordStore.openRecordStore(name, false)).getSizeAvailable();
            store.closeRecordStore();
        } catch (Exception e) {}
        return size;
    }
}
