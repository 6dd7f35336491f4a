import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PurchaseTest {
    @Test
    public void theOfferAtStageZerosExit() throws Exception {
        GameScreen game = Play.play(0);
        Actor player = (Actor) Play.field(game, "player");
        Play.frames(10);
        player.setPos(1080 << 8, 304 << 8);
        GameState.menuScreen.keyPressed(-4);
        for (int i = 0; i < 30 && ((Byte) Play.field(game, "mode")).byteValue() != 8; i++) {
            Play.frames(1);
        }
        GameState.menuScreen.keyReleased(-4);
        System.out.println("mode " + Play.field(game, "mode") + " x " + player.x + " sms " + Play.field(game, "smsCommand") + " to " + Play.field(game, "smsNumber"));
    }
}
