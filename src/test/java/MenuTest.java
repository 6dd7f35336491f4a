/*
 * Checks the title menu, GameScreen2, whose rows of entry codes sit in its private menuGraph
 * array. Walking row 1 with left and right wraps at both ends, and fire on entry 3 opens help. Row
 * 1 lists entry 2 only when a level is saved, and going back returns to the entry that opened a
 * row.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {
    /**
     * Reads row r of menuGraph by reflection, and each byte is the code of one entry.
     */
    private static byte[] row(GameScreen2 menu, int r) throws Exception {
        return ((byte[][]) Play.field(menu, "menuGraph"))[r];
    }

    @Test
    public void theKeysWalkTheFirstRowAndOpenHelp() throws Exception {
        Play.start();
        Play.frames(1);
        GameScreen2 menu = (GameScreen2) GameState.screen;
        Play.tap('7');
        assertEquals(1, menu.currentRow);
        int length = row(menu, 1).length;
        // Starting from column 0, length rights visit columns 1 to length-1 and then wrap back to
        // 0. One left from 0 wraps to length-1.
        for (int i = 1; i <= length; i++) {
            Play.tap(-4);
            assertEquals(i % length, menu.currentCol);
        }
        Play.tap(-3);
        assertEquals(length - 1, menu.currentCol);
        while (row(menu, 1)[menu.currentCol] != 3) {
            Play.tap(-4);
        }
        Play.tap(-5);
        assertEquals(1, menu.state);
        Play.tap(-7);
        assertEquals(0, menu.state);
    }

    @Test
    public void theFirstRowOffersContinueOnlyWithASavedLevel() throws Exception {
        Play.start();
        // Saved level -1 gives row 1 without entry 2, while level 0 with value 2 at 0 puts entry 2
        // first. Built with false, the menu gets another row 1.
        GameState.setValue(0, -1);
        GameScreen2 menu = new GameScreen2(true);
        assertArrayEquals(new byte[]{1, 3, 23, 24, 13}, row(menu, 1));
        GameState.setValue(0, 0);
        GameState.setValue(2, 0);
        menu = new GameScreen2(true);
        assertArrayEquals(new byte[]{2, 1, 3, 23, 24, 13}, row(menu, 1));
        assertArrayEquals(new byte[]{14, 16, 15, 3, 13}, row(new GameScreen2(false), 1));
    }

    @Test
    public void backReturnsToTheEntryThatOpenedTheRow() throws Exception {
        Play.start();
        GameState.setValue(0, 1);
        GameState.setValue(2, 1);
        GameScreen2 menu = Play.titleMenu();
        // With level 1 saved, the first fire enters row 1 on entry 2, and the second opens row 3
        // from it.
        Play.tap(-5);
        Play.tap(-5);
        assertEquals(3, menu.currentRow);
        Play.tap(-7);
        assertEquals(1, menu.currentRow);
        assertEquals(2, row(menu, 1)[menu.currentCol]);
        // the back entry 12 of row 3 does the same
        Play.tap(-5);
        Play.tap(-4);
        assertEquals(12, row(menu, 3)[menu.currentCol]);
        Play.tap(-5);
        assertEquals(1, menu.currentRow);
    }
}
