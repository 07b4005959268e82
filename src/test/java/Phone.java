/*
 * Boots the game once per instance in MicroEmulator's Headless mode and gives the tests a remote
 * control. Keys go straight to the engine's canvas, and private fields of the engine and of the
 * static SudokuGame.board are read and written by reflection. Every step that changes the game
 * waits for its result by polling, either for the painted flag after a key or for a condition in
 * waitFor. waitFor gives up after 20 seconds, or as soon as the game thread dies. close must
 * follow each instance to end the MIDlet and its thread.
 */
import java.lang.reflect.Field;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts PlayCom in MicroEmulator's Headless mode, as the phone starts it, and drives it
 * through its GameCanvas by key codes.
 */
final class Phone {

    /**
     * The negative codes go to keyPressed as raw key codes for the arrows and fire; HASH is the
     * character code of '#'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, HASH = 35;

    static {
        // Set before any AWT class loads, so the emulator runs without a display.
        System.setProperty("java.awt.headless", "true");
    }

    final PlayCom midlet;
    final SudokuGame engine;

    Phone() throws Exception {
        this(null);
    }

    /** A start that keeps the record stores of an earlier one, as a phone keeps them. */
    Phone(RecordStoreManager stores) throws Exception {
        // A phone starts each MIDlet in a new VM, so no game is left over from the last start.
        SudokuGame.board = null;
        // The system class loader makes the MIDlet use the classes on the test's class path, so
        // SudokuGame.board read here is the game's own static field.
        Headless.main(new String[] {"--appclassloader", "system", "PlayCom"});
        if (stores != null) {
            // the stores are first read after the splashes
            ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(stores);
        }
        // The MIDlet that Headless has just started, and its private engine.
        midlet = (PlayCom) MIDletBridge.getCurrentMIDlet();
        engine = (SudokuGame) get(midlet, "engine");
    }

    /**
     * Call it while this start's emulator is current, before a later Phone replaces it.
     */
    static RecordStoreManager stores() {
        return ((Common) MIDletBridge.getMicroEmulator()).getRecordStoreManager();
    }

    static Object get(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so inherited fields are not
        // found.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    int field(String name) throws Exception {
        // For int fields only; a field of any other type fails the cast.
        return ((Integer) get(engine, name)).intValue();
    }

    boolean settled(int mode) throws Exception {
        // State 1 is the menus; a mode counts only once its transition has finished.
        return field("state") == 1 && field("mode") == mode
            && !((Boolean) get(engine, "transitioning")).booleanValue();
    }

    interface Check {
        boolean holds() throws Exception;
    }

    void waitFor(String what, Check check) throws Exception {
        // 20 seconds for any single wait.
        long end = System.currentTimeMillis() + 20000;
        while (!check.holds()) {
            // A dead game thread would never change anything, so failing at once saves the full
            // timeout.
            if (System.currentTimeMillis() > end || !midlet.gameThread.isAlive()) {
                Assert.fail("the game loop ended or timed out, waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** Waits until the bars have opened on the given mode of the menus. */
    void waitMode(int mode) throws Exception {
        waitFor("mode " + mode, () -> settled(mode));
    }

    private void painted() throws Exception {
        // Relies on the game loop setting painted when it draws a frame.
        waitFor("a frame", () -> engine.painted);
    }

    /** One frame with the key down, then released. */
    void press(int keyCode) throws Exception {
        engine.canvas.keyPressed(keyCode);
        painted();
        engine.canvas.keyReleased(keyCode);
        painted();
    }

    void hold(int keyCode, long millis) throws Exception {
        // The key stays down the whole time, so repeats can fire.
        engine.canvas.keyPressed(keyCode);
        Thread.sleep(millis);
        engine.canvas.keyReleased(keyCode);
        painted();
    }

    /** From the start to the main menu, skipping the title with a key. */
    void toMenu() throws Exception {
        waitMode(6);
        press(FIRE);
        waitMode(1);
    }

    /** Scrolls the main or difficulty menu to an entry, a key press an entry. */
    void scrollTo(int entry) throws Exception {
        while (field("listPos") != entry) {
            // One press at a time, then a wait for the scroll to catch up, so presses don't pile
            // up on a moving list.
            press(field("listPos") < entry ? DOWN : UP);
            waitFor("the menu to scroll", () -> field("listPos") == field("listTarget"));
        }
    }

    void select(int entry) throws Exception {
        scrollTo(entry);
        press(FIRE);
    }

    /** New Game, then the difficulty 0 Easy, 1 Medium or 2 Hard, up to the first game frame. */
    void newGame(int level) throws Exception {
        toMenu();
        select(0);
        // Mode 13 is the difficulty menu.
        waitMode(13);
        select(level);
        waitFor("the game", () -> field("state") == 2);
    }

    SudokuBoard board() {
        return SudokuGame.board;
    }

    int[] cells() throws Exception {
        // The board's live array: later reads see the game's changes, so callers clone it when
        // they need a snapshot.
        return (int[]) get(board(), "cells");
    }

    int boardField(String name) throws Exception {
        return ((Integer) get(board(), name)).intValue();
    }

    /** Moves the cursor there without keys and writes a digit with its key. */
    void write(int col, int row, int digit) throws Exception {
        set(board(), "cursorCol", Integer.valueOf(col));
        set(board(), "cursorRow", Integer.valueOf(row));
        // '0' + digit is the key code of that digit's character, 48 to 57.
        press('0' + digit);
    }

    /** Waits until the board's end message has slid in (over a second) and takes keys. */
    void awaitMessage() throws Exception {
        waitFor("the board's message", () -> get(board(), "messageImg") != null);
        // Slack past the second the slide-in takes, before keys are taken.
        Thread.sleep(1100);
    }

    void close() throws Exception {
        // destroyApp(true) ends the loop; join waits up to five seconds and does not fail if the
        // thread still runs.
        midlet.destroyApp(true);
        midlet.gameThread.join(5000);
    }
}
