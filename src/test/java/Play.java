import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator without a window, on a 240x320 screen, and then runs its
 * frames one by one from the test, with the keys the test presses.
 */
final class Play {
    static void start() throws Exception {
        if (GameState.menuScreen == null) {
            Headless.main(new String[]{"--resizableDevice", "240", "320", "--propertiesjad", "src/main/resources/game.jad",
                    "--appclassloader", "system", "GameApp"});
            for (int i = 0; i < 100 && (GameState.menuScreen == null || GameState.screen == null); i++) {
                Thread.sleep(50);
            }
            GameState.menuScreen.stop();
            Thread.sleep(200);
        }
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            GameState.frame();
        }
    }

    /**
     * Presses and lets go of a key, one frame each.
     */
    static void tap(int keyCode) {
        GameState.menuScreen.keyPressed(keyCode);
        frames(1);
        GameState.menuScreen.keyReleased(keyCode);
        frames(1);
    }
}
