/*
 * Checks movement and sight in play: landing, walking, turning and jumping, and the exit of stage
 * 1 saving stage 2. It also checks landing on a platform, stopping at a wall, and a guard's
 * forward reach and sight. Positions go through setPos shifted left by 8 and read back in pixels,
 * and each tap runs one frame held down and one released.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
    @Test
    public void thePlayerLandsWalksTurnsAndJumps() throws Exception {
        Actor player = Play.player(Play.play(0));
        Play.frames(10);
        // After ten frames the player has landed: state 1 on the floor at y 304.
        assertEquals(1, player.state);
        assertEquals(304, player.y);
        int x = player.x;
        Play.hold(-3, 6);
        assertTrue(player.x < x);
        // Six frames of walking left set mirror to 2. Up (-1) starts a jump, and 30 frames bring
        // the player back to the floor in state 1.
        assertEquals(2, player.mirror);
        Play.tap(-1);
        assertTrue(player.y < 304);
        Play.frames(30);
        assertEquals(304, player.y);
        assertEquals(1, player.state);
    }

    @Test
    public void theExitOfStageOneLoadsStageTwoAndSavesIt() throws Exception {
        GameScreen game = Play.play(1);
        Play.toTheExit(game);
        // toTheExit walks into the exit from 30 pixels before it, and this one frame lets stage 2
        // load.
        Play.frames(1);
        assertEquals(2, Play.number(game, "levelIndex"));
        // After reset(1), values 0 and 2 both read 2, so both were saved for the new stage.
        GameState.reset(1);
        assertEquals(2, GameState.getValue(0));
        assertEquals(2, GameState.getValue(2));
    }

    @Test
    public void thePlayerLandsOnAPlatformAndStopsAtAWall() throws Exception {
        // stage 0: a platform from above only at row 17 (y 272) over x 192..272, and a one-tile
        // step of solid bricks over x 480..672
        Actor player = Play.player(Play.play(0));
        Play.frames(3);
        // Dropped at y 240 over the platform, the player stands on its top at y 272 within 12
        // frames.
        player.setPos(230 << 8, 240 << 8);
        Play.frames(12);
        assertEquals(272, player.y);
        assertEquals(1, player.state);
        // Starting right of the step at x 690 and walking left for 12 frames, the player stops at
        // x 678, the step's right edge of 672 plus 6.
        player.setPos(690 << 8, 304 << 8);
        Play.hold(-3, 12);
        assertEquals(672 + 6, player.x);
        assertEquals(304, player.y);
    }

    @Test
    public void aForwardRectFollowsTheActorsFacing() throws Exception {
        GameScreen game = Play.play(0);
        Actor guard = Play.find(game, 8);
        Actor player = Play.player(game);
        // Minus binds tighter than the shift, so the player stands 12 pixels left of the guard.
        // Facing 0, the guard reaches the player; turned, it does not; with the player moved to
        // the right side, it does again.
        player.setPos(guard.x - 12 << 8, guard.y << 8);
        assertEquals(0, guard.facing);
        assertTrue(WorldMap.reach(guard, 4, player, 0, false));
        guard.turn(2);
        assertFalse(WorldMap.reach(guard, 4, player, 0, false));
        player.setPos(guard.x + 12 << 8, guard.y << 8);
        assertTrue(WorldMap.reach(guard, 4, player, 0, false));
    }

    @Test
    public void aGuardSeesThePlayerAheadOnEitherSide() throws Exception {
        GameScreen game = Play.play(0);
        Actor guard = Play.find(game, 8);
        Actor player = Play.player(game);
        // canSeePlayer is private, so it is called by reflection with the guard and a flag passed
        // as false.
        java.lang.reflect.Method sees = GameScreen.class.getDeclaredMethod("canSeePlayer", new Class[]{Actor.class, boolean.class});
        sees.setAccessible(true);
        Play.frames(3);
        int[] sides = {-60, 60};
        for (int i = 0; i < 2; i++) {
            player.setPos(guard.x + sides[i] << 8, guard.y << 8);
            // After this turn, facing is 2 exactly when the player is to the right (side 60), so
            // the guard faces the player before the first check and away after turn(2).
            if ((guard.facing == 2) != (sides[i] > 0)) {
                guard.turn(2);
            }
            assertEquals(Boolean.TRUE, sees.invoke(game, new Object[]{guard, Boolean.FALSE}));
            guard.turn(2);
            assertEquals(Boolean.FALSE, sees.invoke(game, new Object[]{guard, Boolean.FALSE}));
        }
    }
}
