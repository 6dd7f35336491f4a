import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game's one Canvas: the frame loop that steps and paints the current Screen, the keys and
 * the pointer, screen switches, and the saved data.
 */
public final class GameState extends Canvas implements Runnable {
    public static GameState menuScreen;
    /**
     * Slot 0 of the saved data: [0] and [1] settings, [2] and [3] purchase counts, [4..9] stage
     * scores.
     */
    public static byte[] vars = new byte[10];
    /**
     * Slot 1: [0] the level to start, [1] continues, [2] the highest level reached.
     */
    private static byte[] values = new byte[3];
    private static final int FRAME_MILLIS = 80;
    static Screen screen;
    private static int nextScreen = 2;
    private static int frames;
    private static int pause;
    // keys: bit n is key n for 0..9, 12 up, 13 down, 14 left, 15 right, 16 and 17 the soft keys,
    // 18 fire. Events land in the *Events fields, and each frame takes them over.
    private static int keysDown;
    private static int pressedEvents;
    private static int releasedEvents;
    private static int keysPressed;
    private static int keysReleased;
    private static int frameKeys;
    private static boolean pointerEvent;
    private static int pointerEventX;
    private static int pointerEventY;
    private static boolean pointerPressed;
    private static int pointerX;
    private static int pointerY;
    private Thread thread;

    public GameState() {
        setFullScreenMode(true);
        reset(0);
        reset(1);
    }

    final void start() {
        thread = new Thread(this);
        thread.start();
    }

    final void stop() {
        thread = null;
    }

    public final void run() {
        while (thread == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            if (!GameApp.menuOpen) {
                frame();
            }
            long wait = FRAME_MILLIS + pause - (System.currentTimeMillis() - start);
            pause = 0;
            try {
                Thread.sleep(Math.max(wait, 5));
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * One frame: takes over this frame's input, switches screen when one was asked for, steps the
     * screen and paints it.
     */
    static final void frame() {
        synchronized (GameState.class) {
            keysPressed = pressedEvents;
            keysReleased = releasedEvents;
            frameKeys = keysDown;
            pointerPressed = pointerEvent;
            pointerX = pointerEventX;
            pointerY = pointerEventY;
            pressedEvents = 0;
            releasedEvents = 0;
            pointerEvent = false;
        }
        if (nextScreen != -1) {
            switchScreen();
        }
        if (screen != null) {
            screen.update();
            frames++;
        }
        menuScreen.repaint();
        menuScreen.serviceRepaints();
    }

    private static void switchScreen() {
        int id = nextScreen;
        nextScreen = -1;
        if (id == 0) {
            GameApp.midlet.notifyDestroyed();
            menuScreen.stop();
            return;
        }
        if (screen != null) {
            screen.hideNotify();
        }
        screen = null;
        GameApp.loadProgress = 0;
        menuScreen.repaint();
        menuScreen.serviceRepaints();
        screen = id == 6 ? (Screen) new GameScreen() : new GameScreen2(true);
        screen.showNotify();
        clear();
    }

    /**
     * Asks for a screen from the next frame on: 2 the title menu, 6 play, 0 leaves the game.
     */
    public static final void setScreen(byte id) {
        nextScreen = id;
    }

    /**
     * Shows page n of the menu on screen: the title menu, or the menu opened in play.
     */
    public static final void openScreen(byte n) {
        if (screen instanceof GameScreen2) {
            ((GameScreen2) screen).setState(n);
            ((GameScreen2) screen).updateInfoText();
        } else if (screen instanceof GameScreen) {
            ((GameScreen) screen).setMenuState(n);
            ((GameScreen) screen).updateMenu();
        }
    }

    /**
     * Drops the input taken for this frame, so that the key which changed the screen acts no
     * further. Both callers pass -2 as they leave a screen.
     */
    public static final void goTo(int screen) {
        clearInput();
    }

    /**
     * Sets the number the frame count goes on from.
     */
    public static final void setNext(int frame) {
        frames = frame;
    }

    /**
     * Holds the frame loop for that many milliseconds once.
     */
    public static final void setDelay(int millis) {
        pause = millis;
    }

    public static final int frameCount() {
        return frames;
    }

    protected final void paint(Graphics g) {
        Screen current = screen;
        if (current != null) {
            current.paint(g);
            return;
        }
        fillScreen(g, -16777216);
        GameApp.fillFrame(g, 20, getHeight() >> 1, getWidth() - 40, 10, 1, -1);
        GameApp.fillRect(g, 22, (getHeight() >> 1) + 2, (getWidth() - 44) * GameApp.loadProgress / 100, 6, -1);
    }

    public static final void fillScreen(Graphics g, int argb) {
        GameApp.fillRect(g, 0, 0, GameApp.screenWidth, GameApp.screenHeight, argb);
    }

    protected final void hideNotify() {
        GameApp.menuOpen = true;
        if (screen != null) {
            screen.hideNotify();
        }
    }

    protected final void showNotify() {
        GameApp.menuOpen = false;
        if (screen != null) {
            screen.showNotify();
        }
    }

    // ---- input

    private final int keyBit(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << (keyCode - KEY_NUM0);
        }
        if (keyCode == -6) {
            return 1 << 16;
        }
        if (keyCode == -7) {
            return 1 << 17;
        }
        try {
            switch (getGameAction(keyCode)) {
                case UP:
                    return 1 << 12;
                case DOWN:
                    return 1 << 13;
                case LEFT:
                    return 1 << 14;
                case RIGHT:
                    return 1 << 15;
                case FIRE:
                    return 1 << 18;
            }
        } catch (IllegalArgumentException e) {
        }
        return 0;
    }

    protected final void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        synchronized (GameState.class) {
            keysDown |= bit;
            pressedEvents |= bit;
        }
    }

    protected final void keyReleased(int keyCode) {
        int bit = keyBit(keyCode);
        synchronized (GameState.class) {
            keysDown &= ~bit;
            releasedEvents |= bit;
        }
    }

    protected final void pointerPressed(int x, int y) {
        synchronized (GameState.class) {
            pointerEvent = true;
            pointerEventX = x;
            pointerEventY = y;
        }
    }

    /**
     * A key of the mask went down since the last frame.
     */
    public static final boolean held(int mask) {
        return (keysPressed & mask) != 0;
    }

    /**
     * A key of the mask is down, or went down since the last frame.
     */
    public static final boolean pressed(int mask) {
        return ((frameKeys | keysPressed) & mask) != 0;
    }

    /**
     * A key of the mask was let go since the last frame.
     */
    public static final boolean released(int mask) {
        return (keysReleased & mask) != 0;
    }

    /**
     * The pointer went down inside the rect since the last frame.
     */
    public static final boolean inRect(int x, int y, int w, int h) {
        return pointerPressed && pointerX >= x && pointerX < x + w && pointerY >= y && pointerY < y + h;
    }

    /**
     * Forgets this frame's input, keys held down included.
     */
    public static final void clearInput() {
        keysPressed = 0;
        keysReleased = 0;
        frameKeys = 0;
        pointerPressed = false;
    }

    /**
     * Forgets all input, that of events not yet taken by a frame too.
     */
    public static final void clear() {
        synchronized (GameState.class) {
            clearInput();
            keysDown = 0;
            pressedEvents = 0;
            releasedEvents = 0;
            pointerEvent = false;
        }
    }

    // ---- saved data: record 1 holds slot 0, record 2 slot 1

    public static final byte getValue(int i) {
        return values[i];
    }

    public static final void setValue(int i, int v) {
        values[i] = (byte) v;
    }

    private static byte[] slot(int slot) {
        return slot == 0 ? vars : values;
    }

    public static final void save(int slot) {
        try {
            RecordStore store = RecordStore.openRecordStore("game", true);
            while (store.getNumRecords() < 2) {
                store.addRecord(new byte[0], 0, 0);
            }
            store.setRecord(slot + 1, slot(slot), 0, slot(slot).length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Reloads the slot from the record store; with nothing saved, slot 0 is all 0 and slot 1 is
     * no level to continue (-1), 2 continues, highest level -1.
     */
    public static final void reset(int slot) {
        byte[] data = slot == 0 ? new byte[10] : new byte[]{-1, 2, -1};
        try {
            RecordStore store = RecordStore.openRecordStore("game", true);
            if (store.getNumRecords() >= 2) {
                byte[] saved = store.getRecord(slot + 1);
                if (saved != null && saved.length == data.length) {
                    data = saved;
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        System.arraycopy(data, 0, slot(slot), 0, data.length);
    }

    /**
     * Writes every slot as it stands now.
     */
    public static final void resetAll() {
        save(0);
        save(1);
    }

    /**
     * Starts a change of the slot from what is saved.
     */
    public static final void beginChoice(int slot) {
        reset(slot);
    }

    /**
     * Commits the change of the slot.
     */
    public static final void endChoice(int slot) {
        save(slot);
    }
}
