/*
 * Checks the score form, ScoreForm, whose pages are switched by its left and right commands. After
 * stage 1 it shows the score, takes a number and uploads it by SMS; from the title's scores entry
 * it lists the stages and leads back to the menu. The SMS Connection prints each message to
 * System.out and fails unless paid is set, so uploads are read from captured output. unpaid()
 * clears the flag after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import org.junit.After;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

public class ScoreTest {
    @After
    public void unpaid() {
        Connection.paid = false;
    }

    /**
     * Joins the text of every item, each taken as a StringItem.
     */
    private static String text(ScoreForm form) {
        String text = "";
        for (int i = 0; i < form.size(); i++) {
            text += ((StringItem) form.get(i)).getText();
        }
        return text;
    }

    /**
     * Fires the command held in the named private field, as the device would.
     */
    private static void command(ScoreForm form, String which) throws Exception {
        form.commandAction((Command) Play.field(form, which), form);
    }

    /**
     * Runs the upload of the name page and waits for its result page. The presses are all made
     * while the upload is held at its message, so that it is still running.
     */
    private static String upload(ScoreForm form, String command, int presses) throws Exception {
        // System.out is swapped for a stream on a buffer. Because println locks its PrintStream,
        // holding that lock keeps the upload waiting at its message until all presses are made.
        PrintStream out = System.out;
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        PrintStream held = new PrintStream(sent, true);
        System.setOut(held);
        synchronized (held) {
            for (int i = 0; i < presses; i++) {
                command(form, command);
            }
            Thread.sleep(100);
        }
        // Waits up to 100 times 20 ms for the message to be printed, then 100 ms more for the
        // result page, before restoring System.out.
        for (int i = 0; i < 100 && sent.size() == 0; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
        System.setOut(out);
        return sent.toString();
    }

    @Test
    public void afterStageOneTheFormShowsTheScoreAndUploadsIt() throws Exception {
        GameScreen game = Play.play(1);
        Play.toTheExit(game);
        ScoreForm form = (ScoreForm) Play.shown();
        String[] labels = (String[]) Play.field(form, "labels");
        assertEquals(labels[0], form.getTitle());
        // Stage 1 scores 15, so 15 follows each of labels 10 to 13.
        assertTrue(text(form), text(form).endsWith(labels[10] + "15\n" + labels[11] + "15\n" + labels[12] + "15\n" + labels[13] + "15"));
        command(form, "leftCommand");
        assertEquals(labels[1], form.getTitle());
        ((TextField) form.get(0)).setString("1380011");
        // Unpaid, the message is printed but the send fails and the form is left on page 3.
        assertTrue(upload(form, "leftCommand", 1).indexOf("SCORE " + labels[40] + " 1380011 15 ") >= 0);
        assertEquals(3, Play.number(form, "page"));
        Connection.paid = true;
        // retry pressed twice while its upload runs sends one message
        String sms = upload(form, "leftCommand", 2);
        assertEquals(2, Play.number(form, "page"));
        // The pattern allows only one message, ending in four hex digits, labels[41] and trailing
        // space, so the second press sent nothing.
        assertTrue(sms, sms.matches("SMS to 10669999: SCORE " + labels[40] + " 1380011 15 [0-9A-F]{4}" + labels[41] + "\\s*"));
        // back to the result page, and from there back to the game
        command(form, "rightCommand");
        command(form, "rightCommand");
        assertTrue(Play.shown() == GameState.menuScreen);
        assertTrue(!GameApp.menuOpen);
    }

    @Test
    public void theTitlesScoresEntryListsTheStagesAndReturnsToTheMenu() throws Exception {
        Play.start();
        // vars[4] and vars[9] hold 15 and 25. The list starts with the first stage's 15, ends with
        // 25, and the totals under labels 12 and 13 are 40.
        GameState.vars = new byte[]{0, 0, 0, 0, 15, 0, 0, 0, 0, 25};
        GameScreen2 menu = Play.titleMenu();
        Play.tap(-5);
        while (((byte[][]) Play.field(menu, "menuGraph"))[1][menu.currentCol] != 24) {
            Play.tap(-4);
        }
        Play.tap(-5);
        ScoreForm form = (ScoreForm) Play.shown();
        String[] labels = (String[]) Play.field(form, "labels");
        assertEquals(labels[4], form.getTitle());
        assertTrue(text(form).startsWith(labels[27] + labels[28] + labels[38] + "15\n"));
        assertTrue(text(form).endsWith(labels[33] + labels[38] + "25\n" + labels[12] + "40\n" + labels[13] + "40"));
        // From the first page, the right command goes to page 0, then 5, then 6. A fourth press
        // shows the menu canvas again, with the same GameScreen2 as its screen.
        command(form, "rightCommand");
        assertEquals(0, Play.number(form, "page"));
        command(form, "rightCommand");
        assertEquals(5, Play.number(form, "page"));
        command(form, "rightCommand");
        assertEquals(6, Play.number(form, "page"));
        command(form, "rightCommand");
        assertTrue(Play.shown() == GameState.menuScreen);
        assertTrue(GameState.screen == menu);
    }
}
