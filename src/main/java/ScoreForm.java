/*
 * Shows a score form whose pages 0 to 6 are rebuilt in place by showPage, with titles and texts
 * taken from the lines of /s.pak entry 2. commandAction moves between pages according to the
 * current page and which of the two commands was pressed. Confirming page 1 starts run on a new
 * thread. run builds a score line from playerName and the stage values in GameState.vars and sends
 * it through GameApp.submitScore. It then shows page 2 when the result is 1, or page 3 otherwise.
 * The submitting flag blocks a second upload while one runs.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class ScoreForm extends Form implements CommandListener, Runnable {
    private String[] labels;
    private Command leftCommand;
    private Command rightCommand;
    private int page;
    private int points;
    private int level;
    /**
     * Static, so the name typed on page 1 prefills the field in later forms too.
     */
    private static String playerName = "";
    /**
     * Also the start page. It sets page 0's back action: mode 0 returns to the main screen, any
     * other mode goes to page 5.
     */
    private int mode;
    /**
     * Set on the UI thread when an upload starts. Cleared on the upload thread after the result
     * page is shown.
     */
    private boolean submitting = false;

    public ScoreForm(int mode, int level, int points) {
        super("");
        this.level = level;
        this.points = points;
        setup(mode);
    }

    /**
     * Leaves level and points at 0. They appear only on page 0 in mode 0.
     */
    public ScoreForm(int mode) {
        super("");
        setup(mode);
    }

    private void setup(int mode) {
        this.mode = mode;
        // labels[p] is the title of page p. Higher indices hold command captions and page texts.
        this.labels = GameApp.split(GameApp.readEntry("/s.pak", 2), '\n');
        setCommandListener(this);
        showPage(mode);
    }

    public final void showForm() {
        Display.getDisplay(GameApp.midlet).setCurrent(this);
    }

    private static void showMainScreen() {
        Display.getDisplay(GameApp.midlet).setCurrent(GameState.menuScreen);
        GameApp.menuOpen = false;
    }

    /**
     * Clears all items and both previous commands, then rebuilds the given page. Pages 4 and 6 add
     * only a back command.
     */
    private void showPage(int page) {
        deleteAll();
        // MIDP gives removeCommand no effect for null, which would cover the first call before any
        // command exists, but MicroEmulator throws for null, so null is skipped here.
        if (this.leftCommand != null) {
            removeCommand(this.leftCommand);
        }
        if (this.rightCommand != null) {
            removeCommand(this.rightCommand);
        }
        this.page = page;
        setTitle(this.labels[page]);
        switch (page) {
            case 0:
                this.leftCommand = new Command(this.labels[7], Command.OK, 1);
                this.rightCommand = this.mode == 0 ? new Command(this.labels[8], Command.BACK, 1) : new Command(this.labels[26], Command.BACK, 1);
                addCommand(this.leftCommand);
                addCommand(this.rightCommand);
                append(this.labels[9] + "\n");
                // In mode 0 the summary also lists the points and the level's stage value before
                // the stage sum and the score.
                append((this.mode == 0 ? this.labels[10] + this.points + "\n" + this.labels[11] + getStageValue(this.level) + "\n" : "") + this.labels[12] + sumStages() + "\n" + this.labels[13] + computeScore());
                return;
            case 1:
                // Numeric field of up to 13 characters, prefilled with the last name entered.
                append(new TextField(this.labels[14], playerName, 13, TextField.NUMERIC));
                this.leftCommand = new Command(this.labels[15], Command.OK, 1);
                this.rightCommand = new Command(this.labels[16], Command.BACK, 1);
                addCommand(this.leftCommand);
                addCommand(this.rightCommand);
                return;
            case 2:
                append(this.labels[17] + "\n" + this.labels[18] + this.labels[19]);
                this.leftCommand = new Command(this.labels[22], Command.OK, 1);
                addCommand(this.leftCommand);
                this.rightCommand = new Command(this.labels[23], Command.BACK, 1);
                addCommand(this.rightCommand);
                return;
            case 3:
                append(this.labels[24]);
                this.leftCommand = new Command(this.labels[25], Command.OK, 1);
                this.rightCommand = new Command(this.labels[23], Command.BACK, 1);
                addCommand(this.leftCommand);
                addCommand(this.rightCommand);
                return;
            case 4:
                String text = "";
                // One line per stage 0 to 5, built from labels 27, 28+i and 38 and that stage's
                // value.
                for (int i = 0; i < 6; i++) {
                    text += this.labels[27] + this.labels[28 + i] + this.labels[38] + getStageValue(i) + "\n";
                }
                append(text + this.labels[12] + sumStages() + "\n" + this.labels[13] + computeScore());
                this.rightCommand = new Command(this.labels[26], Command.BACK, 1);
                addCommand(this.rightCommand);
                return;
            case 5:
                append(this.labels[18] + this.labels[19]);
                this.leftCommand = new Command(this.labels[22], Command.OK, 1);
                addCommand(this.leftCommand);
                this.rightCommand = new Command(this.labels[26], Command.BACK, 1);
                addCommand(this.rightCommand);
                return;
            case 6:
                append(this.labels[43]);
                this.rightCommand = new Command(this.labels[23], Command.BACK, 1);
                addCommand(this.rightCommand);
                return;
            default:
                return;
        }
    }

    public final void commandAction(Command c, Displayable d) {
        switch (this.page) {
            case 0:
                if (c != this.leftCommand) {
                    if (c == this.rightCommand) {
                        if (this.mode == 0) {
                            showMainScreen();
                            return;
                        } else {
                            showPage(5);
                            return;
                        }
                    }
                    return;
                }
                showPage(1);
                return;
            case 1:
                // During an upload, page is still 1 but the form has no items, so this check also
                // keeps get(0) from being called on an empty form.
                if (!this.submitting) {
                    // Read before the command is checked, so going back to page 0 also keeps the
                    // edited name.
                    playerName = ((TextField) get(0)).getString().trim();
                    if (c == this.leftCommand) {
                        this.submitting = true;
                        // The page is cleared before the upload starts, so its result page stays.
                        deleteAll();
                        append("正在上传,请等待");
                        startUpload();
                        return;
                    } else if (c == this.rightCommand) {
                        showPage(0);
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case 2:
                if (c == this.leftCommand) {
                    // labels[21] is handed to the platform as a URL.
                    GameScreen2.openUrl(this.labels[21]);
                    return;
                } else if (c == this.rightCommand) {
                    showPage(0);
                    return;
                } else {
                    return;
                }
            case 3:
                if (c == this.leftCommand) {
                    // Retries the upload from the failure page, unless one is running.
                    if (!this.submitting) {
                        this.submitting = true;
                        startUpload();
                    }
                    return;
                } else if (c == this.rightCommand) {
                    showPage(1);
                    return;
                } else {
                    return;
                }
            case 4:
                if (c == this.rightCommand) {
                    showPage(0);
                    return;
                }
                return;
            case 5:
                if (c == this.leftCommand) {
                    GameScreen2.openUrl(this.labels[21]);
                    return;
                } else if (c == this.rightCommand) {
                    showPage(6);
                    return;
                } else {
                    return;
                }
            case 6:
                if (c == this.rightCommand) {
                    showMainScreen();
                    return;
                }
                return;
            default:
                return;
        }
    }

    public final void run() {
        // An empty name is sent as 0. The line is labels[40], the name and computeScore()
        // separated by spaces.
        String score = this.labels[40] + " " + (playerName.equals("") ? "0" : playerName) + " " + computeScore();
        String encoded = GameApp.encode(score);
        // check code: first two and last two characters of the encoded score line
        String code = encoded.substring(0, 2) + encoded.substring(encoded.length() - 2);
        // The DeviceInfo constructor runs before the static getInfo. deviceInfo[0] prefixes the
        // command and deviceInfo[1] is submitScore's second argument.
        new DeviceInfo(GameApp.midlet);
        String[] deviceInfo = DeviceInfo.getInfo();
        String command = deviceInfo[0] + " " + score + " " + code + this.labels[41];
        int result = GameApp.submitScore(command, deviceInfo[1]);
        showPage(result == 1 ? 2 : 3);
        // Cleared only after the result page is built, so page 1 commands that arrive meanwhile
        // are still ignored.
        this.submitting = false;
    }

    /**
     * Starts run on a new thread, so submitScore does not run inside the command callback.
     */
    private void startUpload() {
        new Thread(this).start();
    }

    /**
     * Stages 0 to 5 map to GameState.vars[4] to vars[9].
     */
    private static int getStageValue(int stage) {
        return GameState.vars[4 + stage];
    }

    /**
     * Adds vars[4] to vars[9], from stage 5 down to 0, without any bounds.
     */
    private static int sumStages() {
        int total = 0;
        int i = 6;
        while (true) {
            i--;
            if (i < 0) {
                return total;
            }
            total += GameState.vars[4 + i];
        }
    }

    /**
     * Same loop as sumStages, but each stage value and then the total pass through GameApp.clamp
     * with bounds 0 and 100.
     */
    private static int computeScore() {
        int total = 0;
        int i = 6;
        while (true) {
            i--;
            if (i < 0) {
                return GameApp.clamp(total, 0, 100);
            }
            total += GameApp.clamp(GameState.vars[4 + i], 0, 100);
        }
    }
}
