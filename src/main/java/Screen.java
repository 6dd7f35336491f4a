import javax.microedition.lcdui.Graphics;

/**
 * One screen of the game. The canvas's frame loop calls update once per frame and then paint.
 */
public interface Screen {
    void update();

    void paint(Graphics g);

    void hideNotify();

    void showNotify();
}
