/*
 * Each test starts level 0 through the Play helpers and treats the actor Play.find returns for 8
 * as the guard. It then runs the game frame by frame, checking guard states, the alert level and
 * values that Play.number reads by name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FightTest {
    /**
     * Runs frames until the guard is in the state, at most n.
     */
    private static boolean until(Actor guard, int state, int n) {
        // No frame runs if the guard is already in the state; otherwise the loop stops at the
        // first frame that reaches it, so false means n frames passed without it.
        for (int i = 0; i < n && guard.state != state; i++) {
            Play.frames(1);
        }
        return guard.state == state;
    }

    @Test
    public void aGuardNoticesChasesAndHurtsThePlayer() throws Exception {
        GameScreen game = Play.play(0);
        Actor guard = Play.find(game, 8);
        Actor player = Play.player(game);
        Play.frames(3);
        // setPos takes positions shifted left by 8, as WorldMap does when loading actors; the
        // shift binds after the subtraction, so this is (guard.x - 90) << 8, 90 pixels to the
        // guard's left.
        player.setPos(guard.x - 90 << 8, guard.y << 8);
        player.turn(2);
        assertTrue(until(guard, 2, 60));
        assertTrue(game.alertLevel == 2);
        int x = guard.x;
        assertTrue(until(guard, 3, 60));
        assertTrue(guard.x < x);
        // At most 40 frames run while chargeTicks stays 20; the assert then needs exactly 19, one
        // step below.
        for (int i = 0; i < 40 && Play.number(game, "chargeTicks") == 20; i++) {
            Play.frames(1);
        }
        assertEquals(19, Play.number(game, "chargeTicks"));
    }

    @Test
    public void hitsDefeatAGuard() throws Exception {
        GameScreen game = Play.play(0);
        Actor guard = Play.find(game, 8);
        Actor player = Play.player(game);
        Play.frames(3);
        // The player is put back 22 pixels left of the guard before each tap, so every round of a
        // tap and four frames starts from the same distance.
        for (int i = 0; i < 60 && guard.state != 5; i++) {
            player.setPos(guard.x - 22 << 8, guard.y << 8);
            Play.tap(-5);
            Play.frames(4);
        }
        assertTrue(until(guard, 10, 40));
    }

    @Test
    public void aTakedownFromBehindDefeatsAGuard() throws Exception {
        GameScreen game = Play.play(0);
        Actor guard = Play.find(game, 8);
        Actor player = Play.player(game);
        Play.frames(1);
        player.setPos(guard.x + 14 << 8, guard.y << 8);
        player.turn(2);
        Play.tap(-5);
        // This is read before any frame runs, so the tap itself must set mode to 1.
        assertEquals(1, Play.number(game, "mode"));
        assertTrue(until(guard, 10, 200));
        assertEquals(0, Play.number(game, "mode"));
    }

    @Test
    public void theTakedownDependsOnTheSideOfTheGuard() throws Exception {
        GameScreen game = Play.play(0);
        Actor guard = Play.find(game, 8);
        Actor player = Play.player(game);
        // The method is called by reflection with no frames run, so each result rests only on the
        // position and facing set just before it.
        java.lang.reflect.Method choose = GameScreen.class.getDeclaredMethod("chooseAction", new Class[0]);
        choose.setAccessible(true);
        // the guard faces left: from behind it (its right) facing the same way, a finisher;
        // in front of it, facing it, another; with the player facing away, none
        player.setPos(guard.x + 16 << 8, guard.y << 8);
        player.turn(2);
        assertEquals(Byte.valueOf((byte) 12), choose.invoke(game, new Object[0]));
        player.setPos(guard.x - 16 << 8, guard.y << 8);
        player.turn(2);
        assertEquals(Byte.valueOf((byte) 13), choose.invoke(game, new Object[0]));
        player.turn(2);
        assertEquals(Byte.valueOf((byte) -1), choose.invoke(game, new Object[0]));
    }

    @Test
    public void theAlertRisesToTheTopAndDecaysStepByStep() throws Exception {
        GameScreen game = Play.play(0);
        java.lang.reflect.Method raiseAlert = GameScreen.class.getDeclaredMethod("raiseAlert", new Class[]{int.class});
        raiseAlert.setAccessible(true);
        Play.player(game).setPos(40 << 8, 304 << 8);
        raiseAlert.invoke(game, new Object[]{Integer.valueOf(2)});
        raiseAlert.invoke(game, new Object[]{Integer.valueOf(1)});
        assertEquals(2, game.alertLevel);
        // Raising 1 after 2 leaves the level at 2. It then holds through 50 frames, is 1 by frame
        // 53 and is 0 by frame 106.
        Play.frames(50);
        assertEquals(2, game.alertLevel);
        Play.frames(3);
        assertEquals(1, game.alertLevel);
        Play.frames(53);
        assertEquals(0, game.alertLevel);
    }
}
