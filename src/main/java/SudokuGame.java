/*
 * Runs the frame loop and every screen except the board itself: splash screens, animated menus,
 * text pages, the pause overlay, initials entry and the saved score list. run() repaints the
 * canvas about 20 times a second, and render() dispatches on state, passing the playing state to
 * SudokuBoard.drawFrame and the others to updateSplash, drawMenus and updateNameEntry. Text in
 * this class comes from a bitmap font read from /pcg/font.pcf: wrapText splits strings into (line,
 * width) pairs, and buildTextImage paints those lines into a hand-built 2-bit PNG that
 * Image.createImage decodes. Menu screens change through scheduleTransition, which starts closing
 * two label bars; drawMenus then swaps mode and opens them again. Scores live as one UTF string in
 * record 1 of the "Sudoku" record store, read by loadGameData and rewritten by saveGame.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Implements Runnable for the frame loop; the object midlet.gameThread is the monitor for frame
 * waits and for the wake-up sent by setHidden.
 */
public final class SudokuGame
implements Runnable
{
  /**
   * Height left for a text page once both label bars are taken off, recomputed each render as
   * screenHeight - 2 * slideRange and passed to wrapText as the page limit.
   */
  public static int pageHeight;

  /**
   * Scroll offsets of the tiled backgrounds, each advanced one pixel per frame and wrapped to the
   * background image size, so the pattern drifts diagonally.
   */
  public int     bgOffsetX = 0;
  public int     bgOffsetY = 0;

  public static int pauseKey = Canvas.KEY_NUM3;

  /**
   * Key bits for the current frame; prevKeyState holds the previous frame's bits, so keyState &
   * ~prevKeyState gives keys newly pressed and keyState alone gives keys held.
   */
  public static int keyState;
  public static int prevKeyState;
  /**
   * Two-stage key queue shifted once per render: queuedKeys moves to keyState and pendingKeys to
   * queuedKeys.
   */
  public int queuedKeys = 0;
  public int pendingKeys = 0;
  /**
   * Set true at the start of every render, inside the canvas lock.
   */
  public boolean painted;

  public static int screenWidth;
  public static int screenHeight;
  /**
   * Length of the last frame in milliseconds as measured by run(); it is at least frameDelay
   * because short frames are padded by waiting.
   */
  public static long frameTime;
  /**
   * Mean of the last five sampled frame times, used to set the menu scroll speed.
   */
  public long averageFrameTime;

  /**
   * Chooses how wrapText and drawText place glyphs: a negative value means fixed cells of
   * -letterSpacing pixels with each glyph centred, and zero or positive means each glyph's own
   * width plus this gap. Both methods read it, so callers set it before wrapText and keep it until
   * buildTextImage has run.
   */
  public int letterSpacing;

  public GameCanvas canvas = null;
  /**
   * The running puzzle, created when a difficulty is chosen and set to null when a game ends or is
   * quit.
   */
  public static SudokuBoard board;
  public static Graphics graphics;

  /**
   * Image of the letter choices for initials entry; scrollPos and scrollTarget are cell indexes
   * into it, counted row after row.
   */
  private Image      letterStrip;
  private int        scrollPos;
  private int        scrollTarget;

  /**
   * Wrapped pages of the about text, built once by loadGameData and paged with textIndex.
   */
  private Vector     aboutText;

  /**
   * Wrapped pages of the instructions, built and paged the same way.
   */
  private Vector     instructionsText;

  /**
   * Menu entry currently centred and the entry being scrolled to; they differ only while
   * scrollOffset animates between them.
   */
  private int       listPos = 0;
  private int       listTarget = 0;

  /**
   * Pixel offset of the running scroll animation, shared by the menu list and the initials strip;
   * zero means at rest.
   */
  private int       scrollOffset = 0;
  private Image     menuImage;
  private Image     background;
  private Image     backgroundAlt;
  private Image     backgroundBoard;
  private Image     buttonImage;
  private Image     titleImage;
  private Image     gameOverImage;

  /**
   * Slide position of the bars and content window: 0 when fully open, -slideRange when fully
   * collapsed.
   */
  private int       slideY;
  /**
   * -1 while closing, 1 while opening, 0 at rest.
   */
  private int       slideDirection;
  /**
   * Line of menuImage shown in the top and bottom bars, or -1 for no bar; the Target fields hold
   * the values taken when the next opening starts.
   */
  private int       upperIndex;
  private int       lowerIndex;
  private int       upperTarget;
  private int       lowerTarget;
  /**
   * Height of a bar: one label line with margin pixels above and below.
   */
  private int       slideRange;
  private int       margin = 1;

  /**
   * Colour channels that bounce between 0 and 255 at their own step sizes, giving the bar lines
   * and the initials cursor a cycling colour.
   */
  private int       shade;
  private int       tintG;
  private int       tintB;

  private int       shadeStep = 3;
  private int       tintGStep = 5;
  private int       tintBStep = 6;

  private Image     messageImage;
  private Image     initialsImage;

  /**
   * Next entry of splashList to show.
   */
  private int       splashIndex = 0;

  /**
   * Time in ms at which the current screen moves on by itself; screens opened by the user get a
   * deadline a day ahead, and drawMenus compares it with now + 10000 to tell those screens from
   * timed ones.
   */
  private long      deadline = 0;

  /**
   * Last splash shown; the title screen also treats it as a flag that is non-null only until the
   * first title timeout or key press.
   */
  private Image     splashImage = null;
  private String[]  splashList;

  // 0 splash screens, 1 menus, 2 playing, 11 entering initials,
  // 14 starting a game, 15 back from a finished game, 16 back from a quit game
  private int       state = 0;

  /**
   * Screen shown in the menu state: 1 main menu, 13 difficulty choice, 6 title, 5 instructions, 9
   * about, 3 high scores, 10 game over, while 4 only waits for a key. nextMode becomes mode when
   * the bars finish closing.
   */
  private int       mode = 6;
  private int       nextMode = 6;

  // Each row: line of the menu label image, mode or action, line of the
  // bottom bar label (-1 for none). Rows with action 4 are left out.
  private static final int menuTable[] = {
    4, 7, -1,
    0, 5,  5,
    2, 3,  5,
    3, 4,  1,
    8, 9,  5,
    7, 8, -1
  };

  /**
   * Enabled rows of menuTable, three ints per entry, or the difficulty rows while mode 13 is
   * shown.
   */
  private int[]    menuEntries;

  /**
   * Up to three initials being entered.
   */
  private String    typedName;
  /**
   * Result of board.formatBestTime for the finished game; non-null leads to initials entry, null
   * straight to the game-over screen.
   */
  private String    bestTime;
  private Image     highScoresImage;
  /**
   * Score list as one string, stored in record 1 and drawn as the high-score page.
   */
  private String    saveData;

  private PlayCom  midlet = null;

  /**
   * CRC-32 lookup table built by the constructor and read by writeCrc.
   */
  private int[]     crcTable = new int[256];

  /**
   * Two shorts per character, starting at space: where its rows start in glyphBitmaps, then its
   * width in pixels, so character c uses entries 2*(c-0x20) and the one after.
   */
  private short[]   glyphTable;
  /**
   * Glyph height in pixels, which is also the height of every text line.
   */
  public static short lineHeight;
  /**
   * Packed glyph rows of four 2-bit pixels per byte, each glyph row taking (width+3)/4 bytes.
   */
  private byte[]    glyphBitmaps;

  /**
   * Pair index in the text vector of the next page to build; buildTextImage sets nextTextIndex to
   * the page after, or -1 after the last page.
   */
  private int       textIndex = 0;
  private int       nextTextIndex;

  /**
   * Scratch buffer for buildTextImage, reused and grown only when a larger image is needed.
   */
  private byte[]    pngBuffer;

  /**
   * True from scheduleTransition until the bars are fully open again; menu screens ignore input
   * while it is set.
   */
  private boolean   transitioning = false;
  private long      slideStartTime;

  /**
   * Set by slow work during a frame so run() leaves that frame's time out of the average; run()
   * clears it each frame.
   */
  private boolean   loading;
  /**
   * User pause from the in-game pause key, separate from the pause caused by hiding.
   */
  private boolean   paused = false;
  /**
   * Set by setHidden; while true, run() waits until notified.
   */
  private boolean   hidden = false;

  public boolean    running = true;

  /**
   * Target frame length in ms; run() pads shorter frames up to it.
   */
  private long      frameDelay;

  /**
   * Builds the CRC table and loads the bitmap font, both needed before any text image is made. The
   * font stream holds a line height, a glyph count, two shorts per glyph and a length-prefixed
   * bitmap block; a read error leaves the tables partly filled.
   */
  public SudokuGame(PlayCom m)
  {
    midlet = m;
    canvas = new GameCanvas(this);

    // Each entry is the CRC-32 remainder of one byte, found by eight right shifts; the &
    // 0x7fffffff turns the sign-keeping shift into an unsigned one.
    for (int i=0; i<256; i++) {
      int crc = i;
      for (int j=8; j>0; --j) {
        crc = (crc & 1) != 0 ? (crc >> 1 & 0x7fffffff) ^ 0xedb88320 : crc >> 1 & 0x7fffffff;
      }
      crcTable[i] = crc;
    }

    DataInputStream tempStream =
      new DataInputStream(getClass().getResourceAsStream("/pcg/font.pcf"));

    try {
      lineHeight = tempStream.readShort();

      // The stored count is of glyphs, and each glyph has two shorts.
      glyphTable = new short[tempStream.readShort() * 2];
      for (int i = 0; i<glyphTable.length; i++) {
        glyphTable[i] = tempStream.readShort();
      }

      glyphBitmaps = new byte[tempStream.readShort()];
      tempStream.readFully(glyphBitmaps);
    }
    catch (IOException e) {
    }

    try {
      tempStream.close();
    }
    catch (IOException e) {
    }

    // For example, lineHeight 12 gives bars 14 pixels high.
    slideRange = margin + lineHeight + margin;
    splashList = SudokuBoard.splashPaths;

    // 50 ms per frame, about 20 frames a second.
    frameDelay = 1000 / 20;
  }

  /**
   * Frame loop: repaints synchronously, then waits out the rest of frameDelay; delay carries the
   * measured length of one iteration into the next iteration's frameTime.
   */
  public final void run()
  {
    // Ring of the last five frame times; it starts at zero, so the first averages run low, e.g. a
    // single 50 ms sample averages to 10.
    long timeSamples[] = new long[5];
    int  sampleIndex = 0;
    long delay = frameDelay;
    long lastTime = System.currentTimeMillis();

    while (running) {
      // Hidden waits until setHidden notifies; merely not shown polls every 100 ms until the
      // canvas is visible.
      if (hidden || !canvas.isShown()) {
        try {
          synchronized(midlet.gameThread) {
            // poll while not shown, sleep until woken while hidden:
            if (!hidden) {
              midlet.gameThread.wait(100);
            } else {
              midlet.gameThread.wait();
            }
          }
        }
        catch (InterruptedException e) {
        }
        // do not count the time spent waiting
        lastTime = System.currentTimeMillis();
        delay = frameDelay;

        continue;
      }

      frameTime = delay;
      // The sample is the length of the frame just rendered, so a frame that set loading, or any
      // frame while paused, is left out; loading is then cleared for the coming render.
      if (!loading && !paused) {
        timeSamples[sampleIndex] = frameTime;
        sampleIndex = (sampleIndex + 1) % 5;
      }

      loading = false;

      // average out frame times:
      averageFrameTime = timeSamples[0];
      for (int i = 1; i < 5; i++) {
        averageFrameTime += timeSamples[i];
      }
      averageFrameTime /= 5;

      canvas.repaint();
      // serviceRepaints returns once render has run, so the timing below includes the paint.
      canvas.serviceRepaints();

      // Attempt to be nice - allow other threads a chance to execute.
      Thread.yield();

      long t = lastTime;
      lastTime = System.currentTimeMillis();
      // delay is the wall time of the whole iteration, render included.
      delay = lastTime - t;

      // Limit framerate
      if (delay < frameDelay) {
        try {
          synchronized(midlet.gameThread) {
            // Example: an iteration of 30 ms waits 20 ms and records 50; one of 80 ms skips the
            // wait and records 80.
            midlet.gameThread.wait(frameDelay - delay);
          }
        }
        catch (InterruptedException e) {
        }
        delay = frameDelay;
      }
    }
  }

  /**
   * Called when the app is hidden or shown. The board's pause follows the hidden flag only when
   * the user has not paused, so showing the app again leaves a user pause in place; notify wakes
   * run() from its wait.
   */
  public final void setHidden(boolean flag)
  {
    hidden = flag;

    if (board != null && !paused) {
      board.setPaused(flag);
    }

    synchronized (midlet.gameThread) {
      midlet.gameThread.notify();
    }
  }

  /**
   * Runs up to ten rounds of System.gc with a 10 ms sleep, stopping once free memory exceeds its
   * level on entry; it also sets loading so the frame stays out of the average.
   */
  public final void collectGarbage()
  {
    loading = true;

    try {
      Runtime runtime = Runtime.getRuntime();
      long free       = runtime.freeMemory();

      for (int i = 10; --i >= 0; ) {
        System.gc();
        Thread.sleep(10);
        Thread.yield(); // Be nice

        if (runtime.freeMemory() > free) {
          break;
        }
      }
    }
    catch (InterruptedException e) {
    }
  }

  /**
   * Tries up to ten times and runs collectGarbage after each OutOfMemoryError. An IOException ends
   * the attempts at once, and running out of attempts throws Error, so a missing resource stops
   * the caller.
   */
  public final Image loadImage(String path)
  {
    for (int i = 10; --i >= 0;) {
      try {
        return Image.createImage(path);
      }
      catch (IOException e) {
        break;
      }
      catch (OutOfMemoryError e) {
        collectGarbage();
      }
    }

    throw new Error();
  }

  public final void saveGame()
  {
    // insertRecord merges the new name and time into the list before it is written.
    saveData = SudokuBoard.insertRecord(saveData, typedName, bestTime);

    try {
      ByteArrayOutputStream baos   = new ByteArrayOutputStream();
      DataOutputStream      stream = new DataOutputStream(baos);

      stream.writeUTF(saveData);
      byte[] data = baos.toByteArray();

      // Opened without creating, so the store must already exist; loadGameData creates it when
      // missing. Record and IO errors are dropped, and the high-score image is rebuilt from
      // saveData either way.
      RecordStore store = RecordStore.openRecordStore("Sudoku", false);
      try {
        store.setRecord(1, data, 0, data.length);
      }
      finally {
        store.closeRecordStore();
      }
      stream.close();
      baos.close();
    }
    catch (RecordStoreException e) {
    }
    catch (IOException e) {
    }

    // -7 gives fixed 7-pixel cells, so characters line up in columns.
    letterSpacing = -7;
    highScoresImage =
      buildTextImage(wrapText(saveData, 128, pageHeight),
                     0, Graphics.LEFT, SudokuBoard.textPalette);
  }

  /**
   * Stores value big-endian at pos, the byte order PNG lengths and CRCs use.
   */
  private void writeInt(int value, int pos)
  {
    pngBuffer[pos + 3] = (byte)value;
    pngBuffer[pos + 2] = (byte)(value >> 8);
    pngBuffer[pos + 1] = (byte)(value >> 16);
    pngBuffer[pos + 0] = (byte)(value >> 24);
  }

  /**
   * Called after a chunk's type and data are written; start points at the type field, which PNG
   * includes in the CRC.
   */
  private void writeCrc(int start, int length)
  {
    int crc = -1;

    for (int n = 0; n < length; n++) {
      // Table-driven CRC-32 over length bytes from start. The result is stored complemented and
      // big-endian, right after those bytes.
      crc = (crc >> 8 & 0xffffff ^ crcTable[(pngBuffer[n + start] ^ crc) & 0xff]);
    }

    writeInt(~crc, start + length);
  }

  // Builds a 2-bit palette PNG holding one page of wrapped text, starting
  // at line firstLine of the vector.
  public final Image buildTextImage(Vector vector, int firstLine, int anchor,
                                    byte palette[])
  {
    loading = true;

    // First pass over the page: width is its widest line and height is lineHeight per line, so
    // three lines at lineHeight 12 make an image 36 pixels high.
    int width = 0;
    int height = 0;
    // Lines are stored as (text, width) pairs, so line firstLine starts at element 2 * firstLine.
    int index = firstLine << 1;

    for (int i1 = index; i1 < vector.size() && vector.elementAt(i1) != null;
         i1 += 2) {
      int lineWidth = ((Integer) vector.elementAt(i1 + 1)).intValue();

      if (lineWidth > width) {
        width = lineWidth;
      }

      height += lineHeight;
    }

    // filter byte plus four pixels per byte
    int rowBytes = (width + 3 >> 2) + 1;
    // Example: a widest line of 30 px gives (33 >> 2) + 1 = 9 bytes per row. dataLength is the
    // whole uncompressed image, one row for each pixel line.
    int dataLength = rowBytes * height;
    // 23 bytes surround the pixel data: length 4, type 4, zlib header 2, stored-block header 5,
    // Adler-32 4 and CRC 4.
    int idatLength = 23 + dataLength;
    // The 85 bytes cover everything else: signature 8, IHDR 25, PLTE 24, tRNS 16 and IEND 12. This
    // assumes palette is 12 bytes, four RGB entries for 2-bit indices. The later offsets follow
    // palette.length, so any other length makes size disagree with the bytes written.
    int size = 85 + idatLength;

    // The buffer may be longer than size, so only size bytes are handed to createImage.
    if (pngBuffer == null) {
      pngBuffer = new byte[size];
    }
    else if (pngBuffer.length < size) {
      pngBuffer = new byte[size];
    }

    // signature and IHDR
    writeInt(-1991225785, 0);
    writeInt(218765834, 4);
    writeInt(13, 8);
    writeInt(1229472850, 12);
    writeInt(width, 16);
    writeInt(height, 20);
    writeInt(33751040, 24);
    pngBuffer[28] = 0;
    // The CRC covers the type and the 13 data bytes, 17 in all.
    writeCrc(12, 17);

    // PLTE
    writeInt(palette.length, 33);
    writeInt(1347179589, 37);
    System.arraycopy(palette, 0, pngBuffer, 41,
                     palette.length);
    // The CRC covers the PLTE type and the palette bytes.
    writeCrc(37, palette.length + 4);

    // tRNS
    int offset = 33 + (palette.length + 12);
    // Example: with a 12-byte palette this chunk starts at 33 + 24 = 57.
    writeInt(4, offset);
    writeInt(1951551059, offset + 4);
    writeInt(16777215, offset + 8);
    writeCrc(offset + 4, 8);
    offset += 16;

    // IDAT: zlib header and a single stored block
    writeInt(idatLength - 12, offset);
    writeInt(1229209940, offset + 4);
    pngBuffer[offset + 8] = 120;
    pngBuffer[offset + 9] = 1;
    // This is a deflate stored block with the final-block bit set, followed by LEN little-endian
    // and NLEN as its one's complement. LEN has only 16 bits, so dataLength must stay at or below
    // 65535 for one page.
    pngBuffer[offset + 10] = 1;
    pngBuffer[offset + 11] = (byte) dataLength;
    pngBuffer[offset + 12] = (byte) (dataLength >> 8);
    pngBuffer[offset + 13] = (byte) (~dataLength);
    pngBuffer[offset + 14] = (byte) (~dataLength >> 8);

    int dataEnd = offset + 15 + dataLength;

    // Zeroing is needed because drawText ORs into a reused buffer; it also leaves each row's
    // filter byte at 0, meaning no filter.
    for (int l3 = offset + 15; l3 < dataEnd;) {
      pngBuffer[l3++] = 0;
    }

    int size2 = vector.size();
    int row = 0;
    // This keeps only the horizontal anchor bits, so callers may pass combined anchors.
    int alignment = anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT);

    // Second pass draws lines from firstLine until a null separator or the end of the vector; row
    // counts pixel rows from the top of the image.
    while (index < size2) {
      String line = (String) vector.elementAt(index++);

      // A null ends the page; its width entry is skipped too, so index points at the next page's
      // first line.
      if (line == null) {
        index++;
        break;
      }

      int lineWidth = ((Integer) vector.elementAt(index++)).intValue();
      // position in pixels, past the row's filter byte
      int pos = row * rowBytes + offset + 16 << 2;

      if (alignment == Graphics.RIGHT) {
        drawText(line, pos + (width - lineWidth), rowBytes);
      }
      else if (alignment == Graphics.HCENTER) {
        drawText(line, pos + (width - lineWidth >> 1), rowBytes);
      }
      else {
        drawText(line, pos, rowBytes);
      }

      // The next line starts lineHeight pixel rows lower.
      row += lineHeight;
    }

    // Example: lines at pairs 0 to 2 and a null at pair 3 leave index at 8, so nextTextIndex is 4;
    // a page that runs to the end of the vector gives -1.
    if (index == size2) {
      nextTextIndex = -1;
    }
    else {
      nextTextIndex = index >> 1;
    }

    // Adler-32 of the uncompressed data
    int adlerA = 1;
    int adlerB = 0;

    for (int b = offset + 15; b < dataEnd; b++) {
      // 0xfff1 is the Adler-32 modulus; reducing at each step keeps both sums in int range.
      adlerA = (adlerA + (pngBuffer[b] & 0xff)) % 0xfff1;
      adlerB = (adlerB + adlerA) % 0xfff1;
    }

    // The Adler-32 value goes big-endian, high sum first, right after the pixel data and before
    // the IDAT CRC.
    writeInt(adlerB << 16 | adlerA, offset + idatLength - 8);
    writeCrc(offset + 4, idatLength - 8);

    // IEND
    int end = offset + idatLength;
    writeInt(0, end);
    writeInt(1229278788, end + 4);
    writeCrc(end + 4, 4);
    Image retImage = null;

    // Decoding can fail for lack of memory; each failure runs collectGarbage and tries again, up
    // to ten times, after which null is returned.
    for(int a=0;a<10;a++){
        try {
            retImage = Image.createImage(pngBuffer, 0, size);
            break;
          }
          catch (Exception e) {
            collectGarbage();
          }
          catch (OutOfMemoryError e) {
            collectGarbage();
          }
    }

    return retImage;
  }

  /**
   * Paints text into pngBuffer starting at pixel index offset, counted in 2-bit pixels from the
   * buffer start, with stride bytes between image rows. Each glyph row is shifted into place and
   * ORed over the existing bytes.
   */
  private void drawText(String text, int offset, int stride)
  {
    for (int i = 0; i < text.length(); i++) {
      int c = (text.charAt(i) - 0x20) << 1;
      // Bytes per glyph row at four pixels each; width 6 gives 2.
      int chunks = ((glyphTable[c + 1] + 3) >> 2);
      int shift;
      int pos;

      if (letterSpacing < 0) {
        // fixed pitch, glyph centred in its cell
        int x = ((-letterSpacing - glyphTable[c + 1]) >> 1) + offset;
        // The shift places the glyph at the pixel's slot in its byte: x % 4 of 0 gives 8, so each
        // byte lands whole, and 1 gives 6, moving the glyph one pixel right and spilling its last
        // pixel into the next byte.
        shift = 8 - ((x & 0x0003) << 1);
        pos = x >> 2;
        offset += -letterSpacing;
      }
      else {
        shift = 8 - ((offset & 0x0003) << 1);
        pos = offset >> 2;
        offset += glyphTable[c + 1] + letterSpacing;
      }

      int glyphPos = glyphTable[c + 0];

      // Each glyph row is ORed in, then pos moves down one image row by stride. The spilled partial
      // byte is stored after the inner loop.
      for (int k = 0; k < lineHeight; k++) {
        int s = 0;

        int j;
        for (j = 0; j < chunks; j++) {
          s = (s << 8) | ((glyphBitmaps[glyphPos++] & 0xff) << shift);
          pngBuffer[pos + j] |= (s >> 8);
        }

        pngBuffer[pos + j] = (byte) s;
        pos += stride;
      }
    }
  }

  /**
   * Appends one (line, width) pair, removing the '\r' page-break marks from the text; the width
   * comes from the caller and is not measured here.
   */
  private void addLine(Vector vector, String text, int fromIndex,
                       int toIndex, int width)
  {
    StringBuffer newText = new StringBuffer(text.substring(fromIndex,
      toIndex));

    for (int i1 = 0; i1 < newText.length();) {
      if (newText.charAt(i1) == '\r') {
        newText.deleteCharAt(i1);
      }
      else {
        i1++;
      }
    }

    vector.addElement(newText.toString());
    vector.addElement(new Integer(width));
  }

  // Splits text into lines of at most maxWidth pixels and pages of at most maxHeight pixels.
  // The vector holds (line, width) pairs; a null line ends a page.
  public final Vector wrapText(String text, int maxWidth, int maxHeight)
  {
    loading = true;

    Vector vector = new Vector(2, 2);
    // k is the scan position, l the start of the current line, i1 the last space (the wrap point),
    // j1 the line width up to it, length the width so far, and k1 the page height used including
    // the current line.
    int k = 0;
    int textlen = text.length();
    int length = 0;
    int l = 0;
    int i1 = 0;
    int j1 = 0;
    int k1 = lineHeight;
    // The last '\r' seen on this page: the vector slot its line will take, the text index after
    // it, and its offset within its line.
    int carreturn_vindex = -1;
    int carreturn_k = 0;
    int carreturn_l = 0;

    while (k != textlen) {
      char c = text.charAt(k++);

      if (c == '\r') {
        // preferred place for a page break
        carreturn_vindex = vector.size();
        carreturn_k = k;
        carreturn_l = k - 1 - l;
      }
      else if (c == '\n') {
        // A forced line break: the line ends before the newline and keeps its measured width.
        addLine(vector, text, l, k - 1, length);
        l = k;
        i1 = k;
        length = 0;
        j1 = 0;
        k1 += lineHeight;
      }
      else if (c == '\f') {
        // A forced page break: adds a null pair, resets the page height and forgets any '\r'.
        addLine(vector, text, l, k - 1, length);
        vector.addElement(null);
        vector.addElement(new Integer(0));
        l = k;
        i1 = k;
        length = 0;
        j1 = 0;
        k1 = lineHeight;
        carreturn_vindex = -1;
      }
      else {
        if (letterSpacing < 0) {
          length += -letterSpacing;
        }
        else {
          length += glyphTable[((c - 0x20) << 1) + 1] + letterSpacing;
        }

        // When the line is too wide it ends at the last space and scanning restarts after it.
        // Example with proportional glyphs: if "ab cd" passes maxWidth at 'd', "ab" is stored with
        // the width j1 measured before the space, and scanning resumes at 'c'.
        if (length > maxWidth) {
          if (letterSpacing < 0) {
            addLine(vector, text, l, i1, length + letterSpacing);
          }
          else {
            addLine(vector, text, l, i1, j1);
          }

          k = i1 + 1;
          i1++;
          l = i1;
          length = 0;
          j1 = 0;
          k1 += lineHeight;
        }
        else if (c == 0x20) {
          // This space becomes the wrap point, and j1 is the width before it.
          j1 = length - (glyphTable[((c - 0x20) << 1) + 1] + letterSpacing);
          i1 = k - 1;
        }
      }

      // The page is full. If a '\r' was seen and the lines after it fit under maxHeight, the page
      // is cut back to end at that '\r' and scanning restarts just after it; otherwise the page
      // simply ends here.
      if (k1 > maxHeight) {
        // (size - carreturn_vindex) >> 1 counts the pairs added since the '\r' line, e.g. 3 pairs
        // at lineHeight 12 give 36 pixels.
        int i2 = (vector.size() - carreturn_vindex >> 1) * lineHeight;

        if (carreturn_vindex != -1 && i2 < maxHeight) {
          // end the page at the last '\r' and go on from there
          vector.setSize(carreturn_vindex + 2);
          String s2 =
            (String) vector.elementAt(carreturn_vindex);
          s2 = s2.substring(0, carreturn_l);
          vector.setElementAt(s2, carreturn_vindex);
          int i3 = 0;

          // The shortened line's width is measured again with the proportional formula.
          for (int j3 = 0; j3 < s2.length(); j3++) {
            char c1 = s2.charAt(j3);
            i3 += glyphTable[((c1 - 0x20) << 1) + 1] + letterSpacing;
            vector.setElementAt(new Integer(i3), carreturn_vindex + 1);
          }

          carreturn_vindex = -1;
          length = 0;
          k = carreturn_k;
          i1 = carreturn_k;
          l = carreturn_k;
          j1 = 0;
        }

        vector.addElement(null);
        vector.addElement(new Integer(0));
        k1 = lineHeight;
      }
    }

    // Text after the last break is added only when it has width, because every break resets length
    // to 0.
    if (length != 0) {
      vector.addElement(text.substring(l, textlen));
      vector.addElement(new Integer(length));
    }

    vector.trimToSize();
    return vector;
  }

  /**
   * Puts the splash state back at the start of the exit list; updateSplash ends the app after the
   * last image.
   */
  public final void showExitSplash()
  {
    state = 0;
    splashIndex = 0;
    deadline = 0;
    splashList = SudokuBoard.exitSplashPaths;
  }

  /**
   * Called by the canvas once per repaint. It shifts the key queue under the canvas lock, then
   * runs the current state; states 14, 15 and 16 each last one frame and do their loading work
   * before moving on.
   */
  public final void render(Graphics g)
  {
    synchronized (canvas) {
      this.painted = true;
      // The edge tests below depend on this shift happening once per frame.
      prevKeyState = keyState;
      keyState = queuedKeys;
      queuedKeys = pendingKeys;
    }

    if (canvas.isShown()) {
      screenHeight = canvas.getHeight();
      screenWidth = canvas.getWidth();
      pageHeight = screenHeight - (slideRange * 2);
      graphics = g;

      if (state == 0) {
        updateSplash();
      } else if (state == 1) {
        drawMenus();
      } else if (state == 14) {
        board.loadAssets();
        state = 2;
      } else if (state == 2) {
        if (!paused) {
          // key 0x100 pauses the game
          if ((keyState & (~prevKeyState) & 0x100) != 0) {
            board.setPaused(true);
            letterSpacing = 1;
            messageImage =
              buildTextImage(wrapText(
                 "Game Paused!\n" +
                 "1-Return to Game\n" +
                 "3-Exit to Menu",
                 128, pageHeight),
                 0, Graphics.HCENTER, SudokuBoard.textPalette);
            collectGarbage();
            paused = true;
            return;
          }

          // A return of 10 or 12 ends the game; any other value keeps it running.
          int r = board.drawFrame(graphics);

          // The menu images were released when the game started, so a Loading screen is drawn now
          // and the reload happens in state 15 on the next frame.
          if (r == 10 || r == 12) {
            bestTime = board.formatBestTime(saveData);
            board = null;
            letterSpacing = 1;
            menuImage =
              buildTextImage(wrapText("Loading...", 128, pageHeight), 0,
                             Graphics.HCENTER, SudokuBoard.textPalette);

            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(menuImage, screenWidth >> 1, screenHeight >> 1,
                               Graphics.HCENTER | Graphics.VCENTER);
            state = 15;
          }
        }
        else {
          graphics.drawImage(messageImage, screenWidth >> 1, screenHeight >> 1,
                             Graphics.HCENTER | Graphics.VCENTER);

          // key 0x20 returns to the game, key 0x40 exits to the menu
          if ((keyState & (~prevKeyState) & 0x20) != 0) {
            messageImage = null;
            collectGarbage();
            paused = false;
            board.setPaused(false);
          }
          else if ((keyState & (~prevKeyState) & 0x40) != 0) {
            messageImage = null;
            board = null;
            letterSpacing = 1;
            menuImage =
              buildTextImage(wrapText("Loading...", 128, pageHeight), 0,
                             Graphics.HCENTER, SudokuBoard.textPalette);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(menuImage, screenWidth >> 1, screenHeight >> 1,
                               Graphics.HCENTER | Graphics.VCENTER);
            state = 16;
          }
        }
      }
      else if (state == 15) {
        // Reloads the menu images; a non-null bestTime leads to initials entry, otherwise the
        // game-over screen opens.
        loading = true;
        collectGarbage();
        loadResources();

        if (bestTime != null) {
          letterSpacing = 1;
          initialsImage =
            buildTextImage(wrapText("Enter your\n initials:", 128,
                                    pageHeight), 0, Graphics.HCENTER, SudokuBoard.textPalette);
          typedName = "";
          scrollOffset = 0;
          // -14 gives the fixed 14-pixel cells that updateNameEntry steps through.
          letterSpacing = -14;

          letterStrip = buildTextImage(wrapText("\u009e\u009dABCDEF\nGHIJKLMN\nOPQRSTUV\nWXYZ\u00c5\u00c4\u00d6\u00a3\n$@^-!?*+",
                                                128, pageHeight),
                                       0,
                                       Graphics.LEFT,
                                       SudokuBoard.textPalette);

          // Cells 0 and 1 are the delete and finish positions tested in updateNameEntry, so entry
          // starts on the next cell.
          scrollPos = 2;
          scrollTarget = 2;

          state = 11;
        }
        else {
          state = 1;

          // The transition call only sets the targets and the 10 s deadline; mode and bars are
          // taken at once and slideY starts collapsed, so the game-over screen opens without
          // closing first.
          scheduleTransition(10000, 10, -1, -1);
          mode = nextMode;
          upperIndex = upperTarget;
          lowerIndex = lowerTarget;

          slideY = -slideRange;
          slideDirection = 1;
        }
      }
      else if (state == 11) {
        updateNameEntry();
      } else if (state == 16) {
        // After a quit game: straight to the game-over screen, with no bars, opening from
        // collapsed and a 10 s deadline.
        loading = true;
        collectGarbage();
        loadResources();
        paused = false;
        state = 1;
        mode = 10;
        nextMode = 10;
        upperIndex = -1;
        upperTarget = -1;
        lowerIndex = -1;
        lowerTarget = -1;
        slideY = -slideRange;
        slideDirection = 1;
        deadline = System.currentTimeMillis() + 10000;
      }
    }
  }

  /**
   * Draws the initials screen and handles its keys: bits 2 and 1 step the cursor cell through the
   * strip with wrap-around, and a new 0x10 press acts on the cell under the cursor.
   */
  private void updateNameEntry()
  {
    // The offset grows when moving one cell right, or when wrapping from the last cell back to the
    // first, and shrinks in the other direction; at 5 pixels a frame it passes 14 on the third
    // frame and snaps to the target.
    if (scrollTarget - scrollPos == 1 ||
        scrollPos - scrollTarget > 1) {
      scrollOffset += 5;

      if (scrollOffset >= 14) {
        scrollOffset = 0;
        scrollPos = scrollTarget;
      }
    }
    else if (scrollPos - scrollTarget == 1 ||
             scrollTarget - scrollPos > 1) {
      scrollOffset -= 5;

      if (scrollOffset <= -14) {
        scrollOffset = 0;
        scrollPos = scrollTarget;
      }
    }

    bgOffsetX++;
    bgOffsetY++;
    bgOffsetX %= background.getWidth();
    bgOffsetY %= background.getHeight();
    drawScrolledBackground(background, 0, screenHeight);

    // The vertical layout is centred on a block of three text lines, fixed gaps and the prompt
    // image.
    int y =
      (screenHeight - ((lineHeight * 3) + 8 + 19 + initialsImage.getHeight()) >> 1);
    graphics.drawImage(gameOverImage, screenWidth >> 1, y,
                       Graphics.HCENTER | Graphics.TOP);
    y += 21;
    graphics.drawImage(initialsImage, screenWidth >> 1, y,
                       Graphics.HCENTER | Graphics.TOP);
    y += initialsImage.getHeight() + 2;

    y += lineHeight + 2;

    if (messageImage != null) {
      graphics.drawImage(messageImage, screenWidth >> 1, y,
                         Graphics.HCENTER | Graphics.VCENTER);
    }

    y += lineHeight + 1;

    int barY = y;

    // Three nested rectangles 1 pixel apart frame the 14-pixel centre cell in the pulsing grey
    // shade.
    graphics.setColor(shade << 16 | shade << 8 | shade);
    graphics.setClip(0, y - 2, screenWidth, lineHeight + 4);
    graphics.drawRect((screenWidth - 14 >> 1) - 1,
                      y - 2, 15, lineHeight + 2);
    graphics.drawRect(screenWidth - 14 >> 1, barY - 1,
                      13, lineHeight);
    graphics.drawRect((screenWidth - 14 >> 1) + 1, barY,
                      11, lineHeight - 2);

    y = barY;
    graphics.setClip(0, y, screenWidth, lineHeight);

    // the strip wraps over several rows of letters
    int frame_clip_x = (screenWidth - 14 >> 1) -
      (scrollPos * 14);
    int frame_clip_y = 0;

    // Each full strip width moved left is one row further down, so x ends within one strip width
    // at or left of 0 with the matching row. Example: screen 120, strip 112 and scrollPos 10 give
    // x -87, then 25 a row down, then -87 at row 0; the tile at 25 shows row 1, whose cell 2 (cell
    // 10) sits at x 53 under the cursor.
    while (frame_clip_x < 0) {
      frame_clip_x += letterStrip.getWidth();
      frame_clip_y += lineHeight;
    }

    while (frame_clip_x > 0) {
      frame_clip_x -= letterStrip.getWidth();
      frame_clip_y -= lineHeight;
    }

    if (frame_clip_y < 0) {
      frame_clip_y += letterStrip.getHeight();
    }

    frame_clip_x -= scrollOffset;

    // Tiles are drawn left to right, each moved up to the next row, so the rows read as one
    // continuous band.
    while (frame_clip_x < screenWidth) {
      int i = frame_clip_y % letterStrip.getHeight();
      graphics.drawImage(letterStrip, frame_clip_x, y - i,
                         Graphics.TOP | Graphics.LEFT);
      frame_clip_y = i + lineHeight;
      frame_clip_x += letterStrip.getWidth();
    }

    // The cursor pulses four times faster than the menu colours.
    shade += shadeStep << 2;

    if (shade < 0 || shade > 255) {
      shade += (shadeStep = -shadeStep) << 2;
    }

    // Total cells in the strip; for example 8 cells per row and 5 rows give 40.
    int strip_len = (letterStrip.getWidth() /
                     14) * (letterStrip.getHeight() /
                            lineHeight);

    // Held keys change the target only while at rest, so holding one moves a cell every few
    // frames.
    if ((keyState & 2) != 0) {
      if (scrollOffset == 0) {
        scrollTarget--;

        if (scrollTarget == -1) {
          scrollTarget = strip_len - 1;
        }
      }
    }
    else if ((keyState & 1) != 0) {
      if (scrollOffset == 0) {
        scrollTarget++;

        if (scrollTarget == strip_len) {
          scrollTarget = 0;
        }
      }
    }

    if ((keyState & (~prevKeyState) & 0x10) != 0) {
      // Cell 1 finishes: the name is padded to three characters, saved, and the high-score page
      // opens with its two bar labels.
      if (scrollPos == 1) {
        messageImage = null;

        while (typedName.length() < 3) {
          typedName = " " + typedName;
        }

        letterStrip = null;
        initialsImage = null;

        saveGame();
        state = 1;

        scheduleTransition(10000, 3, 2, 5);
        slideY = -slideRange;
        slideDirection = 1;
        mode = nextMode;
        upperIndex = upperTarget;
        lowerIndex = lowerTarget;

        collectGarbage();
        deadline = System.currentTimeMillis() + 10000;
      }
      else {
        // Cell 0 removes the last character.
        if (scrollPos == 0) {
          if (typedName.length() > 1) {
            typedName = typedName.substring(0, typedName.length() - 1);

            messageImage =
              buildTextImage(wrapText(typedName, 128, pageHeight),
                             0, Graphics.LEFT, SudokuBoard.textPalette);
          }
          else {
            typedName = "";
            messageImage = null;
          }
        }
        else if (typedName.length() < 3) {
          // skip the line breaks between the rows of letters
          int i1 = ((scrollPos * 14) / letterStrip.getWidth());
          i1 += scrollPos;

          typedName =
            typedName + "\u009e\u009dABCDEF\nGHIJKLMN\nOPQRSTUV\nWXYZ\u00c5\u00c4\u00d6\u00a3\n$@^-!?*+"
                    .substring(i1, i1 + 1);
          // -10 gives the fixed pitch used for the typed name.
          letterSpacing = -10;
          messageImage =
            buildTextImage(wrapText(typedName, 128, pageHeight),
                           0, Graphics.LEFT, SudokuBoard.textPalette);
        }
      }
    }
  }

  /**
   * Tiles image over the band from topY to screenBottomY, shifted by bgOffsetX and bgOffsetY, with
   * the clip keeping drawing inside the band. Rows start one tile above the tile row holding topY,
   * plus bgOffsetY, which puts the first row at or above topY for any offset.
   */
  public final void drawScrolledBackground(Image image, int topY,
      int screenBottomY)
  {
    int width = image.getWidth();
    int height = image.getHeight();
    graphics.setClip(0, topY, screenWidth, screenBottomY - topY);
    int clipTopY = (topY / height * height);

    for (int y = -(height - bgOffsetY) + clipTopY; y < screenBottomY;
         y += height) {
      for (int x = -bgOffsetX; x < screenWidth; x += width) {
        graphics.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
      }
    }
  }

  /**
   * Draws the menu state: runs the slide animation, then the background, the screen for mode
   * inside a window that grows from the middle, the colour cycle and the two label bars. Modes
   * change only here, once the bars are fully closed, and text modes build their page image at
   * that moment.
   */
  private void drawMenus()
  {
    int time = (int) (System.currentTimeMillis() - slideStartTime);

    // Closing takes 500 ms; with slideRange 14, slideY is -7 after 250 ms. Opening runs the same
    // path back to 0.
    if (slideDirection < 0) {
      slideY = -slideRange * time / 500;

      if (slideY < -slideRange) {
        slideY = -slideRange;
      }
    }
    else if (slideDirection > 0) {
      slideY = -slideRange - (-slideRange * time / 500);

      if (slideY >= 0) {
        slideY = 0;
        slideDirection = 0;
        transitioning = false;
      }
    }

    // Reaching fully closed takes two frames: the first sets slideDirection to 0, the next swaps
    // in nextMode and starts opening.
    if (slideY == -slideRange) {
      if (slideDirection == 0) {
        // fully closed: switch to the next mode and open again
        slideStartTime = System.currentTimeMillis();
        upperIndex = upperTarget;
        lowerIndex = lowerTarget;
        slideDirection = 1;
        mode = nextMode;
        messageImage = null;

        // Text modes build the page at textIndex and advance it. A deadline more than 10 s ahead
        // marks a page the user asked for, which gets the "Press any key" (5) or "Next page" (6)
        // bottom label; timed pages keep their label and get a fresh 10 s.
        if (nextMode == 9) {
          letterSpacing = 1;
          messageImage =
            buildTextImage(aboutText, textIndex, Graphics.HCENTER,
                           SudokuBoard.textPalette);

          textIndex = nextTextIndex;

          if (deadline > System.currentTimeMillis() + 10000) {
            if (textIndex < 0) {
              lowerIndex = 5;
            }
            else {
              lowerIndex = 6;
            }
          }
          else {
            deadline = System.currentTimeMillis() + 10000;
          }
        }
        else if (nextMode == 5) {
          letterSpacing = 1;
          messageImage =
            buildTextImage(instructionsText, textIndex, Graphics.HCENTER,
                           SudokuBoard.textPalette);
          textIndex = nextTextIndex;

          if (deadline > System.currentTimeMillis() + 10000) {
            if (textIndex < 0) {
              lowerIndex = 5;
            }
            else {
              lowerIndex = 6;
            }
          }
          else {
            deadline = System.currentTimeMillis() + 10000;
          }
        }
        else if (nextMode == 13) {
          letterSpacing = 1;
          menuImage =
            buildTextImage(wrapText("Choose difficulty\nEasy\nMedium\nHard",
                                    128, 128),
                           0, Graphics.HCENTER, SudokuBoard.textPalette);
          // The difficulty rows replace the main menu entries until loadResources rebuilds them.
          menuEntries = SudokuBoard.difficultyEntries;
        }
      }
      else {
        if (slideDirection < 0) {
          slideDirection = 0;
        }
      }
    }

    int colour = shade << 16 | tintG << 8 | tintB;
    graphics.setColor(colour);

    int inset = 0;
    int upperY = 0;
    int lowerY = screenHeight;

    if (upperIndex != -1) {
      upperY = slideY + slideRange;
    }

    if (lowerIndex != -1) {
      lowerY = screenHeight - (slideRange + slideY);
    }

    int h = lowerY - 1 - (upperY + 1);
    // The content window's height grows with the slide, h * (slideY + slideRange) / slideRange,
    // and is centred between the bars. At slideY = -slideRange it is 0.
    inset = ((h * (slideY + slideRange)) / slideRange);
    inset = (h - inset) >> 1;
    // Example: screen 160, slideRange 14 and slideY 0 give upperY 14, lowerY 146, h 130 and a
    // window from 14 to 146; at slideY -7 the bars sit at 7 and 153, h is 144 and the window runs
    // from 43 to 117.
    int minY = upperY + inset;
    int maxY = minY + h * (slideY + slideRange) / slideRange + 1;

    if ((((h * (slideY + slideRange)) / slideRange) != 0)) {
        maxY++;
    }

    bgOffsetX++;
    bgOffsetY++;
    bgOffsetX %= background.getWidth();
    bgOffsetY %= background.getHeight();
    drawScrolledBackground(background, upperY, lowerY);

    if (mode == 1 || mode == 13) {
      // main menu or difficulty menu
      int boardScrollY = upperY * (7) / slideRange;
      int buttonScrollY = upperY * (8) / slideRange;

      drawScrolledBackground(backgroundBoard, (screenHeight >> 1) - boardScrollY,
                             (screenHeight >> 1) + buttonScrollY);

      graphics.setClip(0, minY, screenWidth, maxY - minY);
      int buttonH = buttonImage.getHeight() + 2;
      // One step takes about 275 ms whatever the frame rate; buttonH 20 and 50 ms frames give 3
      // pixels a frame.
      int scrollSpeed = (int) ((buttonH * averageFrameTime) /
                               275);

      if (scrollSpeed > buttonH) {
        scrollSpeed = buttonH;
      }

      if (listPos < listTarget) {
        scrollOffset += scrollSpeed;

        if (scrollOffset >= buttonH) {
          listPos = listTarget;
          deadline = System.currentTimeMillis() + 10000;

          // Holding the key when a step ends chains into the next step, carrying the extra offset
          // instead of stopping.
          if ((keyState & 8) != 0 &&
              listTarget < (menuEntries.length / 3) - 1) {
            listTarget++;
            scrollOffset -= buttonH;
          }
          else {
            scrollOffset = 0;
          }
        }
      }
      else if (listPos > listTarget) {
        scrollOffset -= scrollSpeed;

        if (scrollOffset <= -buttonH) {
          listPos = listTarget;
          deadline = System.currentTimeMillis() + 10000;

          if ((keyState & 4) != 0 && listTarget > 0) {
            listTarget--;
            scrollOffset += buttonH;
          }
          else {
            scrollOffset = 0;
          }
        }
      }

      if (maxY != minY) {
        // Entry listPos is centred and the others follow at buttonH spacing; entries outside the
        // window are skipped.
        int buttonY = ((screenHeight >> 1) - (listPos * buttonH)) -
          scrollOffset;

        for (int i1 = 0; i1 < menuEntries.length; i1 += 3) {
          if (buttonY + (buttonH >> 1) <= minY) {
            buttonY += buttonH;
            continue;
          }

          if (buttonY - (buttonH >> 1) >= maxY) {
            break;
          }

          graphics.drawImage(buttonImage, screenWidth >> 1, buttonY,
                             Graphics.HCENTER | Graphics.VCENTER);
          buttonY += buttonH;
        }

        int textY = ((screenHeight >> 1) - (listPos * buttonH)) -
          scrollOffset;
        textY -= (lineHeight >> 1);

        for (int i1 = 0; i1 < menuEntries.length; i1 += 3) {
          if (textY + lineHeight <= minY) {
            textY += buttonH;
            continue;
          }

          if (textY >= maxY) {
            break;
          }

          // The clip is cut to the window where a label crosses its top or bottom edge.
          if (textY + lineHeight > maxY) {
            graphics.setClip(0, textY, screenWidth, maxY - textY);
          }
          else if (textY < minY) {
            graphics.setClip(0, minY, screenWidth, textY + lineHeight - minY);
          }
          else {
            graphics.setClip(0, textY, screenWidth, lineHeight);
          }

          // Shifts menuImage up so only label line menuEntries[i1] shows through the one-line
          // clip.
          graphics.drawImage(
            menuImage, screenWidth >> 1,
            textY - (menuEntries[i1 + 0] * lineHeight),
            Graphics.HCENTER | Graphics.TOP);
          textY += buttonH;
        }
      }

      // Held up and down keys start a step only when the list is at rest; each press also moves
      // the idle deadline 10 s on.
      if (!transitioning) {
        if ((keyState & 4) != 0 && listPos == listTarget) {
          deadline = System.currentTimeMillis() + 10000;

          if (listTarget > 0) {
            listTarget--;
          }
        }
        else if ((keyState & 8) != 0 &&
                 listPos == listTarget) {
          deadline = System.currentTimeMillis() + 10000;

          if (listTarget < (menuEntries.length / 3) - 1) {
            listTarget++;
          }
        }

        if ((keyState & (~prevKeyState) & 0x10) != 0) {
          int modeIndex = (menuEntries[(listPos * 3) + 1]);

          if (modeIndex == 7) {
            // difficulty menu
            textIndex = 0;
            // The day-long delay keeps the idle timeout from firing on a screen the user opened.
            scheduleTransition(24 * 60 * 60 * 1000, 13,
                               0, -1);
          }
          else if (modeIndex == 13) {
            // start a game
            loading = true;
            state = 14;
            menuImage =
              buildTextImage(wrapText("Loading...", 128, pageHeight), 0, Graphics.HCENTER,
                             SudokuBoard.textPalette);

            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(menuImage, screenWidth >> 1, screenHeight >> 1,
                               Graphics.HCENTER | Graphics.VCENTER);

            // Menu images are released before the board is built; state 15 or 16 reloads them.
            releaseImages();
            frameDelay = 50;

            int level = (menuEntries[(listPos * 3) + 2]);

            board = new SudokuBoard(this, screenWidth, screenHeight, 1, level);

            // Returning skips the rest of the drawing, so the Loading screen stays for this frame.
            return;
          }
          else if (modeIndex == 8) {
            // exit game
            showExitSplash();
          }
          else {
            textIndex = 0;
            scheduleTransition(24 * 60 * 60 * 1000,
                               modeIndex,
                               menuEntries[(listPos * 3)],
                               menuEntries[(listPos * 3) + 2]);
          }
        }
        else if (deadline < System.currentTimeMillis()
                 && mode != 13) {
          // Ten idle seconds on the main menu lead to the title; the difficulty menu has no
          // timeout.
          textIndex = 0;
          scheduleTransition(5500, 6, -1, -1);
        }
      }
    }
    else if (mode == 6) {
      // title screen
      graphics.setClip(0, minY, screenWidth, maxY - minY);
      graphics.drawImage(titleImage, 0, 0, Graphics.LEFT | Graphics.TOP);

      if (!transitioning) {
        // A new key press opens the main menu. On timeout, the first title after startup, while
        // splashImage still holds the last splash, also goes to the menu; later titles go on to
        // the timed instructions pages.
        if ((keyState & (~prevKeyState)) != 0) {
          splashImage = null;

          scheduleTransition(10000,
                             1,
                             1,
                             -1);
        }
        else if (deadline < System.currentTimeMillis()) {
          if (splashImage == null) {
            scheduleTransition(10000,
                               5,
                               0,
                               5);
          }
          else {
            splashImage = null;

            scheduleTransition(10000,
                               1,
                               1,
                               -1);
          }
        }
      }
    }
    else if (mode == 5 ||
             mode == 9) {
      // instructions or about pages
      graphics.setClip(0, minY, screenWidth, maxY - minY);
      graphics.drawImage(messageImage, screenWidth >> 1,
                         screenHeight >> 1,
                         Graphics.HCENTER | Graphics.VCENTER);

      if (!transitioning) {
        if ((keyState & (~prevKeyState)) != 0) {
          // A press after the last page, or on a timed page, returns to the menu; otherwise it
          // shows the next page with a day-long deadline. A timeout, which only timed pages reach,
          // shows the next page, or the high scores after the last one.
          if (textIndex == -1 ||
              deadline < System.currentTimeMillis() +
              10000) {
            scheduleTransition(10000, 1, 1, -1);
          }
          else {
            scheduleTransition(24 * 60 * 60 * 1000, mode, upperIndex,
                               lowerIndex);
          }
        }
        else if (deadline < System.currentTimeMillis()) {
          if (textIndex == -1) {
            scheduleTransition(5500,
                               3,
                               2,
                               5);
          }
          else {
            scheduleTransition(5500,
                               mode,
                               upperIndex,
                               lowerIndex);
          }
        }
      }
    }
    else if (mode == 3) {
      // high scores
      graphics.setClip(0, minY, screenWidth, maxY - minY);
      graphics.drawImage(highScoresImage, screenWidth >> 1, screenHeight >> 1,
                         Graphics.HCENTER | Graphics.VCENTER);

      if (!transitioning) {
        if ((keyState & (~prevKeyState)) != 0) {
          scheduleTransition(10000, 1, 1, -1);
        }
        else if (deadline < System.currentTimeMillis()) {
          scheduleTransition(10000, 1, 1, -1);
        }
      }
    }
    else if (mode == 10) {
      // game over
      graphics.setClip(0, minY, screenWidth, maxY - minY);
      graphics.drawImage(gameOverImage, screenWidth >> 1, screenHeight >> 1,
                         Graphics.HCENTER | Graphics.VCENTER);

      if (!transitioning) {
        if ((keyState & (~prevKeyState)) != 0) {
          scheduleTransition(10000, 1, 1, -1);
        }
        else if (deadline < System.currentTimeMillis()) {
          scheduleTransition(10000, 1, 1, -1);
        }
      }
    }
    else if (mode == 4) {
      if (!transitioning) {
        if ((keyState & (~prevKeyState)) != 0) {
          scheduleTransition(10000, 1, 1, -1);
        }
      }
    }

    shade += shadeStep;
    tintG += tintGStep;
    tintB += tintBStep;

    // Each channel bounces: a step that leaves 0 to 255 is reversed and applied back, e.g. shade
    // 254 with step 3 reaches 257, then returns to 254 with step -3.
    if (shade < 0 || shade > 255) {
      shade += (shadeStep = -shadeStep);
    }

    if (tintG < 0 || tintG > 255) {
      tintG += (tintGStep = -tintGStep);
    }

    if (tintB < 0 || tintB > 255) {
      tintB += (tintBStep = -tintBStep);
    }

    // The top bar is drawn only when it has a label and is at least partly open; its label is
    // clipped at the screen top while it slides.
    if (upperIndex != -1 && upperY != 0) {
      drawScrolledBackground(backgroundAlt, 0,
                             upperY + 1);
      graphics.drawLine(0, upperY, screenWidth, upperY);

      int topY = slideY + margin;
      int clipY = topY;
      int topY2 = topY + lineHeight;

      if (topY2 >= 0) {
        if (clipY < 0) {
          clipY = 0;
        }

        graphics.setClip(0, clipY, screenWidth, topY2 - clipY);
        graphics.drawImage(menuImage, screenWidth >> 1,
                           topY - (upperIndex * lineHeight),
                           Graphics.HCENTER | Graphics.TOP);
      }
    }

    // The bottom bar mirrors the top one, with its label clipped at the screen bottom.
    if (lowerIndex != -1 && lowerY != screenHeight) {
      drawScrolledBackground(backgroundAlt,
                             lowerY - 1,
                             screenHeight);

      graphics.drawLine(0, lowerY - 1, screenWidth, lowerY - 1);

      int topY = lowerY + margin;
      int topY2 = topY + lineHeight;

      if (topY < screenHeight) {
        if (topY2 > screenHeight) {
          topY2 = screenHeight;
        }

        graphics.setClip(0, topY, screenWidth, topY2 - topY);
        graphics.drawImage(menuImage, screenWidth >> 1,
                           topY - (lowerIndex * lineHeight),
                           Graphics.HCENTER | Graphics.TOP);
      }
    }
  }

  /**
   * Starts closing the bars toward newMode with the given bar labels, -1 meaning none; drawMenus
   * makes the switch once they are closed. The new deadline counts from now, so a screen's timeout
   * includes the closing and opening time.
   */
  private void scheduleTransition(long transitionDelay, int newMode,
                                  int upper, int lower)
  {
    deadline = System.currentTimeMillis() + transitionDelay;
    nextMode = newMode;
    slideDirection = -1;
    upperTarget = upper;
    lowerTarget = lower;
    slideStartTime = System.currentTimeMillis();
    transitioning = true;
  }

  /**
   * Builds the text pages, reads the score list and loads the menu images; updateSplash calls it
   * once after the startup splashes. The instructions wrap to the screen width and use the '\r'
   * between sentences as preferred page breaks.
   */
  private void loadGameData()
  {
    loading = true;
    letterSpacing = 1;

    instructionsText =
      wrapText("The Sudoku board contains nine 3x3 grids in a " +
               "square formation.\r Fill empty cells on the Sudoku " +
               "board with numbers from 1 to 9.\r Each row AND column " +
               "on the Sudoku board MUST contain all numbers from " +
               "1 to 9.\r Each 3x3 grid must also contain ALL numbers." +
               "\r The Sudoku board is solved when all numbers are " +
               "CORRECTLY filled into all empty cells on the board." +
               "\r Move around the table with the Arrow keys.\r Enter " +
               "numbers with the keypad keys 1 to 9.\r Keypad key 0 " +
               "erases cells.\r Keypad key # pauses the game.",
               screenWidth, pageHeight);

    aboutText =
      wrapText("Sudoku Master\n" +
               "Produced by Brightwater\n" +
               "Interactive Ltd\n" +
               "www.brightwater.example\n" +
               "\u00a0 2005 Brightwater\n" +
               "All Rights Reserved",
               screenWidth, pageHeight);

    try {
      // A missing store makes this open fail, and the handler below writes a default list as
      // record 1 of a newly created store.
      RecordStore store      = RecordStore.openRecordStore("Sudoku", false);
      byte[]      record = new byte[store.getRecordSize(1)];

      store.getRecord(1, record, 0);
      store.closeRecordStore();

      ByteArrayInputStream bais = new ByteArrayInputStream(record);
      DataInputStream dis = new DataInputStream(bais);
      saveData = dis.readUTF();
      dis.close();
      bais.close();
    }
    catch (RecordStoreException e) {
      saveData = SudokuBoard.defaultScores();

      try {
        ByteArrayOutputStream baos   = new ByteArrayOutputStream();
        DataOutputStream      stream = new DataOutputStream(baos);
        stream.writeUTF(saveData);
        byte[] data = baos.toByteArray();
        RecordStore store = RecordStore.openRecordStore("Sudoku", true);
        store.addRecord(data, 0, data.length);
        store.closeRecordStore();
        stream.close();
        baos.close();
      }
      catch (RecordStoreException innerRSE) {
      }
      catch (IOException ioe) {
      }
    }
    catch (IOException e) {
    }

    loadResources();

    // Starts with no bars and the window fully open, so the title fills the screen.
    slideY = 0;
    upperIndex = -1;
    upperTarget = -1;
    lowerIndex = -1;
    lowerTarget = -1;
    slideStartTime = System.currentTimeMillis();
    transitioning = false;
  }

  // Fills menuEntries[] with the enabled rows of menuTable[] and loads the
  // menu images.
  private void  loadResources()
  {
    // Sized for one row fewer than menuTable, matching its single row with action 4, so the two
    // must change together.
    menuEntries = new int[menuTable.length - 3];
    int nextOffset = 0;

    for (int a = 0; a < menuTable.length; a = (a + 3)) {
      if (menuTable[a + 1] != 4) {
        menuEntries[nextOffset++] = menuTable[a + 0];
        menuEntries[nextOffset++] = menuTable[a + 1];
        menuEntries[nextOffset++] = menuTable[a + 2];
      }
    }

    letterSpacing = -7;
    highScoresImage =
      buildTextImage(wrapText(saveData, 128, pageHeight),
                     0, Graphics.LEFT, SudokuBoard.textPalette);

    letterSpacing = 1;
    // Label lines by index: 0 Instructions, 1 Sudoku Master, 2 High Scores, 3 Options, 4 New Game,
    // 5 Press any key, 6 Next page, 7 Exit Game, 8 About; menuTable and the bar indexes refer to
    // these lines.
    menuImage =
      buildTextImage(wrapText("Instructions\nSudoku Master\nHigh Scores\n" +
                               "Options\n" +
                              "New Game\nPress any key\nNext page\n" +
                              "Exit Game\nAbout", 128, 128), 0,
                     Graphics.HCENTER, SudokuBoard.textPalette);

    background = loadImage("/Sudoku/pcg/bkg.png");
    backgroundAlt = loadImage("/Sudoku/pcg/bkg1.png");
    backgroundBoard = loadImage("/Sudoku/pcg/bkg2.png");
    buttonImage = loadImage("/Sudoku/pcg/button.png");
    titleImage = loadImage("/Sudoku/pcg/title.png");
    gameOverImage = loadImage("/Sudoku/pcg/gameover.png");
    collectGarbage();
    frameDelay = 50;
  }

  /**
   * Drops the menu and text images before a game; menuEntries, aboutText and instructionsText are
   * kept.
   */
  private void releaseImages()
  {
    highScoresImage = null;
    menuImage = null;
    background = null;
    backgroundAlt = null;
    backgroundBoard = null;
    titleImage = null;
    gameOverImage = null;
    splashImage = null;
    messageImage = null;

    collectGarbage();
  }

  /**
   * Shows each entry of splashList for 2 s, the last for 1.5 s, centred on white; a deadline of 0
   * on entry makes the first image load at once.
   */
  private void updateSplash()
  {
    if (deadline < System.currentTimeMillis()) {
      // After the last splash, the startup list loads game data and opens the title for 3 s, while
      // the exit list set by showExitSplash ends the app.
      if (splashIndex >= splashList.length) {
        // Compared by reference, so only the startup list leads to the title.
        if (splashList == SudokuBoard.splashPaths) {
          state = 1;
          loadGameData();
          deadline = System.currentTimeMillis() + 1000 * 2 + 1000;
        }
        else {
          midlet.EndApp();
        }

        return;
      }

      splashImage = loadImage(splashList[splashIndex++]);

      deadline = System.currentTimeMillis() + 1000 * 2;

      if (splashIndex >= splashList.length) {
        deadline -= 500;
      }
    }

    graphics.setColor(0x00ffffff);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    graphics.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1,
                       Graphics.HCENTER | Graphics.VCENTER);
  }
}
