/*
 * Generates a random Sudoku puzzle, draws it with a timer and a movable cursor, takes digit
 * entries from the shared key state, and checks after each entry whether the grid is solved. The
 * constructor only picks the difficulty; loadAssets must run before the first drawFrame, because
 * it builds the grid, the board image and the layout. drawFrame runs once per frame and returns 0
 * until a closing message is dismissed, then returns 10 after the time limit or 12 for a solved
 * puzzle. The string helpers at the end keep a newline-separated table of best times per
 * difficulty, each row a three-character name, mm:ss and the level name.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SudokuBoard {

    //*** Reference Values ***//
    private SudokuGame engine;
    private int screenWidth;
    private int screenHeight;

    public static final String[] splashPaths =
    { "/pcg/playcom.png", "/pcg/quikfun.png" };
    public static final String[] exitSplashPaths =
    { "/pcg/playcom.png" };
    /**
     * Passed to buildTextImage as the palette for the closing message text.
     */
    public static final byte[] textPalette =
    { 0, 0, 0, 0, 0, 0, -1, -1, -1, -1, -1, -1 };
    private boolean firstFrame = true;
    // Rows as in menuTable: line of the difficulty menu image, action 13
    // (start a game), difficulty.
    public static final int[] difficultyEntries =
    { 1, 13, 0, 2, 13, 1, 3, 13, 2 };

    //*** Game Values ***//
    private int cursorCol;
    /**
     * cursorCol and cursorRow select the cell, both kept in 0 to 8 by the movement checks; the
     * cell index is cursorCol + cursorRow * 9.
     */
    private int cursorRow;
    /**
     * Direction codes 1 to 4 stand for left, right, up and down, and 0 for no move; lastDir holds
     * the code from the previous movement check and picks the repeat delay.
     */
    private int lastDir;
    private int moveDir;
    /**
     * Earliest time in milliseconds at which a held direction may move the cursor again; set to
     * the current time whenever no key is held.
     */
    private long nextMoveTime;
    /**
     * Time until which overlayImg stays on screen; each overlay sets it 2.5 seconds ahead.
     */
    private long hintUntil;
    private Image notAllowedImg;
    private Image timerImg;
    /**
     * Image drawn centred over the board while set: the start image, the not-allowed image or the
     * solved image; null when none is shown.
     */
    private Image overlayImg;
    private Image sudokuLogo;

    /**
     * Pixel layout: cellSize is the cell pitch, gap the extra space between blocks, originX and
     * originY the first cell inside boardImg, and boardX and boardY that same point on screen.
     */
    private int cellSize;
    private int gap;
    private int boardOffset;
    private int boardX;
    private int boardY;
    private int originX;
    private int originY;
    /**
     * Size of one frame in a vertical strip of ten digit frames; frame n is shown by clipping to
     * one frame and drawing the strip n frames higher.
     */
    private int digitW;
    private int digitH;
    private int boardLeft;
    private int boardTop;
    private int timerX;
    private int timerY;

    public boolean incomplete = true; // set to false after the puzzle is solved

    private String difficultyName;
    /**
     * Moment the puzzle was solved; after a timeout it is set equal to elapsedBase so
     * elapsedSeconds yields 0.
     */
    private long finishTime;

    /**
     * Cells blanked in each 3x3 block: 2, 4 or 6, giving 18, 36 or 54 empty cells in all.
     */
    private int blanksPerBlock = 2;
    /**
     * Row-major 9x9 grid. The low 16 bits hold the digit, 0 for an empty cell; bit 0x10000 marks a
     * digit the player entered, so a nonzero cell without it is a given that cannot be changed.
     */
    private int[] cells = new int[81];
    private Image digitsImg;
    private Image boardImg;
    private Image boardBg;
    private Image numbersImg;
    private Image markerImg;
    private Image solvedImg;

    //*** User Input ***//
    private long pauseStart;
    /**
     * Start of the timed period. It is reset every frame while the start overlay shows and moved
     * forward by each pause, so the timer counts only visible play.
     */
    private long elapsedBase;
    
    /**
     * Set on resume so that the next frame ignores freshly pressed keys.
     */
    private boolean keyConsumed = false;
    
    /**
     * Value drawFrame returns once the closing message is dismissed: 10 after the time limit, 12
     * when solved.
     */
    private int resultCode;

    //*** Message Values ***//
    private Image messageImg;
    private Image bkgImg;
    /**
     * Time the message was set, from which the background slides in over about one second.
     */
    private long messageStart;

    public SudokuBoard(SudokuGame engine, int screenWidth, int screenHeight,
            int levelIndex, int difficulty) {
        this.engine = engine;
        this.screenHeight = screenHeight;
        this.screenWidth = screenWidth;

        // Any difficulty other than 1 or 2 keeps Easy with two blanks per block.
        difficultyName = "Easy";
        if (difficulty == 1) {
            blanksPerBlock = 4;
            difficultyName = "Medium";
        } else if (difficulty == 2) {
            blanksPerBlock = 6;
            difficultyName = "Hard";
        }

        // Starts in the past so the first cursor move is not delayed.
        nextMoveTime = System.currentTimeMillis() - 100;
        // Sets the key that GameCanvas.keyPressed maps to bit 0x100.
        SudokuGame.pauseKey = Canvas.KEY_POUND;
    }

    public final void loadAssets() {
        bkgImg = engine.loadImage("/Sudoku/pcg/bkg.png");
        numbersImg = engine.loadImage("/Sudoku/numbers.png");
        notAllowedImg = engine.loadImage("/Sudoku/notallowed.png");
        overlayImg = engine.loadImage("/Sudoku/start.png");
        timerImg = engine.loadImage("/Sudoku/timglas.png");
        solvedImg = engine.loadImage("/Sudoku/solved.png");
        sudokuLogo = engine.loadImage("/Sudoku/w96/sudoku.png");

        String boardPath = "/Sudoku/w96/board.png";

        try {
            boardBg = Image.createImage(boardPath);
        } catch (IOException e) {
            boardBg = null;
        }
        // boardImg is a mutable copy of the background; givens are painted into it once here and
        // player digits later in drawFrame, while boardBg stays clean for erasing a single cell.
        boardImg = Image.createImage(boardBg.getWidth(), boardBg.getHeight());
        Graphics g = boardImg.getGraphics();

        // Copy the board background into the drawable board image.
        g.drawImage(boardBg, 0, 0, Graphics.LEFT | Graphics.TOP);

        int[] row;

        // Create a random set of 9 numbers in a particular order.
        {
            int index2;
            Random rand = new Random(System.currentTimeMillis());
            // index2 starts in 0 to 4095 and rises by 5 each step; since 5 and 9 share no factor,
            // nine steps hit every remainder mod 9 once, so row is a permutation of 1 to 9.
            // Starting at 0 gives 6, 2, 7, 3, 8, 4, 9, 5, 1.
            index2 = Math.abs(rand.nextInt()) & 0xfff;
            row = new int[9];
            for (int index = 0; index < 9; index++) {
                index2 += 5;
                row[index] = (index2 % 9) + 1;
            }
            // Then create a board by shifting the row.
            for (int block_y = 0; block_y < 3; block_y++) {
                for (int block_x = 0; block_x < 3; block_x++) {
                    int i = block_y * 3 * 9 + block_x * 3;
                    for (int y = 0; y < 3; y++) {
                        for (int x = 0; x < 3; x++) {
                            // Cell (x, y) of block (block_x, block_y) takes row[a + 3b] with a =
                            // (x + block_y) % 3 and b = (y + block_x) % 3. Within a block both a
                            // and b cover 0 to 2, along a grid row block_x and x vary, and down a
                            // column block_y and y vary, so each block, row and column holds all
                            // nine digits.
                            cells[i + y * 9 + x] = row[(x + block_y) % 3
                                    + ((y + block_x) % 3) * 3];
                        }
                    }
                }
            }
            // Produce a new board with rows swapped between bands.
            for (int block_y = 0; block_y < 3; block_y++) {
                // In any band, row block_y within stack s draws its digits from row[3b] to row[3b
                // + 2] with b = (block_y + s) % 3, whatever the band, so swapping row block_y of
                // two bands keeps every block, row and column complete; this holds after each swap
                // too.
                for (int times = 0; times < 2; times++) {
                    int from_x;
                    int to_x;
                    from_x = Math.abs(rand.nextInt()) % 3;
                    to_x = from_x;

                    // Draw again until the second band differs from the first.
                    while (to_x == from_x) {
                        to_x = Math.abs(rand.nextInt()) % 3;
                    }

                    // Swap row block_y of band from_x and band to_x.
                    for (int i = 0; i < 9; i++) {
                        int dummy = cells[from_x * 3 * 9 + block_y * 9 + i];
                        cells[from_x * 3 * 9 + block_y * 9 + i] = cells[to_x
                                * 3 * 9 + block_y * 9 + i];
                        cells[to_x * 3 * 9 + block_y * 9 + i] = dummy;
                    }
                }
            }
            // Produce a new board with columns swapped.
            for (int block_x = 0; block_x < 3; block_x++) {
                for (int times = 0; times < 2; times++) {
                    int from_y;
                    int to_y;
                    from_y = Math.abs(rand.nextInt()) % 3;
                    to_y = from_y;

                    while (to_y == from_y) {
                        to_y = Math.abs(rand.nextInt()) % 3;
                    }

                    // Swap columns from_y and to_y within the stack.
                    for (int i = 0; i < 9; i++) {
                        // Columns trade places only inside their own stack, which keeps each
                        // block, row and column complete.
                        int dummy = cells[block_x * 3 + to_y + i * 9];
                        cells[block_x * 3 + to_y + i * 9] = cells[block_x * 3
                                + from_y + i * 9];
                        cells[block_x * 3 + from_y + i * 9] = dummy;
                    }
                }
            }

            // Zero out some cells.
            for (int block_y = 0; block_y < 3; block_y++) {
                for (int block_x = 0; block_x < 3; block_x++) {
                    int i = block_y * 3 * 9 + block_x * 3;
                    for (int times = 0; times < blanksPerBlock; times++) {
                        int xpos;
                        int ypos;
                        int idx;
                        // Pick again while the chosen cell is already blank; with at most 6 blanks
                        // in a 9-cell block some cell stays filled, so the loop ends.
                        do {
                            ypos = Math.abs(rand.nextInt()) % 3;
                            xpos = Math.abs(rand.nextInt()) % 3;
                            idx = i + xpos + ypos * 9;
                        } while (cells[idx] == 0);

                        // Blanks are plain 0 without the 0x10000 flag, so they stay editable, and
                        // the givens left keep no flag.
                        cells[idx] = 0;

                    }
                }
            }

        }

        // These constants place cell (c, r) at originX + c * 7, originY + r * 7 inside boardImg,
        // for example cell (4, 4) at (29, 29).
        int boardSize = boardImg.getWidth();
        originX = 1;
        originY = 1;
        boardOffset = 1;
        cellSize = 7;
        gap = 0;
        digitsImg = engine.loadImage("/Sudoku/w96/siffror1_small.png");
        markerImg = engine.loadImage("/Sudoku/w96/marker_small.png");

        // When the spare height exceeds the timer height plus 2, the board sits below the timer,
        // centred if half the spare room already clears it. For example with screen height 80, a
        // 64-pixel board and a 10-pixel timer, spare 16 beats 12 but 8 does not, so boardTop is 12
        // + (16 - 12) / 2 = 14. Otherwise the board goes to the right edge, centred vertically.
        if (screenHeight - boardSize > timerImg.getHeight() + 2) {
            if (((screenHeight - boardSize) >> 1) > (timerImg.getHeight() + 2)) {
                boardTop = (screenHeight - boardSize) >> 1;
            } else {
                boardTop = timerImg.getHeight() + 2;
                boardTop += ((screenHeight - boardSize) - boardTop) >> 1;
            }

            boardLeft = (screenWidth - boardSize) >> 1;
            timerX = 0;
            timerY = 0;
        } else {
            boardLeft = screenWidth - boardSize;
            boardTop = (screenHeight - boardSize) >> 1;
            timerX = 0;
            timerY = 0;
        }
        // Frame size of the strip used for the givens.
        digitW = digitsImg.getWidth();
        digitH = digitsImg.getHeight() / 10;
        boardX = boardLeft + boardOffset;
        boardY = boardTop + boardOffset;

        // Draw the numbers onto the board canvas.
        {
            int block_x;
            int block_y;
            int ypos = originY;
            int xpos;

            for (block_y = 0; block_y < 3; block_y++) {
                xpos = originX;
                for (block_x = 0; block_x < 3; block_x++) {
                    int idx = block_y * 3 * 9 + block_x * 3;

                    for (int y = 0; y < 3; y++) {
                        for (int x = 0; x < 3; x++) {
                            // Empty cells are left as the board background shows them.
                            if (cells[idx + y * 9 + x] != 0) {
                                // Clip to one cell-sized frame, then shift the strip up by digit *
                                // digitH so only that digit's frame shows.
                                g.setClip(xpos + x * cellSize, ypos + y
                                        * cellSize, digitW, digitH);
                                g.drawImage(digitsImg, xpos + x * cellSize, ypos
                                        + y * cellSize
                                        - cells[idx + y * 9 + x] * digitH,
                                        Graphics.LEFT | Graphics.TOP);
                            }
                        }
                    }
                    // Advance to the next block; the gap is added once per block boundary.
                    xpos += gap + (3 * cellSize);
                }
                ypos += gap + (3 * cellSize);
            }
        }

        // Player digits come from a second strip, and digitW and digitH are recomputed for it.
        digitsImg = engine.loadImage("/Sudoku/w96/siffror2_small.png");
        digitW = digitsImg.getWidth();
        digitH = digitsImg.getHeight() / 10;

        // The cursor starts on the centre cell.
        cursorRow = 4;
        cursorCol = 4;

        // Until then the start overlay shows and the timer is held at zero.
        hintUntil = System.currentTimeMillis() + 2500; // Show the overlay for 2.5 seconds
    }

    /**
     * On hide, note the moment; on show, add the hidden span to elapsedBase so the timer skips it.
     * The adjustment relies on each show following a hide that set pauseStart.
     */
    public final void setPaused(boolean hidden) {
        if (hidden) {
            pauseStart = System.currentTimeMillis();
        } else {
            elapsedBase += (System.currentTimeMillis() - pauseStart);
        }
        keyConsumed = true;
    }

    private void drawMarker(Graphics g) {
        // The marker goes one pixel up and left of the cell's top-left corner on screen, using the
        // same pitch as the cell drawing.
        int msel_x = cursorCol / 3 * gap + cursorCol * cellSize + (boardX - 1);
        int msel_y = cursorRow / 3 * gap + cursorRow * cellSize + (boardY - 1);
        // Earlier drawing leaves a narrow clip, so it is widened to the whole screen first.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(markerImg, msel_x, msel_y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * While a message image exists only the message is drawn; otherwise the board, timer and
     * marker are drawn, overlays expire, and newly pressed keys move the cursor or write a digit.
     */
    public final int drawFrame(Graphics g) {
        // While the start overlay is up the timer's start follows the clock, so it reads 00:00
        // until a key, a move or the overlay's expiry clears firstFrame.
        if (firstFrame) {
            elapsedBase = System.currentTimeMillis();
        }

        if (messageImg != null) {
            // drawMessage returns nonzero only on the frame the message is dismissed, and only
            // then is resultCode passed on.
            if (drawMessage(g) != 0)
                return resultCode;
            return 0;
        }

        // Show the score and end game if need be.
        if ((System.currentTimeMillis() - elapsedBase) / 1000 > 3599) {
            showMessage("You spent more than one hour without solving the Sudoku!\n\n Better luck next time! \n\n Press any key.");
            finishTime = elapsedBase;
            resultCode = 10;
            return 0;
        }

        // Draw the board.
        g.setColor(0);
        {
            int boardBottom = boardTop + boardImg.getHeight();
            int boardRight = boardLeft + boardImg.getWidth();

            // Black out the four strips around the board image.
            g.fillRect(0, 0, screenWidth, boardTop);
            g.fillRect(0, boardBottom, screenWidth, screenHeight - boardBottom);
            g.fillRect(0, boardTop, boardLeft, boardBottom);
            g.fillRect(boardRight, boardTop, screenWidth - boardRight,
                    boardBottom);

            // Draw logo
            int x = 0, y = 64;
            // The logo is anchored by its bottom-left corner at (0, 64).
            g.drawImage(sudokuLogo, x, y, Graphics.BOTTOM | Graphics.LEFT);

            // Draw the target board that the players will fill out.
            g.drawImage(boardImg, boardLeft, boardTop, Graphics.LEFT
                    | Graphics.TOP);
        }
        // Draw the timer.
        {
            int secs;

            // Frames to draw: minute tens and units, frame 10 between them, then second tens and
            // units.
            char[] digits = { 0, 0, 10, 0, 0 };

            // Once solved the clock stops at finishTime.
            if (!incomplete) {
                secs = (int) ((finishTime - elapsedBase) / 1000);
            } else {
                secs = (int) ((System.currentTimeMillis() - elapsedBase) / 1000);
            }

            // For 754 seconds this gives 12 minutes and 34 seconds, so frames 1, 2, 10, 3, 4.
            int total_min = secs / 60;
            int total_sec = secs % 60;
            digits[0] = (char) (total_min / 10);
            digits[1] = (char) (total_min % 10);
            digits[3] = (char) (total_sec / 10);
            digits[4] = (char) (total_sec % 10);

            int colonGap = 4;
            int txpos = timerX;
            // One clip covers the whole readout; each frame is 9 pixels high and starts one pixel
            // below timerY.
            int cw = numbersImg.getWidth() * 5;
            g.setClip(txpos, timerY, timerImg.getWidth(), timerImg.getHeight());
            g.drawImage(timerImg, txpos, timerY, Graphics.LEFT | Graphics.TOP);
            txpos += timerImg.getWidth();
            g.setClip(txpos, timerY + 1, cw, 9);
            g.drawImage(numbersImg, txpos, timerY + 1 - digits[0] * 9,
                    Graphics.LEFT | Graphics.TOP);
            txpos += numbersImg.getWidth();
            g.drawImage(numbersImg, txpos, timerY + 1 - digits[1] * 9,
                    Graphics.LEFT | Graphics.TOP);
            // Frame 10 sits 4 pixels after the minutes, and the seconds 4 pixels after it.
            txpos += colonGap;
            g.drawImage(numbersImg, txpos, timerY + 1 - digits[2] * 9,
                    Graphics.LEFT | Graphics.TOP);
            txpos += colonGap;
            g.drawImage(numbersImg, txpos, timerY + 1 - digits[3] * 9,
                    Graphics.LEFT | Graphics.TOP);
            txpos += numbersImg.getWidth();
            g.drawImage(numbersImg, txpos, timerY + 1 - digits[4] * 9,
                    Graphics.LEFT | Graphics.TOP);
        }

        // Draw the marker.    
        drawMarker(g);

        // Overlay expiry also ends the start phase, so the timer starts counting from that frame.
        if (overlayImg != null) {            
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(overlayImg, boardLeft + (boardImg.getWidth() >> 1),
                    boardTop + (boardImg.getHeight() >> 1),
                    Graphics.VCENTER | Graphics.HCENTER);
            if (hintUntil <= System.currentTimeMillis()) {
                overlayImg = null;
                firstFrame = false;
            }
        }

        // The solved message waits until the solved overlay has shown for its 2.5 seconds.
        if (!incomplete && overlayImg == null) {
            int min = elapsedSeconds() / 60;
            int sec = elapsedSeconds() % 60;

            resultCode = 12; // Solved
            String secondString = Integer.toString(sec);
            // Pad to mm:ss: 7 minutes 5 seconds becomes 7:05, then 07:05.
            if (secondString.length() == 1) {
                secondString = "0" + secondString;
            }

            String timeString = Integer.toString(min) + ":" + secondString;
            if (timeString.length() == 4) {
                timeString = "0" + timeString;
            }

            // Sets messageImg, so from the next frame only the message is drawn.
            showMessage("Sudoku solved!\n\nTime: " + timeString
                    + "\n\n Press any key!");

            return 0;
        }

        {
            int num_event = -1;

            // Bits set now but not in the previous state, so each press acts once.
            int joy_pressed = SudokuGame.keyState & (~SudokuGame.prevKeyState);

            if (keyConsumed) {
                joy_pressed = 0;
                keyConsumed = false;
            }

            // Only the lowest set digit bit counts when several are pressed together; 0x1000 to
            // 0x200000 stand for 0 to 9.
            if ((joy_pressed & 0x1000) != 0) {
                num_event = 0;
            } else if ((joy_pressed & 0x2000) != 0) {
                num_event = 1;
            } else if ((joy_pressed & 0x4000) != 0) {
                num_event = 2;
            } else if ((joy_pressed & 0x8000) != 0) {
                num_event = 3;
            } else if ((joy_pressed & 0x10000) != 0) {
                num_event = 4;
            } else if ((joy_pressed & 0x20000) != 0) {
                num_event = 5;
            } else if ((joy_pressed & 0x40000) != 0) {
                num_event = 6;
            } else if ((joy_pressed & 0x80000) != 0) {
                num_event = 7;
            } else if ((joy_pressed & 0x100000) != 0) {
                num_event = 8;
            } else if ((joy_pressed & 0x200000) != 0) {
                num_event = 9;
            } else if ((SudokuGame.keyState & 0x3ff000) != 0) {
                // A digit key is held, so the cursor does not move.
            } else {
                // Movement reads the held state, not new presses, so holding a direction repeats.
                // A key that carries a digit bit as well as a direction bit never moves the
                // cursor: its digit is entered on the press and the held digit blocks movement.
                if (SudokuGame.keyState == 0) {
                    // Clear repeat break, so that next event is immediate.
                    nextMoveTime = System.currentTimeMillis();
                }

                // Checks go left, right, up, down; a direction blocked at the grid edge falls
                // through to the next one held.
                if (nextMoveTime <= System.currentTimeMillis()) {
                    if ((SudokuGame.keyState & 2) != 0
                            && cursorCol > 0) {
                        cursorCol--;
                        moveDir = 1;
                    } else if ((SudokuGame.keyState & 1) != 0
                            && cursorCol < 8) {
                        cursorCol++;
                        moveDir = 2;
                    } else if ((SudokuGame.keyState & 4) != 0
                            && cursorRow > 0) {
                        cursorRow--;
                        moveDir = 3;
                    } else if ((SudokuGame.keyState & 8) != 0
                            && cursorRow < 8) {
                        cursorRow++;
                        moveDir = 4;
                            
                    } else {
                        //To remove hint.
                        if (joy_pressed != 0){                    
                            overlayImg = null;
                            firstFrame = false;
                        }              
                        moveDir = 0;
                    }

                    if (moveDir != 0) {
                        overlayImg = null;
                        firstFrame = false;
                        // Holding right from rest moves at once, again after 200 ms because
                        // lastDir was still 0, then every 100 ms; after a change of direction the
                        // next delay is 200 ms.
                        if (lastDir == moveDir)
                            nextMoveTime = System.currentTimeMillis() + 100;
                        else
                            nextMoveTime = System.currentTimeMillis() + 200;
                    }
                    // lastDir becomes 0 when a check moves nothing, so the next move after that
                    // again waits 200 ms before repeating.
                    lastDir = moveDir;
                }
            }

            if (num_event != -1) // Do number key.
            {
                // Entering the digit already in the cell, or 0 on an empty cell, does nothing.
                if (num_event == (cells[cursorCol + cursorRow * 9] & 0xffff)) {
                    // Already saved.
                    num_event = -1;
                }
            }

            if (num_event != -1) // Do number key.
            {
                overlayImg = null;
                firstFrame = false;
                // Number key event.
                if (!incomplete)
                    return 0;
                // A nonzero cell without the 0x10000 flag is a given.
                if (cells[cursorCol + cursorRow * 9] != 0
                        && (cells[cursorCol + cursorRow * 9] & 0x10000) == 0) {
                    // A given digit cannot be changed, so show the overlay
                    overlayImg = notAllowedImg;
                    hintUntil = System.currentTimeMillis() + 2500; // Show the overlay for 2.5 seconds

                } else {
                    // 0 clears the cell and is stored without the flag, leaving it empty and
                    // editable; 1 to 9 are stored with the flag.
                    cells[cursorCol + cursorRow * 9] = num_event
                            | (num_event == 0 ? 0 : 0x10000);

                    int nsel_x = cursorCol / 3 * gap + cursorCol * cellSize
                            + originX;
                    int nsel_y = cursorRow / 3 * gap + cursorRow * cellSize
                            + originY;
                    // The cell is redrawn inside boardImg, in board coordinates from originX, by
                    // restoring the background under a one-cell clip and then drawing the new
                    // digit; g no longer draws to the screen for the rest of this frame.
                    g = boardImg.getGraphics();
                    g.setClip(nsel_x, nsel_y, digitW, digitH);

                    g.drawImage(boardBg, 0, 0, Graphics.LEFT | Graphics.TOP);
                    if (num_event != 0)
                        g.drawImage(digitsImg, nsel_x, nsel_y - num_event
                                * digitH, Graphics.LEFT | Graphics.TOP);

                    // Assume solved, then look for a block, row or column that lacks a digit. A
                    // blank adds bit 0, and a repeat leaves some digit out of nine cells, so
                    // either one makes the mask differ from bits 1 to 9.
                    incomplete = false;
                    for (int block_y = 0; block_y < 3; block_y++) {
                        for (int block_x = 0; block_x < 3; block_x++) {
                            int idx = block_y * 3 * 9 + block_x * 3;

                            int digit_mask = 0;
                            for (int y_1 = 0; y_1 < 3; y_1++) {
                                for (int x_1 = 0; x_1 < 3; x_1++) {
                                    int entry = cells[idx + y_1 * 9 + x_1];
                                    digit_mask |= 1 << (entry & 0xffff);
                                }
                            }

                            if (digit_mask != (1 << 1) + (1 << 2) + (1 << 3)
                                    + (1 << 4) + (1 << 5) + (1 << 6)
                                    + (1 << 7) + (1 << 8) + (1 << 9)) {
                                incomplete = true;
                                // Setting both counters to 3 ends both loops.
                                block_x = 3;
                                block_y = 3; // break out of both loops.
                            }
                        }
                    }

                    if (!incomplete) {
                        // So far so good. Now check rows and columns.
                        for (int row = 0; row < 9; row++) {
                            // Each pass checks the column and the row with this index together:
                            // col walks down from the top cell by 9, i walks across by 1, and the
                            // row's bits sit 16 places higher. For index 2, col visits 2, 11, up
                            // to 74 and i visits 18 to 26.
                            int col = row;
                            int i = row * 9;
                            int digit_mask = 0;

                            for (int count = 0; count < 9; count++) {
                                digit_mask |= 1 << (cells[col] & 0xffff);
                                digit_mask |= 65536 << (cells[i] & 0xffff);
                                col += 9;
                                i += 1;
                            }

                            if (digit_mask != (1 << 1) + (1 << 2) + (1 << 3)
                                    + (1 << 4) + (1 << 5) + (1 << 6)
                                    + (1 << 7) + (1 << 8) + (1 << 9)
                                    + (65536 << 1) + (65536 << 2)
                                    + (65536 << 3) + (65536 << 4)
                                    + (65536 << 5) + (65536 << 6)
                                    + (65536 << 7) + (65536 << 8)
                                    + (65536 << 9)) {

                                incomplete = true;
                                break;
                            }
                        }
                    }

                    if (!incomplete) {
                        // finishTime stops the timer; the solved overlay shows for 2.5 seconds
                        // before the solved message.
                        finishTime = System.currentTimeMillis();
                        overlayImg = solvedImg;
                        hintUntil = System.currentTimeMillis() + 2500; // Show the overlay for 2.5 seconds
                    }
                }
            }
        }

        return 0;
    }

    private void showMessage(String txt) {

        // drawMessage slides the background in from this time.
        messageStart = System.currentTimeMillis();
        engine.letterSpacing = 1;
        // The text is wrapped and rendered once into an image that drawMessage reuses every frame.
        messageImg = engine.buildTextImage(engine.wrapText(txt, 128,
                SudokuGame.pageHeight), 0, Graphics.HCENTER, textPalette);
    }

    private int drawMessage(Graphics g) {
        // The engine's background offsets advance by one each frame, wrapped to the background
        // image's width and height.
        engine.bgOffsetX++;
        engine.bgOffsetY++;
        engine.bgOffsetX = engine.bgOffsetX % bkgImg.getWidth();
        engine.bgOffsetY = engine.bgOffsetY % bkgImg.getHeight();

        // The slide covers one screen height per second: at height 80, 500 ms in gives 40.
        int slideY = (int) (screenHeight * (System.currentTimeMillis() - messageStart) / 1000);

        if (slideY > screenHeight) {
            engine.drawScrolledBackground(bkgImg, 0, screenHeight);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(messageImg, screenWidth >> 1, screenHeight >> 1,
                    Graphics.VCENTER | Graphics.HCENTER);

            // Bits down in the previous state and up now: the message closes when a key is
            // released.
            if ((~SudokuGame.keyState & SudokuGame.prevKeyState) != 0) {
                messageImg = null;
                return 1; // Signal ending
            }
        } else {
            engine.drawScrolledBackground(bkgImg, 0, slideY);
        }

        return 0;

    }

    /**
     * Whole seconds from the timer's start to finishTime; 0 after a timeout.
     */
    private int elapsedSeconds() {
        return (int) ((finishTime - elapsedBase) / 1000);
    }

    /**
     * Reads the time from the fifth character of each row, so names must be three characters.
     * Among rows of levelName in table order it finds the first whose time is at least secs; that
     * row's start goes in the low 16 bits and the start of the last row of the level in the high
     * 16 bits. Returns -1 when the level is absent or all its rows are faster.
     */
    private static int findEntry(String table, int secs, String levelName) {
        int prefix = 0;
        int found = -1;

        int[] entries = new int[4];
        while (table.length() > prefix) {
            entries[0] = prefix;
            entries[1] = prefix + 3;
            entries[2] = table.indexOf(' ', entries[1] + 1);
            entries[3] = table.indexOf('\n', entries[2] + 1);
            prefix = entries[3] + 1;
            // The last row has no newline; its end becomes the table length, which also ends the
            // loop.
            if (entries[3] == -1)
                prefix = entries[3] = table.length();

            if (table.substring(entries[2] + 1, entries[3]).compareTo(levelName) != 0)
                continue;

            // Match of level. The low 16 bits of "found" hold the start of
            // the first row whose time is not below secs, the high 16 bits
            // the start of the last matching row seen since then.
            String timeStr = table.substring(entries[1] + 1, entries[2]);
            int sep = timeStr.indexOf(':');
            // An equal time qualifies too.
            if (found == -1 && secs <= Integer.parseInt(timeStr.substring(0, sep)) * 60
                    + Integer.parseInt(timeStr.substring(sep + 1)))
                found = entries[0];
            if (found != -1)
                found = found & 0xffff | entries[0] << 16;
        }
        return found;
    }

    /**
     * Formats the time of this game as mm:ss followed by the difficulty name,
     * if it qualifies for the given table.
     * 
     * @param table
     *            table to use for calculating if the current game is a new best
     *            time
     * @return string containing the time for this game, or null
     */
    public final String formatBestTime(String table) {
        int secs = elapsedSeconds();
        String time = null;

        // A zero time, as left by a timeout, never qualifies.
        if (secs > 0 && findEntry(table, secs, difficultyName) != -1) {
            // We have a new best time.
            String secondString = Integer.toString(secs % 60);
            if (secondString.length() == 1) {
                secondString = "0" + secondString;
            }

            // For 400 seconds this gives 6:40, padded to 06:40 and returned as 06:40 Easy.
            String timeString = Integer.toString(secs / 60) + ":" + secondString;
            if (timeString.length() == 4) {
                timeString = "0" + timeString;
            }
            time = timeString + " " + difficultyName;
        }
        return time;
    }

    /**
     * Inserts the new row before the first row of that level not faster than it and drops the
     * level's last row, so the level keeps its row count. bestTime must have the mm:ss level form
     * that formatBestTime returns; a time that does not qualify leaves the table unchanged.
     */
    public static final String insertRecord(String table, String name,
            String bestTime) {
        int index = bestTime.indexOf(' ');
        String levelName = bestTime.substring(index + 1, bestTime.length());
        index = bestTime.indexOf(':');
        int secs1 = Integer.parseInt(bestTime.substring(0, index)) * 60
                + Integer.parseInt(bestTime.substring(index + 1, bestTime
                        .indexOf(' ')));
        int startEndEntry = findEntry(table, secs1, levelName);

        if (startEndEntry >= 0) {
            // Insert new record, deleting the old
            int oldStart = startEndEntry >> 16;
            int oldEnd = startEndEntry & 0xffff;
            int nextLine = table.indexOf('\n', oldStart);
            if (nextLine == -1)
                nextLine = table.length();
            else
                nextLine += 1;
            // Cutting the row at oldStart does not move oldEnd, which is never past it.
            String t = table.substring(0, oldStart)
                    + table.substring(nextLine, table.length());
            String rows = t.substring(oldEnd, t.length());
            table = t.substring(0, oldEnd) + name + " " + bestTime;
            if (rows.length() != 0)
                table += "\n" + rows;
        }

        return table;
    }

    public static final String defaultScores() {
        // value is how many text lines fit in the page height; rows of each level are listed
        // fastest first, the order findEntry uses to pick the insertion point and the row to drop.
        int value = SudokuGame.pageHeight / SudokuGame.lineHeight;

        // One, two or three rows a level, as many as fit between the bars.
        if (value < 6)
            return "AAA 05:00 Easy\nAAA 10:00 Medium\nAAA 15:00 Hard";
        if (value < 9)
            return "AAA 05:00 Easy\nBBB 10:00 Easy\nAAA 10:00 Medium\n"
                    + "BBB 20:00 Medium\nAAA 15:00 Hard\nBBB 30:00 Hard";

        return "AAA 05:00 Easy\nBBB 10:00 Easy\nCCC 15:00 Easy\n"
                + "AAA 10:00 Medium\nBBB 20:00 Medium\nCCC 30:00 Medium\n"
                + "AAA 15:00 Hard\nBBB 30:00 Hard\nCCC 45:00 Hard";
    }

}
