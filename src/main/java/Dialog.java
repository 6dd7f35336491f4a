import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * A text box. The text is cut into lines that fit width, and shown a page (as many lines as fit
 * height) at a time: update types out options[3] letters a frame (all at once when that is 0 or
 * less), then keeps the full page up for mode * 10 frames before the next one. Down and up turn
 * the pages at once. After the last page has stayed its time the box is finished.
 */
public final class Dialog {
    public int width;
    public int height;
    /**
     * 0 left, 1 right, 2 centred.
     */
    public int align;
    public int mode = 3;
    /**
     * {text argb, outline argb, pixels between lines, letters a frame}
     */
    public int[] options;
    private String[] lines = new String[0];
    private int page;
    private int shown;
    private int wait;
    private boolean finished;

    public Dialog(int type, int width, int height, int argb, int outlineArgb, int lineSpacing, int lettersPerFrame) {
        this.width = width;
        this.height = height;
        this.options = new int[]{argb, outlineArgb, lineSpacing, lettersPerFrame};
    }

    public final void clear() {
        lines = new String[0];
        page = 0;
        shown = 0;
        wait = 0;
        finished = false;
    }

    public final void setText(String text) {
        clear();
        Vector cut = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = start;
            int lastSpace = -1;
            while (end < text.length() && text.charAt(end) != '\n'
                    && (end == start || GameApp.textWidth(text.substring(start, end + 1)) <= width)) {
                if (text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            if (end < text.length() && text.charAt(end) != '\n' && lastSpace > start) {
                end = lastSpace + 1;
            }
            cut.addElement(text.substring(start, end));
            start = end < text.length() && text.charAt(end) == '\n' ? end + 1 : end;
            if (start == text.length()) {
                break;
            }
        }
        lines = new String[cut.size()];
        cut.copyInto(lines);
    }

    private int linesPerPage() {
        return Math.max(1, height / (GameApp.textHeight + options[2]));
    }

    private int pageLetters() {
        int letters = 0;
        for (int i = page * linesPerPage(); i < Math.min(lines.length, (page + 1) * linesPerPage()); i++) {
            letters += lines[i].length();
        }
        return letters;
    }

    private void turn(int pages) {
        int last = Math.max(0, (lines.length - 1) / linesPerPage());
        page = GameApp.clamp(page + pages, 0, last);
        shown = 0;
        wait = 0;
        finished = false;
    }

    public final void update() {
        if (GameState.held(8448)) {
            turn(1);
        } else if (GameState.held(4100)) {
            turn(-1);
        }
        if (finished) {
            return;
        }
        if (shown < pageLetters()) {
            shown += options[3] > 0 ? options[3] : pageLetters();
        } else if (++wait >= mode * 10) {
            if ((page + 1) * linesPerPage() < lines.length) {
                turn(1);
            } else {
                finished = true;
            }
        }
    }

    public final boolean isFinished() {
        return finished;
    }

    public final void paintAt(Graphics g, int x, int y) {
        int left = shown;
        int anchor = align == 2 ? Graphics.TOP | Graphics.HCENTER : align == 1 ? Graphics.TOP | Graphics.RIGHT : Graphics.TOP | Graphics.LEFT;
        int tx = align == 2 ? x + (width >> 1) : align == 1 ? x + width : x;
        for (int i = page * linesPerPage(); i < Math.min(lines.length, (page + 1) * linesPerPage()) && left > 0; i++) {
            String line = lines[i].length() > left ? lines[i].substring(0, left) : lines[i];
            left -= line.length();
            GameApp.drawString(g, line, tx, y + (i - page * linesPerPage()) * (GameApp.textHeight + options[2]), options[0], options[1], anchor);
        }
    }

    /**
     * Steps the box, then paints it.
     */
    public final void draw(Graphics g, int x, int y) {
        update();
        paintAt(g, x, y);
    }
}
