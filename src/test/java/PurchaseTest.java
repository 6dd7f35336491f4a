import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import org.junit.After;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

public class PurchaseTest {
    @After
    public void unpaid() {
        Connection.paid = false;
    }

    private static void toTheExit(GameScreen game) throws Exception {
        Play.toTheExit(game);
        assertEquals(8, Play.number(game, "mode"));
    }

    /**
     * Waits for the offer's text to run out, then presses the left soft key.
     */
    private static void confirm(GameScreen game) throws Exception {
        for (int i = 0; i < 300 && !((Dialog) Play.field(game, "messageDialog")).isFinished(); i++) {
            Play.frames(1);
        }
        Play.tap(-6);
    }

    @Test
    public void theOfferAtStageZerosExit() throws Exception {
        GameScreen game = Play.play(0);
        Play.frames(3);
        toTheExit(game);
        String[] lines = GameApp.split(GameApp.readEntry("/s.pak", 0), '\n');
        String sms = (String) Play.field(game, "smsCommand");
        assertTrue(sms, sms.startsWith("BUY2 " + lines[3] + " " + lines[6] + " ") && sms.endsWith(lines[4] + " 00 " + lines[6]));
        assertEquals("10660000", Play.field(game, "smsNumber"));
        // cancel while the text runs: one tile back, no stage change
        int x = Play.player(game).x;
        Play.tap(-7);
        assertEquals(0, Play.number(game, "mode"));
        assertEquals(x - 16, Play.player(game).x);
        Play.frames(2);
        assertEquals(0, Play.number(game, "levelIndex"));
        // unpaid: the message does not go through and the offer stays
        toTheExit(game);
        confirm(game);
        assertEquals(8, Play.number(game, "mode"));
        assertEquals(0, GameState.vars[2]);
        // paid: two messages of 2 unlock the game, and play moves on to stage 1
        Connection.paid = true;
        confirm(game);
        assertEquals(1, GameState.vars[2]);
        assertEquals(8, Play.number(game, "mode"));
        confirm(game);
        assertEquals(2, GameState.vars[2]);
        assertEquals(15, GameState.vars[4]);
        assertTrue(Display.getDisplay(GameApp.midlet).getCurrent() instanceof ScoreForm);
        Play.frames(2);
        assertEquals(1, Play.number(game, "levelIndex"));
    }

    /**
     * Drops the player into stage 1's first gap and takes the prompt's left soft key.
     */
    private static GameScreen respawnOffer() throws Exception {
        GameScreen game = Play.play(1);
        Play.frames(3);
        Play.player(game).setPos(200 << 8, 304 << 8);
        Play.frames(3);
        Play.fallAt(game, 440);
        Play.tap(-6);
        assertEquals(9, Play.number(game, "mode"));
        return game;
    }

    @Test
    public void theRespawnOfferCancelledRestartsTheStage() throws Exception {
        GameScreen game = respawnOffer();
        Play.tap(-7);
        Play.frames(2);
        assertEquals(0, Play.number(game, "mode"));
        assertEquals(40, Play.player(game).x);
    }

    @Test
    public void theRespawnOfferPaidRespawnsOnTheLastSafeGround() throws Exception {
        Connection.paid = true;
        GameScreen game = respawnOffer();
        confirm(game);
        Play.frames(2);
        assertEquals(1, GameState.vars[3]);
        assertEquals(0, Play.number(game, "mode"));
        assertEquals(200, Play.player(game).x);
        assertEquals(304, Play.player(game).y);
    }
}
