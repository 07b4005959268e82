/*
 * Plays Sudoku games end to end through Phone. Each test starts a fresh emulator in start and ends
 * it in stop. It drives the menus to a difficulty, then reads and writes the live SudokuBoard
 * cells by reflection and key presses. solve and fits are a plain backtracking solver that the
 * tests use to check that a dealt puzzle is valid and solvable, and, through fillAllButTheLast, to
 * play a board to within one cell of its end. Player digits sit in the cell array with bit 0x10000
 * set, which fits masks away.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A game from the difficulty menu to its end, run in the emulator. */
public class GameTest {

    /**
     * A fresh emulator per test, so no test sees another's game or menu position.
     */
    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = new Phone();
    }

    @After
    public void stop() throws Exception {
        phone.close();
    }

    /** Fills the zero cells of a grid by backtracking; false when it has no solution. */
    static boolean solve(int[] grid) {
        // Only the first empty cell is handled here; the recursive call finds the next one, so
        // this loop never reaches a second empty cell.
        for (int i = 0; i < 81; i++) {
            if (grid[i] != 0) {
                continue;
            }
            for (int d = 1; d <= 9; d++) {
                // Between tries the cell still holds the last failed digit, which never equals the
                // next d, so it doesn't block it.
                if (fits(grid, i, d)) {
                    grid[i] = d;
                    if (solve(grid)) {
                        return true;
                    }
                }
            }
            // Clears the cell before backing out, so a caller that goes on to its next digit sees
            // this cell empty again.
            grid[i] = 0;
            return false;
        }
        // No cell was zero, so the grid is full.
        return true;
    }

    static boolean fits(int[] grid, int i, int d) {
        // box is the index of the box's top-left cell; for i = 40, col 4 and row 4 give box 1 * 27
        // + 1 * 3 = 30.
        int col = i % 9, row = i / 9, box = row / 3 * 27 + col / 3 * 3;
        for (int k = 0; k < 9; k++) {
            // Cell i itself is checked too, so it must be 0 or hold another digit; the mask drops
            // the player bit, so 7 | 0x10000 counts as 7.
            if ((grid[row * 9 + k] & 0xffff) == d || (grid[k * 9 + col] & 0xffff) == d
                || (grid[box + k / 3 * 9 + k % 3] & 0xffff) == d) {
                return false;
            }
        }
        return true;
    }

    /** Solves the board into solution and writes it into each empty cell but the last one. */
    static int fillAllButTheLast(Phone phone, int[] solution) throws Exception {
        // The board's own array, so the writes below show up in it.
        int[] cells = phone.cells();
        // solution holds only givens and zeros here, so solve fills exactly the cells that are
        // empty on the board.
        assertTrue(solve(solution));
        int last = 80;
        // Needs at least one empty cell; the index found is the highest empty one.
        while (cells[last] != 0) {
            last--;
        }
        // Writes only empty cells, since a given cell refuses a digit and shows its overlay.
        for (int i = 0; i < last; i++) {
            if (cells[i] == 0) {
                phone.write(i % 9, i / 9, solution[i]);
            }
        }
        // Returns the cell left empty, for the caller to write right or wrong.
        return last;
    }

    private void leaveByPause() throws Exception {
        // The # key opens the pause page and 3 picks its exit, which lands on mode 10, the
        // game-over page; FIRE from there returns to the main menu, mode 1.
        phone.press(Phone.HASH);
        phone.press('3');
        phone.waitMode(10);
        phone.press(Phone.FIRE);
        phone.waitMode(1);
    }

    @Test
    public void eachLevelStartsARandomValidPuzzleWith2Or4Or6BlanksABox() throws Exception {
        phone.toMenu();
        // Holds the level-0 grid after solve has filled it, so later levels are compared solution
        // to solution.
        int[] first = null;
        for (int level = 0; level < 3; level++) {
            phone.select(0);
            phone.waitMode(13);
            phone.select(level);
            // State 2 is the game itself; the menus run in state 1.
            phone.waitFor("the game", () -> phone.field("state") == 2);
            assertNotNull(Phone.get(phone.board(), "overlayImg")); // the start overlay
            // Cloned so that solve below fills a snapshot and not the live board.
            int[] cells = phone.cells().clone();
            phone.press(Phone.LEFT); // a drawn frame, timer and all, takes a key
            assertNull(Phone.get(phone.board(), "overlayImg"));
            for (int box = 0; box < 9; box++) {
                int blanks = 0;
                for (int k = 0; k < 9; k++) {
                    // Cell k of the box, row by row; for box 4 and k 4 this gives 27 + 3 + 9 + 1 =
                    // 40, the centre cell.
                    int i = box / 3 * 27 + box % 3 * 3 + k / 3 * 9 + k % 3;
                    if (cells[i] == 0) {
                        blanks++;
                    } else {
                        int d = cells[i];
                        // fits also checks cell i, so the given is lifted out before its own row,
                        // column and box are tested.
                        cells[i] = 0;
                        assertTrue(fits(cells, i, d));
                        cells[i] = d;
                    }
                }
                // 2, 4 and 6 blanks a box for Easy, Medium and Hard.
                assertEquals(2 + 2 * level, blanks);
            }
            assertTrue(solve(cells));
            if (first == null) {
                first = cells;
            } else {
                // Each later level must deal a grid whose solution differs from level 0's.
                assertFalse(java.util.Arrays.equals(first, cells));
            }
            // Back to the main menu, where the next round starts.
            leaveByPause();
        }
    }

    @Test
    public void digitsGoIntoEmptyCellsZeroErasesAndGivenCellsRefuse() throws Exception {
        phone.newGame(0);
        int[] cells = phone.cells();
        int empty = 0, given = 0;
        // The first empty and the first given cell; every box has both, so both scans stop inside
        // the array.
        while (cells[empty] != 0) {
            empty++;
        }
        while (cells[given] == 0) {
            given++;
        }
        int col = empty % 9, row = empty / 9;
        // the cursor starts in the middle and moves a cell a press
        while (phone.boardField("cursorCol") != col) {
            phone.press(phone.boardField("cursorCol") < col ? Phone.RIGHT : Phone.LEFT);
        }
        while (phone.boardField("cursorRow") != row) {
            phone.press(phone.boardField("cursorRow") < row ? Phone.DOWN : Phone.UP);
        }
        assertNull(Phone.get(phone.board(), "overlayImg"));
        phone.press('7');
        // A player digit is stored with bit 0x10000 set, which tells it apart from a given of the
        // same value.
        assertEquals(7 | 0x10000, cells[empty]);
        phone.press('5');
        assertEquals(5 | 0x10000, cells[empty]);
        // Zero clears the cell to 0, the same value as a dealt blank.
        phone.press('0');
        assertEquals(0, cells[empty]);

        int value = cells[given];
        // value % 9 + 1 is always a different digit: 9 gives 1, and 3 gives 4.
        phone.write(given % 9, given / 9, value % 9 + 1);
        assertEquals(value, cells[given]);
        // The refusal shows as the not-allowed overlay.
        assertSame(Phone.get(phone.board(), "notAllowedImg"), Phone.get(phone.board(), "overlayImg"));

        // the cursor stops at the edges, and a held key repeats
        phone.write(0, 0, 0);
        // write has put the cursor on the top-left cell, so these two presses test both edges.
        phone.press(Phone.LEFT);
        phone.press(Phone.UP);
        assertEquals(0, phone.boardField("cursorCol"));
        assertEquals(0, phone.boardField("cursorRow"));
        // Holding the key for 1.5 seconds crosses all eight cells to column 8, which one press a
        // cell could not do.
        phone.hold(Phone.RIGHT, 1500);
        assertEquals(8, phone.boardField("cursorCol"));
        // The game is still running after all of it.
        assertEquals(2, phone.field("state"));
    }

    @Test
    public void aCorrectBoardIsSolvedAndAWrongDigitIsNot() throws Exception {
        phone.newGame(0);
        // A snapshot of the dealt cells, which fillAllButTheLast solves.
        int[] solution = phone.cells().clone();
        int last = fillAllButTheLast(phone, solution);
        // A wrong digit: solution[last] is a plain 1 to 9, so % 9 + 1 always differs.
        phone.write(last % 9, last / 9, solution[last] % 9 + 1);
        assertTrue(phone.board().incomplete);
        phone.write(last % 9, last / 9, solution[last]);
        assertFalse(phone.board().incomplete);
        assertSame(Phone.get(phone.board(), "solvedImg"), Phone.get(phone.board(), "overlayImg"));

        phone.awaitMessage();
        // 12 is the result of a solved board, against 10 for the hour running out.
        assertEquals(12, phone.boardField("resultCode"));
        phone.press(Phone.FIRE);
        // Any state but 2 will do here.
        phone.waitFor("the end of the game", () -> phone.field("state") != 2);
    }

    @Test
    public void pauseLeavesThePausedTimeOutOfTheTimerAndExitsToGameOver() throws Exception {
        phone.newGame(1);
        phone.press(Phone.LEFT); // takes the start overlay away, so the timer runs
        // elapsedBase is the start time the timer counts from.
        long base = ((Long) Phone.get(phone.board(), "elapsedBase")).longValue();
        phone.press(Phone.HASH);
        assertNotNull(Phone.get(phone.engine, "messageImage"));
        // One second of pause.
        Thread.sleep(1000);
        phone.press('1');
        assertFalse(((Boolean) Phone.get(phone.engine, "paused")).booleanValue());
        long later = ((Long) Phone.get(phone.board(), "elapsedBase")).longValue();
        // Resuming pushes elapsedBase forward by at least the paused time, so the timer leaves it
        // out.
        assertTrue(later - base >= 1000);
        leaveByPause();
    }

    @Test
    public void anHourUnsolvedEndsTheGameWithNoScore() throws Exception {
        phone.newGame(2);
        phone.press(Phone.LEFT);
        // Moves the start back an hour, which ends the game on the next frames.
        Phone.set(phone.board(), "elapsedBase", Long.valueOf(System.currentTimeMillis() - 3600 * 1000));
        phone.awaitMessage();
        // 10 is the result of time running out.
        assertEquals(10, phone.boardField("resultCode"));
        phone.press(Phone.FIRE);
        phone.waitMode(10);
        // A game lost on time leaves no best time to record.
        assertNull(Phone.get(phone.engine, "bestTime"));
    }
}
