/*
 * Starts the MIDlet in a fresh emulator for each test and checks the screens before any game.
 * These are the splashes in state 0, then the title, the main menu and the pages the menu opens,
 * each reached and left through Phone's key presses and waitMode. The engine's private fields are
 * read by reflection: mode and nextMode name the page, and listPos and listTarget the menu row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start, the main menu and its pages, run in the emulator. */
public class MenuTest {

    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = new Phone();
    }

    @After
    public void stop() throws Exception {
        phone.close();
    }

    @Test
    public void startShowsBothSplashesThenTheTitleThenTheMenu() throws Exception {
        // The splashes run in state 0; splashIndex reaching 2 shows the second one came before the
        // title.
        phone.waitFor("the second splash", () -> phone.field("splashIndex") == 2);
        assertEquals(0, phone.field("state"));
        // Mode 6 is the title; with no key it goes on to the menu, mode 1.
        phone.waitMode(6);
        phone.waitMode(1);
        // Three ints an entry, so 15 ints make five entries.
        int[] entries = (int[]) Phone.get(phone.engine, "menuEntries");
        // New Game, Instructions, High Scores, About, Exit Game: the Options row is left out
        assertEquals(15, entries.length);
        // Looks at offset 1 of every triple, where the value 4 may appear in none of the entries.
        for (int i = 1; i < entries.length; i += 3) {
            assertTrue(entries[i] != 4);
        }
        assertEquals(1, phone.field("upperIndex"));
    }

    @Test
    public void upAndDownScrollAndStopAtTheEnds() throws Exception {
        phone.toMenu();
        phone.press(Phone.UP);
        // UP on the first entry leaves the target at 0.
        assertEquals(0, phone.field("listTarget"));
        phone.scrollTo(4);
        phone.press(Phone.DOWN);
        // DOWN on the last entry, 4, leaves the target there.
        assertEquals(4, phone.field("listTarget"));
        phone.scrollTo(2);
        // Scrolling back up stops on the row asked for.
        assertEquals(2, phone.field("listPos"));
    }

    @Test
    public void instructionsPageOnToTheLastPageThenBackToTheMenu() throws Exception {
        phone.toMenu();
        phone.select(1);
        // Mode 5 is the instructions, one text page at a time.
        phone.waitMode(5);
        assertEquals(0, phone.field("upperIndex"));
        int pages = 1;
        // A textIndex of -1 means the page shown is the last one.
        while (phone.field("textIndex") != -1) {
            assertEquals(6, phone.field("lowerIndex")); // "Next page"
            phone.press(Phone.FIRE);
            phone.waitMode(5);
            pages++;
        }
        // The instructions must fill more than one page.
        assertTrue(pages > 1);
        assertEquals(5, phone.field("lowerIndex")); // "Press any key"
        phone.press(Phone.FIRE);
        phone.waitMode(1);
    }

    @Test
    public void aboutShowsItsPage() throws Exception {
        phone.toMenu();
        // Entry 3, About, opens mode 9.
        phone.select(3);
        phone.waitMode(9);
        assertEquals(8, phone.field("upperIndex"));
        assertNotNull(Phone.get(phone.engine, "messageImage"));
        phone.press(Phone.FIRE);
        phone.waitMode(1);
    }

    @Test
    public void highScoresShowsTheDefaultTableOnAFirstRun() throws Exception {
        phone.toMenu();
        phone.select(2);
        phone.waitMode(3);
        // With no stored table, the engine's saveData is the built-in default.
        assertEquals(SudokuBoard.defaultScores(), Phone.get(phone.engine, "saveData"));
        Image table = (Image) Phone.get(phone.engine, "highScoresImage");
        // Nine rows, one a line; ScoreTest shows how the page height sets the row count.
        assertEquals(9 * SudokuGame.lineHeight, table.getHeight());
        phone.press(Phone.FIRE);
        phone.waitMode(1);
    }

    @Test
    public void leftAloneTheTitleRunsThroughTheInstructionsAndTheHighScores() throws Exception {
        phone.waitMode(6);
        phone.waitMode(1); // the first title leads to the menu
        int[] modes = {6, 5, 5, 3, 1};
        for (int i = 0; i < modes.length; i++) {
            // A zero deadline makes the page turn now instead of waiting out its time.
            Phone.set(phone.engine, "deadline", Long.valueOf(0));
            // Waits for the turn to start, so waitMode below doesn't pass on the page still shown.
            phone.waitFor("the next page", () -> phone.field("mode") != phone.field("nextMode")
                          || ((Boolean) Phone.get(phone.engine, "transitioning")).booleanValue());
            // From the menu: title, two instruction pages, the high scores, then the menu again.
            phone.waitMode(modes[i]);
        }
    }

    @Test
    public void exitGameShowsTheIntroSplashThenEndsTheMidlet() throws Exception {
        phone.toMenu();
        // Entry 4, Exit Game.
        phone.select(4);
        phone.waitFor("the intro splash", () -> phone.field("state") == 0);
        // The exit runs a list of one splash, not the two of the start.
        assertEquals(1, ((String[]) Phone.get(phone.engine, "splashList")).length);
        phone.waitFor("the end", () -> !phone.engine.running);
        phone.midlet.gameThread.join(5000);
        assertFalse(phone.midlet.gameThread.isAlive());
        // The emulator no longer holds this MIDlet as its current one.
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void pauseAppStopsTheLoopAndStartAppResumesIt() throws Exception {
        phone.toMenu();
        phone.midlet.pauseApp();
        // Lets a frame already under way finish before the offset is read.
        Thread.sleep(200);
        int x = phone.engine.bgOffsetX;
        Thread.sleep(300);
        // An offset unchanged over 300 ms shows that the loop has stopped.
        assertEquals(x, phone.engine.bgOffsetX);
        phone.midlet.startApp();
        phone.waitFor("the loop", () -> phone.engine.bgOffsetX != x);
        // destroyApp ends the thread; close in stop calls it a second time.
        phone.midlet.destroyApp(true);
        phone.midlet.gameThread.join(5000);
        assertFalse(phone.midlet.gameThread.isAlive());
    }
}
