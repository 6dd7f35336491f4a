/*
 * Runs the game's main menu as one Screen. In state 0 the player moves through rows of entry codes
 * held in menuGraph, using keys or taps on three on-screen buttons. States 1 and 2 show a
 * scrolling text page. The constructor loads all images and texts, reports progress through
 * GameApp.loadProgress, then builds the rows. Each update calls processInput, which moves the
 * cursor and passes the chosen code to handleAction. Settings entries mark the screen dirty, so
 * GameState.endChoice(0) runs once when the player backs out of their row.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 implements Screen {
    private static final String[] STR_LEFT_RIGHT = new String[]{"<", ">"};
    private boolean loading = false;
    public byte state;
    public boolean fullMode;
    private Image backgroundImage;
    private Image overlayImage;
    private ImageRow hintRow;
    private Image[] images;
    /**
     * Text panel for states 1 and 2. Its size leaves 12 px across and 74 px down for the frame
     * that paintMenu draws around it at viewX+6, viewY+48.
     */
    private Dialog infoPanel = new Dialog(0, GameApp.viewWidth - 12, GameApp.viewHeight - 74, -16777216, -16777216, 0, 0);
    private int centerX = GameApp.viewX + (GameApp.viewWidth >> 1);
    /**
     * Vertical centre of the three touch buttons. The constructor moves it to mid-screen when not
     * in full mode.
     */
    private int buttonY = GameApp.viewY + GameApp.viewHeight - 32;
    /**
     * targetCodes[r] is the entry code that opens row r, and backing out of row r returns to the
     * cell holding it. For example, code 0 opens row 1 and code 2 opens row 3. Code 5 would open
     * row 2, but buildMenuGraph never fills row 2, so selecting it opens nothing.
     */
    private byte[] targetCodes = new byte[]{-1, 0, 5, 2};
    /**
     * One array of entry codes per row, with targetCodes.length rows. Rows that buildMenuGraph
     * leaves null are skipped by the lookups in processInput.
     */
    private byte[][] menuGraph;
    private ImageRow itemRow;
    private String[] texts;
    private ImageRow titleRow;
    /**
     * Cursor into menuGraph. The left/right wrap in processInput keeps currentCol inside the
     * current row.
     */
    public byte currentRow = 0;
    public byte currentCol = 0;
    /**
     * Set by the settings actions 6 to 11. Cleared after GameState.endChoice(0) runs on the next
     * back step.
     */
    private boolean dirty = false;

    /**
     * Rebuilds the rows from GameState, so each settings change calls it again. In full mode, row
     * 0 holds only the start entry, and row 1 depends on whether GameState value 0 is
     * non-negative. If it is, row 3 holds entry 17+count, the back entry 12, then one entry per
     * earlier slot. With count 2, row 3 is {19, 12, 17, 18}, and handleAction maps 19 to slot 2
     * and 17 to slot 0.
     */
    private void buildMenuGraph() {
        if (this.fullMode) {
            this.menuGraph[0] = new byte[]{0};
            if (GameState.getValue(0) >= 0) {
                this.menuGraph[1] = new byte[]{2, 1, 3, 4, 13};
                byte count = GameState.getValue(2);
                this.menuGraph[3] = new byte[(count + 2)];
                this.menuGraph[3][0] = (byte) (17 + count);
                this.menuGraph[3][1] = 12;
                for (int i = 2; i <= count + 1; i++) {
                    this.menuGraph[3][i] = (byte) ((i - 2) + 17);
                }
            } else {
                this.menuGraph[1] = new byte[]{1, 3, 4, 13};
            }
            // The next two writes place 23 and 24 at positions counted back from the end of the
            // array addEntry returns, so they depend on its new length.
            this.menuGraph[1] = GameApp.addEntry(this.menuGraph[1], this.menuGraph[1].length - 2, 2);
            this.menuGraph[1][this.menuGraph[1].length - 4] = 23;
            this.menuGraph[1][this.menuGraph[1].length - 3] = 24;
            this.menuGraph[1] = GameApp.addEntry(this.menuGraph[1], this.menuGraph[1].length - 2, -1);
            return;
        }
        // Outside full mode only row 1 is built. Backing out looks for code 0, finds no row
        // holding it, and leaves the cursor where it is.
        this.menuGraph[1] = new byte[]{14, 16, 15, 3, 13};
    }

    /**
     * Runs the side effect of one entry code and returns the code unchanged as processInput's
     * action. Codes with no case, such as 0, 2, 12 or 14 to 16, do nothing here and act only
     * through row navigation.
     */
    private int handleAction(int action) {
        switch (action) {
            // Clears GameState values 0 to 2, overwrites them with -2, 2 and -1, then calls
            // resetAll and switches to screen 6. loading stays set, so paint draws the loading
            // caption from then on.
            case 1:
                for (int i = 0; i < 3; i++) {
                    GameState.setValue(i, 0);
                }
                GameState.setValue(1, 2);
                GameState.setValue(0, -2);
                GameState.setValue(2, -1);
                GameState.resetAll();
                GameState.setScreen((byte) 6);
                this.loading = true;
                break;
            case 3:
                GameState.openScreen((byte) 1);
                break;
            case 4:
                GameState.openScreen((byte) 2);
                break;
            case 6:
                GameState.vars[0] = 1;
                this.dirty = true;
                buildMenuGraph();
                break;
            case 7:
                GameState.vars[0] = 2;
                this.dirty = true;
                buildMenuGraph();
                break;
            case 8:
                GameState.vars[0] = 3;
                this.dirty = true;
                buildMenuGraph();
                break;
            case 9:
                GameState.vars[0] = 0;
                this.dirty = true;
                buildMenuGraph();
                break;
            case 10:
            // Code 10 stores 1 and code 11 stores 0 in vars[1].
            case 11:
                GameState.vars[1] = (byte) (11 - action);
                this.dirty = true;
                buildMenuGraph();
                break;
            case 13:
                GameState.setScreen((byte) 0);
                break;
            // Codes 17 to 22 pick slot action-17 (0 to 5) inside a beginChoice/endChoice(1) pair,
            // then start screen 6 as code 1 does.
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
                GameState.beginChoice(1);
                GameState.setValue(0, action - 17);
                GameState.endChoice(1);
                GameState.setScreen((byte) 6);
                this.loading = true;
                break;
            case 23:
                openUrl(readPropertyOr("QQGameUrl", "http://wap.example/g/s?aid=g_cp_adver&amp;series=N73"));
                break;
            case 24:
                new ScoreForm(4).showForm();
                break;
        }
        return action;
    }

    /**
     * getAppProperty returns null for an absent key, so trim throws and the catch returns
     * defaultValue. A present value comes back trimmed.
     */
    private static final String readPropertyOr(String key, String defaultValue) {
        try {
            return GameApp.midlet.getAppProperty(key).trim();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Any exception from platformRequest is swallowed, so callers get no sign of failure.
     */
    public static final void openUrl(String url) {
        try {
            GameApp.midlet.platformRequest(url);
        } catch (Exception e) {
        }
    }

    public GameScreen2(boolean full) {
        this.fullMode = full;
        // Progress goes 5, 10, then 20+60/(25-i) while the 25 item images load. That gives 22 at
        // i=0, 32 at i=20 and 80 at i=24, then 80 is set again after the loop.
        GameApp.loadProgress = 5;
        GameApp.loadPak("/menu.pak");
        if (full) {
            this.backgroundImage = GameApp.loadImage(28);
            this.overlayImage = GameApp.loadImage(32);
        }
        GameApp.loadProgress = 10;
        // texts[0] is replaced below by the lines of /scripts.pak entry 2, joined with blank lines
        // and followed by a fixed contact and developer block. texts[1] keeps asset 34.
        this.texts = new String[]{GameApp.readText(GameApp.loadBytes(35)), GameApp.readText(GameApp.loadBytes(34))};
        String[] lines = GameApp.split(GameApp.readEntry("/scripts.pak", 2), '\n');
        this.texts[0] = lines[0];
        for (int i = 1; i < lines.length; i++) {
            this.texts[0] += "\n\n" + lines[i];
        }
        this.texts[0] += "\n\n\n客服电话:\n";
        this.texts[0] += "010-55501234\n";
        this.texts[0] += "客服EMAIL:\n";
        this.texts[0] += "service@publisher.example\n";
        this.texts[0] += "\n";
        this.texts[0] += "开发商:\n";
        this.texts[0] += "示例工作室\n";
        this.titleRow = new ImageRow();
        this.titleRow.add(GameApp.loadImage(33));
        this.itemRow = new ImageRow();
        for (int i = 0; i < 25; i++) {
            this.itemRow.add(GameApp.loadImage(i));
            GameApp.loadProgress = 20 + (60 / (25 - i));
        }
        GameApp.loadProgress = 80;
        this.hintRow = new ImageRow();
        this.hintRow.add(GameApp.loadImage(29));
        // As paintMenu uses them: 0 is the strip tiled along top and bottom, 1 the top corners, 2
        // the bottom-right corner, and 3 and 4 the headings for states 1 and 2.
        this.images = new Image[5];
        this.images[0] = GameApp.loadImage(25);
        this.images[1] = GameApp.loadImage(26);
        this.images[2] = GameApp.loadImage(27);
        this.images[3] = GameApp.loadImage(30);
        this.images[4] = GameApp.loadImage(31);
        GameApp.finishLoading();
        // Must be allocated before buildMenuGraph writes into its rows.
        this.menuGraph = new byte[this.targetCodes.length][];
        if (!full) {
            this.currentRow = 1;
            this.buttonY = GameApp.viewY + (GameApp.viewHeight >> 1);
        }
        buildMenuGraph();
        updateInfoText();
    }

    public GameScreen2() {
        this(true);
    }

    /**
     * Only stores the state. updateInfoText must be called afterwards for the panel to show the
     * matching text.
     */
    public final void setState(int s) {
        this.state = (byte) s;
    }

    /**
     * Empties the panel. For state 1 or 2 it then loads texts[0] or texts[1] with that page's
     * alignment and mode; in any other state the panel stays empty.
     */
    public final void updateInfoText() {
        this.infoPanel.clear();
        switch (this.state) {
            case 1:
                this.infoPanel.align = 0;
                this.infoPanel.setText(this.texts[0]);
                this.infoPanel.mode = 6;
                return;
            case 2:
                this.infoPanel.align = 2;
                this.infoPanel.setText(this.texts[1]);
                this.infoPanel.mode = 3;
                return;
            default:
                return;
        }
    }

    /**
     * Both branches call processInput and drop its return value.
     */
    public final void update() {
        switch (this.state) {
            case 0:
                processInput();
                return;
            default:
                processInput();
                return;
        }
    }

    /**
     * Handles one frame of input and returns the entry code acted on, or -1. The centre button
     * spans centerX±43. The arrow buttons are 28 px boxes starting at centerX-70 and centerX+42.
     * All three are 23 px high around buttonY.
     */
    public final int processInput() {
        int action = -1;
        switch (this.state) {
            case 0:
                // back: move to the row holding the entry that opened the current row
                if ((this.currentRow != 0 && GameState.held(131072)) || (this.menuGraph[this.currentRow][this.currentCol] == 12 && (GameState.held(327712) || GameState.inRect(this.centerX - 43, this.buttonY - 11, 86, 23)))) {
                    if (this.dirty) {
                        GameState.endChoice(0);
                        this.dirty = false;
                    }
                    // Scans rows top to bottom for the first cell holding the code that opened the
                    // current row, and moves the cursor there. If no cell matches, the cursor
                    // stays put.
                    byte y = 0;
                    boolean success = false;
                    while (y < this.menuGraph.length) {
                        if (this.menuGraph[y] != null) {
                            byte x = 0;
                            while (x < this.menuGraph[y].length) {
                                if (this.menuGraph[y][x] == this.targetCodes[this.currentRow]) {
                                    this.currentRow = y;
                                    this.currentCol = x;
                                    success = true;
                                    break;
                                }
                                x = (byte) (x + 1);
                            }
                            if (success) {
                                break;
                            }
                        }
                        y = (byte) (y + 1);
                    }
                    return action;
                }
                // On row 0, held(-1) also counts as confirm.
                if (GameState.held(327712) || GameState.inRect(this.centerX - 43, this.buttonY - 11, 86, 23) || (this.currentRow == 0 && GameState.held(-1))) {
                    // handleAction may rebuild menuGraph, so the sub-row lookup below reads the
                    // rebuilt rows.
                    action = handleAction(this.menuGraph[this.currentRow][this.currentCol]);
                    // open the sub-row belonging to the chosen entry, if any
                    byte target = 0;
                    while (target < this.targetCodes.length) {
                        if (this.menuGraph[this.currentRow][this.currentCol] == this.targetCodes[target] && this.menuGraph[target] != null) {
                            this.currentRow = target;
                            this.currentCol = 0;
                            break;
                        }
                        target = (byte) (target + 1);
                    }
                } else if (GameState.held(16400) || GameState.inRect(this.centerX - 70, this.buttonY - 11, 28, 23)) {
                    // Left wraps from the first entry to the last: in a 5-entry row, column 0
                    // becomes 4.
                    this.currentCol = (byte) (this.currentCol - 1);
                    if (this.currentCol < 0) {
                        this.currentCol = (byte) (this.menuGraph[this.currentRow].length - 1);
                    }
                } else if (GameState.held(32832) || GameState.inRect((this.centerX + 70) - 28, this.buttonY - 11, 28, 23)) {
                    this.currentCol = (byte) (this.currentCol + 1);
                    if (this.currentCol >= this.menuGraph[this.currentRow].length) {
                        this.currentCol = 0;
                    }
                }
                return action;
            case 1:
            case 2:
                this.infoPanel.update();
                // The back key or a tap in the 22 px square at the bottom-right corner leaves
                // through GameState.openScreen(0).
                if (GameState.held(131072) || GameState.inRect((GameApp.viewX + GameApp.viewWidth) - 22, (GameApp.viewY + GameApp.viewHeight) - 22, 22, 22)) {
                    GameState.openScreen((byte) 0);
                }
                return -1;
            default:
                return -1;
        }
    }

    public final void paint(Graphics g) {
        switch (this.state) {
            // Only state 0 gets the full-screen background and overlay. States 1 and 2 paint their
            // own frame in paintMenu.
            case 0:
                GameState.fillScreen(g, -16777216);
                GameApp.drawImage(g, this.backgroundImage, GameApp.viewX, GameApp.viewY, GameApp.viewWidth, GameApp.viewHeight, 0, 3);
                GameApp.drawImage(g, this.overlayImage, GameApp.viewX, GameApp.viewY, GameApp.viewWidth, GameApp.viewHeight - 1, 0, 33);
                break;
        }
        paintMenu(g);
        if (this.loading) {
            GameApp.drawText(g, "载入中...", -16776961, -14540254, this.centerX, this.buttonY - 30, 0, 0, 0, 3);
        }
    }

    public final void paintMenu(Graphics g) {
        switch (this.state) {
            case 0:
                // On row 0 the entry blinks, visible 4 of every 6 frames. Other rows show it
                // steadily over the hint image.
                if (this.currentRow != 0 || GameState.frameCount() % 6 < 4) {
                    if (this.currentRow != 0) {
                        this.hintRow.paintRow(g, 0, this.centerX, this.buttonY, 0, 0, 0, 3);
                    }
                    this.itemRow.paintRow(g, this.menuGraph[this.currentRow][this.currentCol], this.centerX, this.buttonY, 0, 0, 0, 3);
                }
                // Arrows appear only when the row has more than one entry. Their distance from
                // centre is 67 minus a FixedMath.sin term of the frame count, so they sway near
                // the arrow buttons.
                if (this.menuGraph[this.currentRow].length > 1) {
                    int offset = 67 - ((FixedMath.sin((GameState.frameCount() * 30) << 8) * 3) >> 8);
                    this.titleRow.paintRow(g, 0, this.centerX - offset, this.buttonY, 0, 0, 0, 6);
                    this.titleRow.paintRow(g, 0, this.centerX + offset, this.buttonY, 0, 0, 2, 10);
                    return;
                }
                return;
            case 1:
            case 2:
                // Draws the text page in layers: fill, strip along the top and bottom edges,
                // corner images, the state's heading, the panel, then the title row bobbing along
                // the bottom edge by a sine offset.
                GameState.fillScreen(g, -2567231);
                GameApp.drawTiled(g, this.images[0], GameApp.viewX, GameApp.viewY, GameApp.viewWidth, this.images[0].getHeight(), 0);
                GameApp.drawTiled(g, this.images[0], GameApp.viewX, (GameApp.viewY + GameApp.viewHeight) - this.images[0].getHeight(), GameApp.viewWidth, this.images[0].getHeight(), 0);
                GameApp.drawImage(g, this.images[2], GameApp.viewX + GameApp.viewWidth, (GameApp.viewY + GameApp.viewHeight) - this.images[0].getHeight(), 0, 0, 0, 40);
                GameApp.drawImage(g, this.images[1], GameApp.viewX, GameApp.viewY, 0, 0, 0, 20);
                GameApp.drawImage(g, this.images[1], GameApp.viewX, GameApp.viewY, GameApp.viewWidth, 0, 2, 24);
                GameApp.drawImage(g, this.images[this.state == 1 ? 3 : 4], GameApp.viewX + (GameApp.viewWidth >> 1), GameApp.viewY + 34, 0, 0, 0, 3);
                this.infoPanel.paintAt(g, GameApp.viewX + 6, GameApp.viewY + 48);
                this.titleRow.paintRow(g, 0, GameApp.viewX + 5, GameApp.viewY, GameApp.viewWidth - 10, (GameApp.viewHeight - 2) + ((FixedMath.sin((GameState.frameCount() << 8) << 4) * 2) >> 8), 6, 40);
                return;
            default:
                return;
        }
    }

    public final void hideNotify() {
    }

    public final void showNotify() {
    }
}
