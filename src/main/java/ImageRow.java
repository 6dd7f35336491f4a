import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A row of images drawn by index: the menu's pictures and the actors' sprites.
 */
public final class ImageRow {
    private final Vector images = new Vector();

    public final void add(Image image) {
        images.addElement(image);
    }

    public final Image image(int i) {
        return (Image) images.elementAt(i);
    }

    public final int width(int i) {
        return image(i).getWidth();
    }

    public final int height(int i) {
        return image(i).getHeight();
    }

    /**
     * Image i placed in the box (x, y, w, h) by the anchor.
     */
    public final void paintRow(Graphics g, int i, int x, int y, int w, int h, int transform, int anchor) {
        GameApp.drawImage(g, image(i), x, y, w, h, transform, anchor);
    }

    public final void draw(Graphics g, int i, int x, int y) {
        draw(g, i, x, y, 0);
    }

    public final void draw(Graphics g, int i, int x, int y, int transform) {
        paintRow(g, i, x, y, 0, 0, transform, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Image i repeated across the box.
     */
    public final void draw(Graphics g, int i, int x, int y, int w, int h, int transform) {
        GameApp.drawTiled(g, image(i), x, y, w, h, transform);
    }
}
