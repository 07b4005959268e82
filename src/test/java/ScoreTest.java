/*
 * Checks the high-score table, a newline-separated string of rows "III MM:SS Level", grouped Easy,
 * Medium and Hard with the fastest first in each group. The first three tests call SudokuBoard
 * directly: defaultTable fixes the page and line height to set how many rows a level gets, and
 * game builds a finished board of a chosen time for formatBestTime and insertRecord. The last test
 * plays a real game through Phone, types the initials and reads the table back from the record
 * store. It then restarts on the same stores to show that the table survives.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.RecordStoreManager;

/** The score table: its default, the rules of a new best time, and the whole job in the emulator. */
public class ScoreTest {

    /**
     * Level names in table order; a row's level is its row index divided by the rows a level.
     */
    private static final String[] LEVELS = {"Easy", "Medium", "Hard"};

    private static String defaultTable(int lines) {
        // Saves the shared static sizes, which other tests and the running engine read.
        int width = SudokuGame.pageHeight;
        short height = SudokuGame.lineHeight;
        try {
            // 12-pixel lines, so lines * 12 makes the page exactly that many lines high.
            SudokuGame.lineHeight = 12;
            SudokuGame.pageHeight = lines * 12;
            return SudokuBoard.defaultScores();
        } finally {
            SudokuGame.pageHeight = width;
            SudokuGame.lineHeight = height;
        }
    }

    /** A finished game of that level that took secs seconds. */
    private static SudokuBoard game(int level, int secs) throws Exception {
        SudokuBoard board = new SudokuBoard(null, 176, 220, 1, level);
        Phone.set(board, "elapsedBase", Long.valueOf(1000000));
        // The extra 999 ms show that the time is cut to whole seconds: 61 s and 999 ms gives
        // 01:01.
        Phone.set(board, "finishTime", Long.valueOf(1000000 + secs * 1000L + 999));
        return board;
    }

    @Test
    public void theDefaultTableGivesEachLevelTheRowsThatFitBetweenTheBars() {
        // 5, 8 and 16 lines give 1, 2 and 3 rows a level.
        int[] lines = {5, 8, 16};
        for (int b = 0; b < 3; b++) {
            String[] rows = defaultTable(lines[b]).split("\n");
            assertEquals(3 * (b + 1), rows.length);
            for (int r = 0; r < rows.length; r++) {
                String[] parts = rows[r].split(" ");
                assertEquals(3, parts[0].length());
                assertTrue(parts[1].matches("[0-5][0-9]:[0-5][0-9]"));
                // r / (b + 1) is the level: with two rows a level, row 3 is Medium.
                assertEquals(LEVELS[r / (b + 1)], parts[2]);
                if (r % (b + 1) != 0) {
                    // Within a level each time is strictly later than the one before; the
                    // zero-padded times compare correctly as strings.
                    assertTrue(rows[r - 1].split(" ")[1].compareTo(parts[1]) < 0);
                }
            }
        }
    }

    @Test
    public void aBetterTimeGoesInAtItsPlaceAndDropsThatLevelsSlowestRow() throws Exception {
        String table = defaultTable(16);
        String[] rows = table.split("\n");

        // With 16 lines the table has three rows a level: 0 to 2 Easy, 3 to 5 Medium, 6 to 8 Hard.
        String time = game(1, 15 * 60).formatBestTime(table);
        assertEquals("15:00 Medium", time);
        String[] after = SudokuBoard.insertRecord(table, "XYZ", time).split("\n");
        // 15:00 sits between rows 3 and 4; Medium's slowest, row 5, drops out, and the table stays
        // at nine rows.
        assertArrayEquals(new String[] {rows[0], rows[1], rows[2], rows[3], "XYZ 15:00 Medium",
                                        rows[4], rows[6], rows[7], rows[8]}, after);

        // the fastest time of the last level in the table, whose slowest row is the last line
        time = game(2, 61).formatBestTime(table);
        assertEquals("01:01 Hard", time);
        after = SudokuBoard.insertRecord(table, "QRS", time).split("\n");
        // Goes ahead of row 6, and row 8 is dropped.
        assertArrayEquals(new String[] {rows[0], rows[1], rows[2], rows[3], rows[4], rows[5],
                                        "QRS 01:01 Hard", rows[6], rows[7]}, after);
    }

    @Test
    public void aTimeThatBeatsNoRowOfItsLevelGivesNoScore() throws Exception {
        String table = defaultTable(16);
        assertNull(game(0, 16 * 60).formatBestTime(table));
        // A time of 00:00 scores nothing either.
        assertNull(game(0, 0).formatBestTime(table));
        // Medium's rows are no Easy rows
        assertNull(game(0, 16 * 60).formatBestTime(table.replaceAll("Easy", "Medium")));
    }

    /** Solves an Easy game in 01:05 and types ACC, on the way deleting a letter. */
    private static String solveAndSave(Phone phone) throws Exception {
        phone.newGame(0);
        int[] solution = phone.cells().clone();
        int last = GameTest.fillAllButTheLast(phone, solution);
        // Backdates the start by 65 seconds, so the finish reads 01:05.
        Phone.set(phone.board(), "elapsedBase", Long.valueOf(System.currentTimeMillis() - 65000));
        phone.write(last % 9, last / 9, solution[last]);
        phone.awaitMessage();
        // FIRE on the solved message leads to the name entry, state 11, since the time beat an
        // Easy row.
        phone.press(Phone.FIRE);
        phone.waitFor("the name entry", () -> phone.field("state") == 11);
        assertEquals("01:05 Easy", Phone.get(phone.engine, "bestTime"));

        // the strip starts on A; cell 0 deletes, cell 1 finishes
        int[] keys = {Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.LEFT, Phone.LEFT, Phone.LEFT,
                      Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT,
                      Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.LEFT, Phone.LEFT, Phone.LEFT};
        // FIRE types the A the strip starts on; RIGHT and FIRE add B; three LEFTs reach the delete
        // cell, whose FIRE drops the B; four RIGHTs reach C, typed twice; a third FIRE adds
        // nothing, as the name holds three letters; three LEFTs reach the finish cell.
        String[] typed = {"A", "A", "AB", "AB", "AB", "AB", "A", "A", "A", "A", "A",
                          "AC", "ACC", "ACC", "ACC", "ACC", "ACC"};
        for (int i = 0; i < keys.length; i++) {
            phone.press(keys[i]);
            // Each key waits for the strip's slide to settle, so the next key lands on the cell
            // shown.
            phone.waitFor("the letter strip", () -> phone.field("scrollOffset") == 0
                          && phone.field("scrollPos") == phone.field("scrollTarget"));
            assertEquals(typed[i], Phone.get(phone.engine, "typedName"));
        }
        // FIRE on the finish cell saves the name.
        phone.press(Phone.FIRE);

        phone.waitMode(3);
        assertEquals(2, phone.field("upperIndex"));
        assertNotNull(Phone.get(phone.engine, "highScoresImage"));
        // The table is stored as one UTF string in record 1 of the Sudoku store.
        RecordStore store = RecordStore.openRecordStore("Sudoku", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(record)).readUTF();
    }

    @Test
    public void aSolvedGameRecordsItsTimeUnderTheTypedInitialsAndKeepsIt() throws Exception {
        Phone phone = new Phone();
        // Taken while this first start is current, to hand to the second one.
        RecordStoreManager stores = Phone.stores();
        String table;
        try {
            table = solveAndSave(phone);
        } finally {
            phone.close();
        }
        String[] rows = defaultTable(16).split("\n");
        // The new time leads Easy, and Easy's slowest row, rows[2], is gone.
        assertArrayEquals(new String[] {"ACC 01:05 Easy", rows[0], rows[1], rows[3], rows[4],
                                        rows[5], rows[6], rows[7], rows[8]},
                          table.split("\n"));

        // A second start on the same stores, as when a phone restarts the game.
        phone = new Phone(stores);
        try {
            phone.toMenu();
            // The saved table is loaded on the way to the menu.
            assertEquals(table, Phone.get(phone.engine, "saveData"));
        } finally {
            phone.close();
        }
    }
}
