import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator without a window, on a 240x320 screen, stops its frame loop,
 * and then runs the frames one by one from the test, with the keys the test presses
 * (MicroEmulator's codes: -1 up, -2 down, -3 left, -4 right, -5 fire, -6 and -7 the soft keys,
 * '0'..'9').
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
     * Makes a fresh title menu the screen on show, built from the saved data as it stands.
     */
    static GameScreen2 titleMenu() throws Exception {
        start();
        GameState.screen = new GameScreen2(true);
        return (GameScreen2) GameState.screen;
    }

    /**
     * Starts play at the level from saved data, as choosing it in the title menu does.
     */
    static GameScreen play(int level) throws Exception {
        start();
        javax.microedition.lcdui.Display.getDisplay(GameApp.midlet).setCurrent(GameState.menuScreen);
        GameState.setValue(0, level);
        GameState.setValue(1, 2);
        GameState.save(1);
        GameState.setScreen((byte) 6);
        frames(2);
        return (GameScreen) GameState.screen;
    }

    static Object field(Object of, String name) throws Exception {
        java.lang.reflect.Field f = of.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(of);
    }

    static int number(Object of, String name) throws Exception {
        return ((Number) field(of, name)).intValue();
    }

    static Actor player(GameScreen game) throws Exception {
        return (Actor) field(game, "player");
    }

    static WorldMap world(GameScreen game) throws Exception {
        return (WorldMap) field(game, "world");
    }

    /**
     * The first actor of the kind on the map.
     */
    static Actor find(GameScreen game, int kind) throws Exception {
        Actor[] all = world(game).actorsOf(0);
        for (int i = 0; i < all.length; i++) {
            if (all[i].kind == kind) {
                return all[i];
            }
        }
        return null;
    }

    /**
     * What the display shows, once a change asked for has been made.
     */
    static Object shown() throws Exception {
        Thread.sleep(100);
        return javax.microedition.lcdui.Display.getDisplay(GameApp.midlet).getCurrent();
    }

    /**
     * Walks the player into the stage's exit item from 30 pixels before it.
     */
    static void toTheExit(GameScreen game) throws Exception {
        Actor exit = find(game, 4);
        player(game).setPos(exit.x - 30 << 8, exit.y << 8);
        hold(-4, 15);
    }

    /**
     * Drops the player at x, into a gap, and runs until the game-over prompt shows.
     */
    static void fallAt(GameScreen game, int x) throws Exception {
        player(game).setPos(x << 8, 304 << 8);
        for (int i = 0; i < 80 && number(game, "state") != 2; i++) {
            frames(1);
        }
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            GameState.frame();
        }
    }

    static void down(int keyCode) {
        GameState.menuScreen.keyPressed(keyCode);
    }

    static void up(int keyCode) {
        GameState.menuScreen.keyReleased(keyCode);
    }

    /**
     * Presses and lets go of a key, one frame each.
     */
    static void tap(int keyCode) {
        down(keyCode);
        frames(1);
        up(keyCode);
        frames(1);
    }

    /**
     * Holds a key for n frames.
     */
    static void hold(int keyCode, int n) {
        down(keyCode);
        frames(n);
        up(keyCode);
    }
}
