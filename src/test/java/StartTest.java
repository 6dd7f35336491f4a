import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void theGameStartsOnTheTitleMenu() throws Exception {
        Play.start();
        Play.frames(2);
        assertTrue(GameState.screen instanceof GameScreen2);
        GameScreen2 menu = (GameScreen2) GameState.screen;
        assertTrue(menu.fullMode);
        assertEquals(0, menu.currentRow);
        assertEquals(240, GameApp.screenWidth);
        assertEquals(320, GameApp.screenHeight);
    }
}
