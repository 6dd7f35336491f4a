import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The MIDlet, and the helpers every screen shares: the screen's geometry, the .pak resources,
 * drawing, small rules and the SMS sends.
 */
public final class GameApp extends MIDlet {
    public static GameApp midlet;
    public static int screenWidth;
    public static int screenHeight;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int textHeight;
    public static boolean showHelp;
    /**
     * True while another Displayable covers the canvas: the frame loop does not step the game then.
     */
    public static boolean menuOpen;
    /**
     * 0 to 100 while a screen is built; the canvas shows it.
     */
    public static int loadProgress;
    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private static final Random random = new Random();
    private static byte[] pak;
    private static int[] pakOffsets;

    public GameApp() {
        midlet = this;
    }

    protected final void startApp() {
        if (GameState.menuScreen == null) {
            GameState canvas = new GameState();
            screenWidth = canvas.getWidth();
            screenHeight = canvas.getHeight();
            viewWidth = screenWidth;
            viewHeight = screenHeight;
            textHeight = font.getHeight();
            GameState.menuScreen = canvas;
            canvas.start();
        }
        if (!menuOpen) {
            Display.getDisplay(this).setCurrent(GameState.menuScreen);
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        GameState.menuScreen.stop();
    }

    // ---- resources: a .pak holds numbered entries, u16 count, then s32 lengths, then the bytes

    public static final void loadPak(String path) {
        pak = readAll(path);
        int count = ((pak[0] & 0xff) << 8) | (pak[1] & 0xff);
        pakOffsets = new int[count + 1];
        pakOffsets[0] = 2 + 4 * count;
        for (int i = 0; i < count; i++) {
            int at = 2 + 4 * i;
            int length = ((pak[at] & 0xff) << 24) | ((pak[at + 1] & 0xff) << 16) | ((pak[at + 2] & 0xff) << 8) | (pak[at + 3] & 0xff);
            pakOffsets[i + 1] = pakOffsets[i] + length;
        }
    }

    public static final Image loadImage(int i) {
        return Image.createImage(pak, pakOffsets[i], pakOffsets[i + 1] - pakOffsets[i]);
    }

    public static final byte[] loadBytes(int i) {
        byte[] bytes = new byte[pakOffsets[i + 1] - pakOffsets[i]];
        System.arraycopy(pak, pakOffsets[i], bytes, 0, bytes.length);
        return bytes;
    }

    public static final void finishLoading() {
        pak = null;
        pakOffsets = null;
        loadProgress = 100;
    }

    /**
     * Entry i of the pak at path, read without touching the pak loaded by loadPak.
     */
    public static final byte[] readEntry(String path, int i) {
        try {
            DataInputStream in = new DataInputStream(GameApp.class.getResourceAsStream(path));
            int count = in.readUnsignedShort();
            int skip = 0;
            int length = 0;
            for (int n = 0; n < count; n++) {
                int entryLength = in.readInt();
                if (n < i) {
                    skip += entryLength;
                } else if (n == i) {
                    length = entryLength;
                }
            }
            while (skip > 0) {
                skip -= in.skipBytes(skip);
            }
            byte[] bytes = new byte[length];
            in.readFully(bytes);
            in.close();
            return bytes;
        } catch (Exception e) {
            throw new RuntimeException(path + " " + i + ": " + e);
        }
    }

    private static byte[] readAll(String path) {
        try {
            InputStream in = GameApp.class.getResourceAsStream(path);
            byte[] buffer = new byte[4096];
            byte[] bytes = new byte[0];
            int n;
            while ((n = in.read(buffer)) > 0) {
                byte[] grown = new byte[bytes.length + n];
                System.arraycopy(bytes, 0, grown, 0, bytes.length);
                System.arraycopy(buffer, 0, grown, bytes.length, n);
                bytes = grown;
            }
            in.close();
            return bytes;
        } catch (Exception e) {
            throw new RuntimeException(path + ": " + e);
        }
    }

    public static final String readText(byte[] bytes) {
        try {
            return new String(bytes, "UTF-8");
        } catch (Exception e) {
            return new String(bytes);
        }
    }

    /**
     * The entry's text cut at each separator; a '\r' before a line break is dropped.
     */
    public static final String[] split(byte[] bytes, char separator) {
        String text = readText(bytes);
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf(separator, start)) != -1) {
            parts.addElement(trimReturn(text.substring(start, end)));
            start = end + 1;
        }
        parts.addElement(trimReturn(text.substring(start)));
        String[] lines = new String[parts.size()];
        parts.copyInto(lines);
        return lines;
    }

    private static String trimReturn(String line) {
        return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
    }

    public static final int textWidth(String text) {
        return font.stringWidth(text);
    }

    // ---- drawing; colours are 0xAARRGGBB, the alpha byte is not drawn

    public static final void fillRect(Graphics g, int x, int y, int w, int h, int argb) {
        g.setColor(argb & 0xffffff);
        g.fillRect(x, y, w, h);
    }

    public static final void fillFrame(Graphics g, int x, int y, int w, int h, int thickness, int argb) {
        g.setColor(argb & 0xffffff);
        for (int i = 0; i < thickness; i++) {
            g.drawRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i);
        }
    }

    /**
     * Places img in the box (x, y, w, h) by the anchor: left, centre or right edge of the box, and
     * its top, middle or bottom. A null image draws nothing.
     */
    public static final void drawImage(Graphics g, Image img, int x, int y, int w, int h, int transform, int anchor) {
        if (img == null) {
            return;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, anchorX(x, w, anchor), anchorY(y, h, anchor), anchor);
    }

    private static int anchorX(int x, int w, int anchor) {
        return (anchor & Graphics.HCENTER) != 0 ? x + (w >> 1) : (anchor & Graphics.RIGHT) != 0 ? x + w : x;
    }

    private static int anchorY(int y, int h, int anchor) {
        return (anchor & Graphics.VCENTER) != 0 ? y + (h >> 1) : (anchor & Graphics.BOTTOM) != 0 ? y + h : y;
    }

    /**
     * Repeats img across the box, cut at its edges.
     */
    public static final void drawTiled(Graphics g, Image img, int x, int y, int w, int h, int transform) {
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        boolean turned = transform >= 4;
        int iw = turned ? img.getHeight() : img.getWidth();
        int ih = turned ? img.getWidth() : img.getHeight();
        for (int ty = y; ty < y + h; ty += ih) {
            for (int tx = x; tx < x + w; tx += iw) {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Draws the part (sx, sy, sw, sh) of img with its top-left corner at (x, y).
     */
    public static final void drawGauge(Graphics g, Image img, int sx, int sy, int sw, int sh, int x, int y) {
        sw = Math.min(sw, img.getWidth() - sx);
        sh = Math.min(sh, img.getHeight() - sy);
        if (sw > 0 && sh > 0) {
            g.drawRegion(img, sx, sy, sw, sh, 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Text in argb with a one-pixel outline in outlineArgb, when that has any colour.
     */
    public static final void drawString(Graphics g, String text, int x, int y, int argb, int outlineArgb, int anchor) {
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        g.setFont(font);
        if ((outlineArgb & 0xffffff) != 0) {
            g.setColor(outlineArgb & 0xffffff);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x, y - 1, anchor);
            g.drawString(text, x, y + 1, anchor);
        }
        g.setColor(argb & 0xffffff);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Text placed at a point by the anchor; the box arguments are 0 at every caller.
     */
    public static final void drawText(Graphics g, String text, int argb, int outlineArgb, int x, int y, int w, int h, int transform, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
            y -= textHeight >> 1;
        }
        drawString(g, text, anchorX(x, w, anchor), anchorY(y, h, anchor), argb, outlineArgb, anchor);
    }

    /**
     * Text drawn from a row of images: character c is image c - firstChar, spacing pixels apart.
     */
    public static final void drawText(Graphics g, ImageRow font, char firstChar, int spacing, String text, int x, int y, int w, int h, int anchor) {
        int width = -spacing;
        int height = 0;
        for (int i = 0; i < text.length(); i++) {
            width += font.width(text.charAt(i) - firstChar) + spacing;
            height = Math.max(height, font.height(text.charAt(i) - firstChar));
        }
        int left = anchorX(x, w, anchor) - ((anchor & Graphics.HCENTER) != 0 ? width >> 1 : (anchor & Graphics.RIGHT) != 0 ? width : 0);
        int top = anchorY(y, h, anchor) - ((anchor & Graphics.VCENTER) != 0 ? height >> 1 : (anchor & Graphics.BOTTOM) != 0 ? height : 0);
        for (int i = 0; i < text.length(); i++) {
            int c = text.charAt(i) - firstChar;
            font.draw(g, c, left, top);
            left += font.width(c) + spacing;
        }
    }

    /**
     * A caption in a corner of the box (x, y, w, h), over a plate of bgArgb at the given alpha.
     */
    public static final void drawLabel(Graphics g, String text, int argb, int bgArgb, int x, int y, int w, int h, int alpha, int anchor) {
        int tw = textWidth(text) + 4;
        int px = anchorX(x, w, anchor) - ((anchor & Graphics.RIGHT) != 0 ? tw : (anchor & Graphics.HCENTER) != 0 ? tw >> 1 : 0);
        int py = anchorY(y, h, anchor) - ((anchor & Graphics.BOTTOM) != 0 ? textHeight : (anchor & Graphics.VCENTER) != 0 ? textHeight >> 1 : 0);
        int[] plate = new int[tw * textHeight];
        for (int i = 0; i < plate.length; i++) {
            plate[i] = (alpha << 24) | (bgArgb & 0xffffff);
        }
        g.drawRGB(plate, 0, tw, px, py, tw, textHeight, true);
        drawString(g, text, px + 2, py, argb, 0, Graphics.TOP | Graphics.LEFT);
    }

    // ---- rules

    public static final boolean hasFlag(int value, int mask) {
        return (value & mask) != 0;
    }

    public static final int randomRange(int lo, int hi) {
        return lo + (random.nextInt() >>> 1) % (hi - lo + 1);
    }

    public static final int clamp(int v, int lo, int hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    /**
     * n > 0 opens n zero slots at index at; n < 0 removes -n entries from there.
     */
    public static final byte[] addEntry(byte[] row, int at, int n) {
        byte[] result = new byte[row.length + n];
        System.arraycopy(row, 0, result, 0, at);
        if (n > 0) {
            System.arraycopy(row, at, result, at + n, row.length - at);
        } else {
            System.arraycopy(row, at - n, result, at, row.length - at + n);
        }
        return result;
    }

    // ---- SMS, through the phone's messaging API

    /**
     * Sends a purchase message; 1 when it went out.
     */
    public static final int sendSms(String text, String number) {
        return send(text, number);
    }

    /**
     * Sends the score message; 1 when it went out.
     */
    public static final int submitScore(String command, String number) {
        return send(command, number);
    }

    private static int send(String text, String number) {
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open("sms://" + number);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            connection.send(message);
            return 1;
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                connection.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The score line as hex, each byte folded into a running check sum, so that its last
     * characters depend on every character of the line.
     */
    public static final String encode(String text) {
        byte[] bytes;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (Exception e) {
            bytes = text.getBytes();
        }
        StringBuffer out = new StringBuffer();
        int sum = 0;
        for (int i = 0; i < bytes.length; i++) {
            sum = (sum * 31 + (bytes[i] & 0xff)) & 0xff;
            out.append("0123456789ABCDEF".charAt(sum >> 4)).append("0123456789ABCDEF".charAt(sum & 15));
        }
        return out.toString();
    }
}
