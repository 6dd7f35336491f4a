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

    /**
     * Starts play at the level, from saved data, as the title menu's level choice does.
     */
    static GameScreen play(int level) throws Exception {
        start();
        GameState.setValue(0, level);
        GameState.setValue(1, 2);
        GameState.save(1);
        GameState.setScreen((byte) 6);
        frames(2);
        return (GameScreen) GameState.screen;
    }

    /**
     * A private field of the object, read as the tests need it.
     */
    static Object field(Object of, String name) throws Exception {
        java.lang.reflect.Field f = of.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(of);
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
