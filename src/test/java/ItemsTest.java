/*
 * Checks items during play: coins raise the continues, key '0' spends one only when the charge
 * counter allows it, and a dropped coin stays put where no nearby place is free. It also checks a
 * hint trigger that opens a message mode once and opens it again after the player leaves and comes
 * back. Positions go in through setPos in pixels shifted by 8, and private fields and methods are
 * reached by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ItemsTest {
    @Test
    public void aCoinAddsAContinueAndKeyZeroSpendsIt() throws Exception {
        GameScreen game = Play.play(0);
        Actor player = Play.player(game);
        Play.frames(3);
        // stage 0 has coins at x 360 and 376 on the floor
        player.setPos(352 << 8, 304 << 8);
        Play.frames(2);
        player.setPos(384 << 8, 304 << 8);
        Play.frames(2);
        assertEquals(4, Play.number(game, "continuesLeft"));
        // With the charge counter as play leaves it, '0' spends nothing. Once chargeTicks is set
        // to 12 by reflection, '0' spends one continue and sets the counter to 20.
        Play.tap('0');
        assertEquals(4, Play.number(game, "continuesLeft"));
        java.lang.reflect.Field charge = GameScreen.class.getDeclaredField("chargeTicks");
        charge.setAccessible(true);
        charge.setByte(game, (byte) 12);
        Play.tap('0');
        assertEquals(3, Play.number(game, "continuesLeft"));
        assertEquals(20, Play.number(game, "chargeTicks"));
        assertTrue(Play.number(game, "flashTicks") >= 0);
    }

    /**
     * The timeout makes the test fail, rather than hang, if the search for a free place does not
     * end within 20 seconds.
     */
    @Test(timeout = 20000)
    public void aCoinDroppedInANarrowSlotBesideThePlayerStaysWhereTheGuardStood() throws Exception {
        GameScreen game = Play.play(4);
        Play.frames(3);
        // stage 4 has a slot one tile wide between blocks at x 784 to 800. A guard defeated there
        // drops its coin 10 pixels above its feet, and with the player in the slot no place
        // within 16 pixels is free.
        Play.player(game).setPos(792 << 8, 304 << 8);
        WorldMap world = Play.world(game);
        // The coin count before the drop is the index the new coin must take, since the group
        // grows by exactly one.
        int coins = world.groups[5].length;
        java.lang.reflect.Method drop = GameScreen.class.getDeclaredMethod("spawnCoins", int.class, int.class, int.class, int.class);
        drop.setAccessible(true);
        drop.invoke(game, 1, 1, 792 << 8, 294 << 8);
        assertEquals(coins + 1, world.groups[5].length);
        assertEquals(792, world.groups[5][coins].x);
    }

    @Test
    public void aHintOpensClosesOnceReadAndOpensAgainOnReturn() throws Exception {
        GameScreen game = Play.play(0);
        Actor player = Play.player(game);
        Play.frames(3);
        // The first actor of kind 16 is the trigger the player is placed on, and two frames there
        // switch mode to 7.
        Actor trigger = Play.find(game, 16);
        player.setPos(trigger.x << 8, 304 << 8);
        Play.frames(2);
        assertEquals(7, Play.number(game, "mode"));
        // Waits up to 100 frames for the hint to close. Five more frames on the trigger must not
        // reopen it once read.
        for (int i = 0; i < 100 && Play.number(game, "mode") == 7; i++) {
            Play.frames(1);
        }
        assertEquals(0, Play.number(game, "mode"));
        Play.frames(5);
        assertEquals(0, Play.number(game, "mode"));
        // Minus binds tighter than the shift, so this moves the player 60 pixels away. Coming back
        // re-arms the trigger and mode 7 returns.
        player.setPos(trigger.x + 60 << 8, 304 << 8);
        Play.frames(2);
        player.setPos(trigger.x << 8, 304 << 8);
        Play.frames(2);
        assertEquals(7, Play.number(game, "mode"));
    }
}
