import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
    @Test
    public void thePlayerStandsWalksAndJumps() throws Exception {
        GameScreen game = Play.play(0);
        Actor player = (Actor) Play.field(game, "player");
        Play.frames(10);
        System.out.println("state " + player.state + " x " + player.x + " y " + player.y);
        assertEquals(1, player.state);
        assertEquals(304, player.y);
        int x = player.x;
        GameState.menuScreen.keyPressed(-3);
        Play.frames(6);
        GameState.menuScreen.keyReleased(-3);
        Play.frames(1);
        System.out.println("state " + player.state + " x " + player.x + " y " + player.y + " mirror " + player.mirror);
        assertTrue(player.x < x);
        assertEquals(2, player.mirror);
        Play.tap(-1);
        System.out.println("state " + player.state + " x " + player.x + " y " + player.y);
        assertTrue(player.y < 304);
        Play.frames(30);
        System.out.println("state " + player.state + " x " + player.x + " y " + player.y);
        assertEquals(304, player.y);
        assertEquals(1, player.state);
    }
}
