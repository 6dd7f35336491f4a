/*
 * Checks that the game starts on its title menu in full mode and that the menu paints the title
 * background.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.Test;

public class StartTest {
    @Test
    public void theGameStartsOnItsTitleMenu() throws Exception {
        Play.start();
        Play.frames(1);
        assertTrue(GameState.screen instanceof GameScreen2);
        assertTrue(((GameScreen2) GameState.screen).fullMode);
        // what the canvas paints shows the title background (menu.pak image 28)
        Image shown = Image.createImage(240, 320);
        GameState.screen.paint(shown.getGraphics());
        Image background = Image.createImage(GameApp.readEntry("/menu.pak", 28), 0, GameApp.readEntry("/menu.pak", 28).length);
        int[] painted = new int[1];
        int[] expected = new int[1];
        shown.getRGB(painted, 0, 1, 120, 40, 1, 1);
        background.getRGB(expected, 0, 1, 120, 40, 1, 1);
        assertEquals(expected[0] & 0xffffff, painted[0] & 0xffffff);
    }
}
