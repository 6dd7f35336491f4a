/*
 * Checks what the game keeps in saved data. A new game from the title menu stores level -2 and two
 * continues and starts the intro in mode 3, and a stage's exit stores the score the score page
 * reads. The level row lists the stages reached and starts the chosen one. Values go in with
 * setValue and save(1), and reset reads them back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.StringItem;
import org.junit.Test;

public class SaveTest {
    @Test
    public void newGameStartsTheIntroScriptWithTwoContinues() throws Exception {
        Play.start();
        // Level 3 and seven continues are saved first, so the new game's level -2 and two
        // continues show up as a change.
        GameState.setValue(0, 3);
        GameState.setValue(1, 7);
        GameState.save(1);
        GameScreen2 menu = Play.titleMenu();
        Play.tap(-5);
        // Right is pressed until the column holds entry 1, the one that starts the new game.
        while (((byte[][]) Play.field(menu, "menuGraph"))[1][menu.currentCol] != 1) {
            Play.tap(-4);
        }
        Play.tap(-5);
        assertEquals(-2, GameState.getValue(0));
        assertEquals(2, GameState.getValue(1));
        GameState.reset(1);
        assertEquals(-2, GameState.getValue(0));
        GameScreen game = (GameScreen) GameState.screen;
        assertEquals(-2, Play.number(game, "levelIndex"));
        assertEquals(3, Play.number(game, "mode"));
        assertEquals(2, Play.number(game, "continuesLeft"));
    }

    @Test
    public void aStageScoreIsWhatTheScorePageReads() throws Exception {
        GameScreen game = Play.play(1);
        Play.toTheExit(game);
        // Stage 1's exit puts 15 in vars[5]. After it is zeroed, reset(0) must bring the 15 back
        // for the score page to show it.
        assertEquals(15, GameState.vars[5]);
        GameState.vars[5] = 0;
        GameState.reset(0);
        ScoreForm form = new ScoreForm(4);
        String[] labels = (String[]) Play.field(form, "labels");
        String text = ((StringItem) form.get(0)).getText();
        assertTrue(text, text.indexOf(labels[27] + labels[29] + labels[38] + "15\n") >= 0);
        assertTrue(Display.getDisplay(GameApp.midlet).getCurrent() instanceof ScoreForm);
    }

    @Test
    public void theLevelRowListsTheStagesReachedAndStartsTheChosenOne() throws Exception {
        Play.start();
        GameState.setValue(0, 2);
        GameState.setValue(2, 2);
        GameState.save(1);
        GameScreen2 menu = Play.titleMenu();
        Play.tap(-5);
        Play.tap(-5);
        // With level 2 reached, row 3 opens on column 0. Left wraps to the last entry, 18, and
        // fire starts stage 1, which is then the saved level.
        assertArrayEquals(new byte[]{19, 12, 17, 18}, ((byte[][]) Play.field(menu, "menuGraph"))[3]);
        Play.tap(-3);
        Play.tap(-5);
        Play.frames(1);
        GameScreen game = (GameScreen) GameState.screen;
        assertEquals(1, Play.number(game, "levelIndex"));
        GameState.reset(1);
        assertEquals(1, GameState.getValue(0));
    }
}
