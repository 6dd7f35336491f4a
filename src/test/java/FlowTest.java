/*
 * Drives the game's screen flow through key taps and single frames: falling to the game-over
 * prompt and taking either soft key, the in-game menu's resume, restart, help and leave entries,
 * the help toggle, and the intro and ending scripts. Each test starts play through Play, which
 * saves the level and shows the game screen. It then reads private fields by reflection to check
 * the state, the player's position and the level index.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FlowTest {
    /**
     * Drops the player into stage 0's gap and runs until the game-over prompt shows.
     */
    private static GameScreen fall() throws Exception {
        GameScreen game = Play.play(0);
        Play.frames(3);
        Play.fallAt(game, 745);
        // fallAt gives up after 80 frames even if the prompt never shows, so this check is what
        // fails when the player does not fall.
        assertEquals(2, Play.number(game, "state"));
        return game;
    }

    @Test
    public void afterAFallTheLeftSoftKeyRestartsTheStage() throws Exception {
        GameScreen game = fall();
        // The left soft key (-6) on the prompt restarts the stage. The one extra frame lets that
        // happen before state is back at 0 and the player at the start x of 40.
        Play.tap(-6);
        Play.frames(1);
        assertEquals(0, Play.number(game, "state"));
        assertEquals(40, Play.player(game).x);
        assertEquals(0, Play.number(game, "levelIndex"));
    }

    @Test
    public void afterAFallTheRightSoftKeyReturnsToTheTitle() throws Exception {
        fall();
        Play.tap(-7);
        assertTrue(GameState.screen instanceof GameScreen2);
    }

    @Test
    public void theInGameMenuResumesRestartsAndLeaves() throws Exception {
        GameScreen game = Play.play(0);
        Play.frames(3);
        // setPos takes positions shifted left by 8 and x reads back in whole pixels, so this puts
        // the player at pixel (300, 304).
        Play.player(game).setPos(300 << 8, 304 << 8);
        // The left soft key opens the in-game menu (state 1), and fire (-5) on its first entry
        // resumes with the position kept.
        Play.tap(-6);
        assertEquals(1, Play.number(game, "state"));
        Play.tap(-5);
        assertEquals(0, Play.number(game, "state"));
        assertEquals(300, Play.player(game).x);
        // restart from the saved slot: the second entry
        Play.tap(-6);
        Play.tap(-4);
        Play.tap(-5);
        Play.frames(2);
        assertEquals(40, Play.player(game).x);
        // help page, and back to the menu's row
        Play.tap(-6);
        Play.tap(-4);
        Play.tap(-4);
        Play.tap(-4);
        Play.tap(-5);
        assertEquals(1, game.menu.state);
        Play.tap(-7);
        assertEquals(0, game.menu.state);
        // main menu: the third entry
        Play.tap(-3);
        Play.tap(-5);
        Play.frames(1);
        assertTrue(GameState.screen instanceof GameScreen2);
    }

    @Test
    public void theRightSoftKeyShowsAndHidesHelp() throws Exception {
        GameScreen game = Play.play(0);
        Play.frames(3);
        // In play, each tap of the right soft key flips GameApp.showHelp.
        Play.tap(-7);
        assertTrue(GameApp.showHelp);
        Play.tap(-7);
        assertTrue(!GameApp.showHelp);
    }

    @Test
    public void theIntroLeadsToStageZeroAndTheEndingBackToTheTitle() throws Exception {
        GameScreen game = Play.play(-2);
        assertEquals(3, Play.number(game, "mode"));
        // From the intro (level -2, mode 3), '0' and two frames end on stage 0 with no dialog left
        // set.
        Play.tap('0');
        Play.frames(2);
        assertEquals(0, Play.number(game, "levelIndex"));
        assertNull(Play.field(game, "dialog"));
        game = Play.play(-1);
        // Level -1 runs the ending. The loop stops as soon as the screen changes or after 300
        // frames, and the title menu must be what follows.
        for (int i = 0; i < 300 && GameState.screen == game; i++) {
            Play.frames(1);
        }
        assertTrue(GameState.screen instanceof GameScreen2);
        // reset(1) is called before reading, so the check covers level 0 as it stands in slot 1.
        GameState.reset(1);
        assertEquals(0, GameState.getValue(0));
    }
}
