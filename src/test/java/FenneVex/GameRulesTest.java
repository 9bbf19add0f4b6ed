/*
 * Exercises game rules directly through the static GameDriver helpers, which install the game,
 * bring it to a menu or level, and hand back the live GameScreen2 and GameLevel for inspection.
 * The first test checks the time bonus curve and how addScore awards lives. The second checks how
 * evSavePlayerData unlocks levels, lays out its record and shortens it when no lives remain, then
 * reads records back with fetchPlayerData.
 */
package FenneVex;

import static FenneVex.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** The scoring and saving rules the jobs rest on, where playing them through would take too long. */
public class GameRulesTest {

    @Test
    public void timeBonusAndExtraLives() throws Exception {
        install();
        mainMenu();
        GameLevel level = level();
        // The bonus falls from 25100 at no time to 100 at the quota, and is nothing past it.
        assertEquals(25100, level.timeBonus(0, 120));
        // Halfway to the quota the bonus is halfway down its 25000 span above the 100 floor: 25100
        // - 25000*60/120 = 12600.
        assertEquals(12600, level.timeBonus(60, 120));
        assertEquals(100, level.timeBonus(120, 120));
        assertEquals(0, level.timeBonus(121, 120));
        // A life for every 30000 crossed, one award crossing two gives two, none in a bonus level.
        level.score = 0;
        level.lives = 3;
        level.addScore(25000, false);
        assertEquals(3, level.lives);
        // Going from 25000 to 65000 crosses both 30000 and 60000, so lives rise from 3 to 5 in one
        // award.
        level.addScore(40000, false);
        assertEquals(5, level.lives);
        assertEquals(65000, level.displayScore);
        level.bonusLevel = true;
        level.addScore(30000, false);
        assertEquals(5, level.lives);
    }

    @Test
    public void onlyTheLastStageClearedUnlocksAndTheSaveRecordKeepsTheRun() throws Exception {
        install();
        startLevel(0);
        toState(SOFT_LEFT, 25);
        GameScreen2 engine = engine();
        GameLevel level = level();
        // A save at stage 0 unlocks nothing; the save after stageIndex is set to 4 raises
        // unlockedLevels to 1, and saving again leaves it at 1.
        engine.evSavePlayerData(false, true);
        assertEquals(0, engine.unlockedLevels);
        level.stageIndex = 4;
        level.score = 1234;
        byte[] saved = engine.evSavePlayerData(false, true);
        assertEquals(1, engine.unlockedLevels);
        engine.evSavePlayerData(false, true);
        assertEquals(1, engine.unlockedLevels);

        // The record reads back as a fixed run of ints and one final boolean; the nine middle ints
        // go unchecked, and read() returning -1 shows no bytes follow.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved));
        assertEquals(1, in.readInt());
        assertEquals(3, in.readInt());
        assertEquals(42, in.readInt());
        assertEquals(1234, in.readInt());
        for (int i = 0; i < 9; i++) {
            in.readInt();
        }
        assertEquals(0, in.readInt());
        assertEquals(4, in.readInt());
        assertEquals(3, in.readInt());
        assertTrue(in.readBoolean());
        assertEquals(-1, in.read());

        // Without lives no run is kept, and reading it back restores none.
        level.lives = 0;
        byte[] over = engine.evSavePlayerData(false, false);
        assertEquals(12, over.length);
        // The short record holds three ints, and its third, at bytes 8 to 11, is 41 where the full
        // record has 42.
        assertEquals(41, new DataInputStream(new ByteArrayInputStream(over, 8, 4)).readInt());
        assertFalse(engine.fetchPlayerData(new DataInputStream(new ByteArrayInputStream(over)), true));
        // stageIndex is reset first, so the 4 seen afterwards can only come from the record.
        level.stageIndex = 0;
        assertTrue(engine.fetchPlayerData(new DataInputStream(new ByteArrayInputStream(saved)), true));
        assertEquals(4, level.stageIndex);
        assertEquals(3, level.lives);
        assertTrue(engine.savedCompleted);
    }
}
