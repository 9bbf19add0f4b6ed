/*
 * Covers each job of the game with a test that installs the MIDlet afresh and plays it through its
 * keys. Most tests move between screen states with GameDriver and assert on the game's fields and
 * menu text. Saved data is checked or planted directly in the "sdat" record store: record 4 holds
 * progress and record 2 the high-score tables. Planted records take effect only after restart(),
 * because the game reads them at start. The tests share one JVM and emulator, and each relies on
 * install() to clear the stores left by earlier ones.
 */
package FenneVex;

import static FenneVex.GameDriver.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.IdentityHashMap;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each job of the game, played through its keys in MicroEmulator. */
public class GameJobsTest {

    /**
     * Opens the store without creating it, so callers first wait for the main menu, by which time
     * the game has made it. Record ids start at 1, as in MIDP.
     */
    private static byte[] record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("sdat", false);
        byte[] data = store.getRecord(id);
        store.closeRecordStore();
        return data;
    }

    /**
     * setRecord replaces the whole record with the given bytes, whatever its old length.
     */
    private static void writeRecord(int id, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore("sdat", false);
        store.setRecord(id, data, 0, data.length);
        store.closeRecordStore();
    }

    /**
     * True for a ball of another colour with no neighbour of that colour, so a shot of that colour
     * placed there has no like ball beside it. False for null.
     */
    private static boolean lonely(ListNode node, int colour) {
        return node != null && node.value.frameIndex != colour && (node.next == null || node.next.value.frameIndex != colour)
                && (node.prev == null || node.prev.value.frameIndex != colour);
    }

    @Test
    public void startShowsTheSplashThenLoadsThenOpensTheAnimatedMainMenu() throws Exception {
        GameScreen screen = install();
        // State -4 is the splash, already showing when start returns; gameState moves from 0 to 1
        // once loading is done.
        assertEquals(-4, screen.state);
        assertEquals(0, GameScreen.gameState);
        mainMenu();
        assertEquals(1, GameScreen.gameState);
        for (int i = 0; i < screen.menu.images.length; i++) {
            assertNotNull("menu picture " + i, screen.menu.images[i]);
        }
        // Every data item is flagged loaded (0x08) by the loading step.
        for (int i = 0; i < 184; i++) {
            assertEquals("item " + i, 0x4C, Strings.resourceFlags[i]);
        }
    }

    @Test
    public void mainMenuOpensItsScreensAndQuitEndsTheMidlet() throws Exception {
        install();
        mainMenu();
        toState(SOFT_LEFT, 1);
        // Index 6 of the game menu is quit, which goes back to the main menu (99).
        choose(6, 99);
        // After each sub-screen the taps count from the first entry: one DOWN reaches sound (4),
        // and two DOWNs reach help (6).
        tap(DOWN);
        toState(SOFT_LEFT, 4);
        toState(SOFT_RIGHT, 99);
        tap(DOWN);
        tap(DOWN);
        toState(SOFT_LEFT, 6);
        choose(2, 99);
        // UP from the first entry wraps to the last, so two UPs reach info (9), and one UP
        // afterwards rests on quit, highlight 4.
        tap(UP);
        tap(UP);
        toState(SOFT_LEFT, 9);
        toState(SOFT_RIGHT, 99);
        tap(UP);
        assertEquals(4, screen().menu.highlightIndex);
        // The MIDlet counts as ended only when its frame loop has returned and the emulator no
        // longer holds it.
        press(SOFT_LEFT, "the end of the MIDlet", () -> !frameLoopRunning() && !(MIDletBridge.getCurrentMIDlet() instanceof FenneVex_2));
        assertEquals(-1, GameScreen.gameState);
    }

    @Test
    public void theDemoPlaysOnAnIdleMainMenuUntilTheLeftSoftKey() throws Exception {
        install();
        mainMenu();
        // An idle main menu starts the demo by itself; the demo counts as started once its first
        // chain is moving.
        waitFor("the demo's chain", () -> screen().state == 24 && GameLevel.demoMode && engine().state == 2
                && level().lanes[0].getProgress() > 0, 20000);
        toState(SOFT_LEFT, 99);
        assertFalse(GameLevel.demoMode);
    }

    @Test
    public void gameMenuEntriesOpenTheirScreens() throws Exception {
        install();
        mainMenu();
        toState(SOFT_LEFT, 1);
        // Level select (14), practice and bonus practice (both 15), high scores (30), sound (4)
        // and info (9). SOFT_RIGHT from sound and info goes to the main menu, so SOFT_LEFT opens
        // the game menu again.
        choose(0, 14);
        toState(SOFT_RIGHT, 1);
        choose(1, 15);
        toState(SOFT_RIGHT, 1);
        choose(2, 15);
        toState(SOFT_RIGHT, 1);
        choose(3, 30);
        toState(SOFT_RIGHT, 1);
        choose(4, 4);
        toState(SOFT_RIGHT, 99);
        toState(SOFT_LEFT, 1);
        choose(5, 9);
        toState(SOFT_RIGHT, 99);
        toState(SOFT_LEFT, 1);
        choose(6, 99);
    }

    @Test
    public void levelSelectStaysWithinTheUnlockedLevelsAndTheFirstGameShowsTheDemo() throws Exception {
        install();
        mainMenu();
        // Saved progress with levels 1 to 3 open and no game to continue.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(2);
        out.writeInt(3);
        out.writeInt(41);
        writeRecord(4, bytes.toByteArray());
        restart();
        mainMenu();
        toState(SOFT_LEFT, 1);
        choose(0, 14);
        // The select opens on the last unlocked level, and RIGHT cannot pass it; three LEFTs stop
        // at 0.
        assertEquals(2, engine().selectedLevel);
        tap(RIGHT);
        assertEquals(2, engine().selectedLevel);
        tap(LEFT);
        tap(LEFT);
        tap(LEFT);
        assertEquals(0, engine().selectedLevel);
        tap(RIGHT);
        tap(RIGHT);
        // The label numbers levels from 1, so selectedLevel 2 shows levelLabel followed by 3.
        assertTrue(shown().indexOf(Strings.levelLabel + " 3") >= 0);
        toState(SOFT_LEFT, 24);
        // This is the install's first game, so the demo comes first.
        skipDemo();
        assertEquals(2, level().levelIndex);
        assertEquals(0, level().stageIndex);
    }

    @Test
    public void playTurnsSwapsAndFiresAndThreeOfAColourScore() throws Exception {
        install();
        startLevel(0);
        Carousel shooter = level().shooter;
        int angle = shooter.angle;
        tap(LEFT);
        // A LEFT tap turns the aim up by 1 to 29 degrees, counted mod 360.
        waitFor("a turn to the left", () -> (shooter.angle - angle + 360) % 360 > 0
                && (shooter.angle - angle + 360) % 360 < 30, 2000);
        // The shooter loads from the chain's colours; shots that meet no ball reload it until it holds two.
        for (int shots = 0; ; shots++) {
            waitFor("the shooter to load", () -> shooter.state == 0 && shooter.front != null && shooter.back != null, 5000);
            if (shooter.front.frameIndex != shooter.back.frameIndex) {
                break;
            }
            assertTrue("two colours to swap", shots < 40);
            turnTo(emptyAngle());
            tap(FIRE);
            sleep(300);
        }
        Camera back = shooter.back;
        tap(UP);
        // Compared by identity: the object that was the back ball is now in front.
        waitFor("the swap", () -> shooter.front == back, 2000);
        // A shot at a ball of another colour, with no like neighbour, joins the chain beside it.
        int colour = shooter.front.frameIndex;
        int[] met = null;
        for (int tries = 0; met == null; tries++) {
            // The chain keeps moving, so a lonely target is searched for up to 50 times, 200 ms
            // apart.
            assertTrue("a ball to shoot beside", tries < 50);
            for (int a = 0; a < 360 && met == null; a += 3) {
                if (lonely(firstHit(a), colour)) {
                    turnTo(a);
                    // Checked again after turning, since turnTo stops within 5 degrees and the
                    // chain has moved meanwhile.
                    ListNode hit = firstHit(shooter.angle);
                    met = lonely(hit, colour) ? new int[] {hit.value.posX, hit.value.posY} : null;
                }
            }
            if (met == null) {
                sleep(200);
            }
        }
        int metX = met[0];
        int metY = met[1];
        // Keyed by identity, so the new ball is told apart from those settled before the shot by
        // object, not by any equals of Bubble.
        IdentityHashMap<Bubble, Bubble> before = new IdentityHashMap<Bubble, Bubble>();
        for (ListNode n = level().lanes[0].balls.first; n != null; n = n.prev) {
            if (n.value.phase == 0) {
                before.put(n.value, n.value);
            }
        }
        tap(FIRE);
        waitFor("a ball of the shot's colour in the chain where it met it", () -> {
            for (ListNode n = level().lanes[0].balls.first; n != null; n = n.prev) {
                if (!before.containsKey(n.value) && n.value.frameIndex == colour
                        && Math.abs(n.value.posX - metX) + Math.abs(n.value.posY - metY) < 30 << 10) {
                    return true;
                }
            }
            return false;
        }, 3000);
        // Keeps firing until runStats[1] reaches 3; the score must then be at least 30.
        playUntil("three of a colour", () -> level().runStats[1] >= 3, 60000);
        assertTrue(level().score >= 30);
        waitFor("the points to rise over the chain", () -> {
            for (int i = 0; i < engine().messages.length; i++) {
                if (engine().messages[i] != null && engine().messages[i].startsWith("+")) {
                    return true;
                }
            }
            return false;
        }, 3000);
        // Each label is drawn in the play area, below the HUD, where it was laid out.
        java.util.List<int[]> drawn = new java.util.ArrayList<int[]>();
        // Held under the engine's lock so the frame loop cannot change the labels mid-draw; the
        // Graphics subclass only records where drawString puts each points label.
        synchronized (engine().evLock) {
            level().overlay.drawAll(new javax.microedition.lcdui.Graphics() {
                public void drawString(String text, int x, int y, int anchor) {
                    for (int i = 0; text.startsWith("+") && i < engine().messages.length; i++) {
                        // Matched by reference, so only strings held in messages count. The y
                        // passed in, minus the label's laid-out y taken out of fixed point, is the
                        // offset it was drawn at.
                        if (engine().messages[i] == text) {
                            drawn.add(new int[] {y - (engine().extraRecordNodes8[i].data[1] >> 10), i});
                        }
                    }
                }
            });
        }
        assertFalse(drawn.isEmpty());
        for (int[] label : drawn) {
            // The offset is measured from the viewport's top edge; 0 or 1 allows one pixel of
            // rounding.
            int below = label[0] - level().viewport[0][1];
            assertTrue("label drawn " + below + " below its place", below == 0 || below == 1);
        }
    }

    @Test
    public void reachingTheGoalEndsTheStageWithItsFiguresThenTheNextStage() throws Exception {
        install();
        startLevel(0);
        // Screen state 44 is the dialog and engine state 8 the level clear; the next stage of the
        // same level follows.
        playUntil("the level-clear dialog", () -> screen().state == 44, 120000);
        assertEquals(8, engine().state);
        assertEquals(Strings.levelClearTitle, screen().menu.title);
        String text = shown();
        assertTrue(text, text.indexOf(Strings.scoreLabel) >= 0 && text.indexOf(Strings.timeLabel) >= 0);
        assertTrue(level().score >= 150);
        toState(SOFT_LEFT, 24);
        waitPlaying();
        assertEquals(0, level().levelIndex);
        assertEquals(1, level().stageIndex);
    }

    @Test
    public void theLastStageOfAWorldEndsInItsDialogsThenTheNextLevel() throws Exception {
        install();
        mainMenu();
        // A saved run on the last stage of level 3.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(2);
        out.writeInt(3);
        out.writeInt(42);
        out.writeInt(500);
        for (int i = 0; i < 9; i++) {
            out.writeInt(0);
        }
        out.writeInt(2);
        out.writeInt(4);
        out.writeInt(3);
        out.writeBoolean(false);
        writeRecord(4, bytes.toByteArray());
        restart();
        mainMenu();
        toState(SOFT_LEFT, 1);
        // Continue (index 0) on the offer goes straight to play, on stage 4 as the record gives.
        choose(0, 11);
        choose(0, 24);
        waitPlaying();
        assertEquals(4, level().stageIndex);
        playUntil("the level-clear dialog", () -> screen().state == 44 && engine().state == 8, 300000);
        toState(SOFT_LEFT, 24);
        // After the level clear come the stage-end dialog (engine 10) and the world message
        // (engine 11), here the first world's.
        waitFor("the stage-end dialog", () -> screen().state == 44 && engine().state == 10, 15000);
        assertEquals(Strings.stageEndTitle, screen().menu.title);
        press(SOFT_LEFT, "the world message", () -> screen().state == 44 && engine().state == 11);
        assertTrue(shown().indexOf(Strings.worldMessages[0]) >= 0);
        toState(SOFT_LEFT, 24);
        waitPlaying();
        assertEquals(3, level().levelIndex);
        assertEquals(0, level().stageIndex);
        // Play moves on to level index 3, and unlockedLevels becomes 3.
        assertEquals(3, engine().unlockedLevels);
    }

    @Test
    public void theChainAtItsEndCostsALifeAndNoneLeftEndsTheGameInTheTable() throws Exception {
        install();
        startLevel(0);
        // The driver stops firing after the first score, so from then on the chain rolls to its
        // end by itself.
        playUntil("a score", () -> level().score > 0, 60000);
        waitFor("a life lost", () -> level().lives == 2, 120000);
        // A lost life starts the same stage again, stage 0.
        waitPlaying();
        assertEquals(0, level().stageIndex);
        waitFor("the game-over dialog", () -> screen().state == 44, 240000);
        assertEquals(9, engine().state);
        int score = level().score;
        assertTrue(score > 0);
        assertEquals(Strings.levelOverTitle, screen().menu.title);
        // The dialog's left soft key opens the name entry (29); on a fresh install the name takes
        // row 1 of the table (30).
        toState(SOFT_LEFT, 29);
        enterName("TESTER");
        waitFor("the high scores", () -> screen().state == 30, 5000);
        assertTrue(shown(), shown().indexOf("1. TESTER: " + score) >= 0);
    }

    @Test
    public void pauseResumesOpensSoundAndHelpAndQuitsAfterConfirming() throws Exception {
        install();
        startLevel(0);
        // SOFT_LEFT during play opens the pause menu (25), and the chain's progress stays put for
        // a second while paused.
        toState(SOFT_LEFT, 25);
        int progress = level().lanes[0].getProgress();
        sleep(1000);
        assertEquals(progress, level().lanes[0].getProgress());
        choose(0, 24);
        waitFor("play again", () -> level().lanes[0].getProgress() > progress, 5000);
        toState(SOFT_LEFT, 25);
        // Pause entries: sound (4, SOFT_RIGHT back to 25) and help (6, whose back entry at index 2
        // returns to 25).
        choose(1, 4);
        toState(SOFT_RIGHT, 25);
        choose(2, 6);
        choose(2, 25);
        // Quit asks first (0): index 0 returns to the pause menu, and index 1 leaves for the game
        // menu.
        choose(3, 0);
        choose(0, 25);
        choose(3, 0);
        choose(1, 1);
    }

    @Test
    public void progressIsSavedAndStartGameOffersToContinueUntilTheContinuesRunOut() throws Exception {
        install();
        startLevel(0);
        playUntil("the level-clear dialog", () -> screen().state == 44, 120000);
        // The clear of stage 0 of level 0 is already saved before the dialog is dismissed.
        DataInputStream saved = new DataInputStream(new java.io.ByteArrayInputStream(record(4)));
        assertEquals(0, saved.readInt());
        assertEquals(3, saved.readInt());
        assertEquals(42, saved.readInt());
        toState(SOFT_LEFT, 24);
        waitPlaying();
        // Three rounds of quitting and continuing; after each continue, engine().tries reads 2,
        // then 1, then 0.
        for (int tries = 2; tries >= 0; tries--) {
            toState(SOFT_LEFT, 25);
            choose(3, 0);
            choose(1, 1);
            if (tries == 2) {
                // The main menu's idle demo leaves the saved game as it was.
                byte[] progress = record(4);
                choose(6, 99);
                waitFor("the demo", () -> screen().state == 24 && GameLevel.demoMode && engine().state == 2, 20000);
                toState(SOFT_LEFT, 99);
                assertArrayEquals(progress, record(4));
                toState(SOFT_LEFT, 1);
            }
            choose(0, 11);
            if (tries == 2) {
                // New Game (12) is left again with SOFT_RIGHT, back to the offer (11).
                choose(1, 12);
                toState(SOFT_RIGHT, 11);
            }
            // The last continue is announced first.
            choose(0, tries == 0 ? 13 : 24);
            if (tries == 0) {
                toState(SOFT_LEFT, 24);
            }
            waitPlaying();
            assertEquals(tries, engine().tries);
            // Each continue resumes on stage 1, the stage after the cleared one.
            assertEquals(1, level().stageIndex);
        }
        toState(SOFT_LEFT, 25);
        choose(3, 0);
        choose(1, 1);
        // With no continues left, Start Game goes straight to level select.
        choose(0, 14);
    }

    @Test
    public void practiceStartsTheChosenMapAndWorldAndSavesNoProgress() throws Exception {
        install();
        mainMenu();
        byte[] progress = record(4);
        toState(SOFT_LEFT, 1);
        choose(1, 15);
        // Practice goes from map choice (15) to world choice (16) to play; world ends up equal to
        // the chosen world index.
        choose(3, 16);
        choose(2, 24);
        skipDemo();
        assertEquals(4, level().levelData[0]);
        assertEquals(1, level().laneCount);
        assertEquals(2, level().world);
        assertEquals(14, level().stageIndex);
        assertFalse(level().bonusLevel);
        toState(SOFT_LEFT, 25);
        choose(3, 0);
        choose(1, 1);
        // Bonus practice with map 7 and world 1; no demo skip is needed, since the install's first
        // game came before.
        choose(2, 15);
        choose(7, 16);
        choose(1, 24);
        waitPlaying();
        assertEquals(8, level().levelData[0]);
        assertEquals(2, level().laneCount);
        assertEquals(1, level().world);
        assertTrue(level().bonusLevel);
        assertEquals(1, level().lives);
        // Neither practice run wrote to record 4.
        assertArrayEquals(progress, record(4));
        // Each goal of the bonus game pays for the track left and brings a new chain.
        int stage = level().stageIndex;
        playUntil("the first goal", () -> level().stageIndex > stage, 240000);
        sleep(500);
        // After a goal a new chain has to appear, and no second goal may follow within a second.
        waitFor("a new chain", () -> level().lanes[0].balls.size + level().lanes[1].balls.size > 0, 5000);
        int next = level().stageIndex;
        sleep(1000);
        assertEquals(next, level().stageIndex);
        // The goal of 1000, the last shot's points, and 100 points a percent of track left in each
        // lane, paid by the goal and again by the lanes it leaves empty.
        assertTrue(String.valueOf(level().score), level().score < 1000 + 1000 + 2 * 2 * 100 * 100);
    }

    @Test
    public void highScoreTablesBrowseWithLeftAndRightAndSurviveARestart() throws Exception {
        install();
        mainMenu();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Record 2 holds 13 tables of 5 rows, each a UTF name and an int, then one more UTF name;
        // table 5 row 0 is ACE with 4321.
        for (int table = 0; table < 13; table++) {
            for (int row = 0; row < 5; row++) {
                out.writeUTF(table == 5 && row == 0 ? "ACE" : "XXX");
                out.writeInt(table == 5 && row == 0 ? 4321 : 0);
            }
        }
        out.writeUTF("ACE");
        writeRecord(2, bytes.toByteArray());
        restart();
        mainMenu();
        toState(SOFT_LEFT, 1);
        choose(3, 30);
        assertTrue(shown().indexOf(Strings.mainModeLabel) >= 0);
        // LEFT on table 0 stays there; five RIGHTs then reach table 5.
        tap(LEFT);
        assertEquals(0, engine().lastGameMode);
        for (int i = 0; i < 5; i++) {
            tap(RIGHT);
        }
        assertEquals(5, engine().lastGameMode);
        assertTrue(shown(), shown().indexOf(Strings.levelNames[4]) >= 0 && shown().indexOf("1. ACE: 4321") >= 0);
        // Nine more RIGHTs would reach 14 but stop at the last table, 12.
        for (int i = 0; i < 9; i++) {
            tap(RIGHT);
        }
        assertEquals(12, engine().lastGameMode);
        assertTrue(shown().indexOf(Strings.levelNames[11]) >= 0);
    }

    @Test
    public void soundFollowsLeftAndRightAndSurvivesARestart() throws Exception {
        install();
        for (int round = 0; round < 2; round++) {
            mainMenu();
            // Each round flips the sound from where the last round left it, round 0 with RIGHT and
            // round 1 with LEFT, then restarts to show the setting was kept.
            boolean before = screen().musicEnabled[0];
            tap(DOWN);
            toState(SOFT_LEFT, 4);
            tap(round == 0 ? RIGHT : LEFT);
            assertEquals(!before, screen().musicEnabled[0]);
            assertEquals("<< " + (before ? Strings.offLabel : Strings.onLabel) + " >>", screen().menu.items[0]);
            toState(SOFT_RIGHT, 99);
            restart();
            mainMenu();
            assertEquals(!before, screen().musicEnabled[0]);
        }
    }

    @Test
    public void helpShowsItsTwoPagesAndInfoItsText() throws Exception {
        install();
        mainMenu();
        // Two DOWNs from the first entry open help (6); its entries lead to page one (7), page two
        // (8) and back to the main menu (99).
        tap(DOWN);
        tap(DOWN);
        toState(SOFT_LEFT, 6);
        choose(0, 7);
        assertTrue(shown().indexOf(Strings.helpPageOneText.substring(0, 5)) >= 0);
        toState(SOFT_RIGHT, 6);
        choose(1, 8);
        assertTrue(shown().indexOf(Strings.helpPageTwoText.substring(0, 5)) >= 0);
        toState(SOFT_RIGHT, 6);
        choose(2, 99);
        // Two UPs wrap from the first entry round to info (9).
        tap(UP);
        tap(UP);
        toState(SOFT_LEFT, 9);
        assertTrue(shown().indexOf(Strings.infoText.substring(0, 4)) >= 0);
    }

    @Test
    public void hidingTheScreenDuringPlayPausesAndOkResumes() throws Exception {
        GameScreen screen = install();
        // Hidden during the splash, before there is a game to pause, the start goes on.
        assertEquals(0, GameScreen.gameState);
        screen.hideNotify();
        startLevel(0);
        // During play hideNotify opens the paused dialog (98) and stops the chain until SOFT_LEFT.
        screen().hideNotify();
        assertEquals(98, screen().state);
        assertEquals(Strings.pausedText, screen().menu.title);
        int progress = level().lanes[0].getProgress();
        sleep(1000);
        assertEquals(progress, level().lanes[0].getProgress());
        toState(SOFT_LEFT, 24);
        waitFor("play again", () -> level().lanes[0].getProgress() > progress, 5000);
    }

    @Test
    public void aDamagedSaveStoreIsRebuiltWithEmptyTables() throws Exception {
        install();
        mainMenu();
        // Records 1 and 2 are cut short; after the restart record 1 holds 1, 1, 1, 1, and every
        // table shows rows 1 and 5 as XXX with 0.
        writeRecord(1, new byte[] {7});
        writeRecord(2, new byte[] {1, 2, 3});
        restart();
        mainMenu();
        assertArrayEquals(new byte[] {1, 1, 1, 1}, record(1));
        toState(SOFT_LEFT, 1);
        choose(3, 30);
        // 13 tables with one RIGHT each; the last RIGHT stays on table 12.
        for (int table = 0; table < 13; table++) {
            assertTrue(shown(), shown().indexOf("1. XXX: 0") >= 0 && shown().indexOf("5. XXX: 0") >= 0);
            tap(RIGHT);
        }
    }
}
