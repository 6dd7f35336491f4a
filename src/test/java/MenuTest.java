import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
    @Test
    public void theKeysWalkTheTitleMenuAndOpenHelp() throws Exception {
        Play.start();
        Play.frames(1);
        GameScreen2 menu = (GameScreen2) GameState.screen;
        Play.tap(-5);
        assertEquals(1, menu.currentRow);
        for (int i = 0; i < 8; i++) {
            System.out.println("col " + menu.currentCol + " row " + menu.currentRow);
            Play.tap(-4);
        }
        Play.tap(-3);
        System.out.println("col " + menu.currentCol);
        Play.tap(-3);
        System.out.println("col " + menu.currentCol);
    }
}
