/*
 * Tests the text layout the screens rest on. wrapText cuts a string into lines that fit a width
 * and pages that fit a height, and returns a Vector of line and pixel-width pairs with a null line
 * where a page ends. buildTextImage draws one page of such a Vector into an image. One emulator
 * start serves the whole class.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** wrapText and buildTextImage, the text rules that every screen rests on. */
public class TextTest {

    private static Phone phone;
    private static SudokuGame text;

    @BeforeClass
    public static void start() throws Exception {
        phone = new Phone();
        // an engine of its own, so the running game loop shares no buffer with the test
        text = new SudokuGame(phone.midlet);
        // Every width measured below uses this spacing.
        text.letterSpacing = 1;
    }

    @AfterClass
    public static void stop() throws Exception {
        phone.close();
    }

    /**
     * A line's width in pixels: with limits of 1000 the text stays on one line, one pair in the
     * Vector.
     */
    private static int width(String line) {
        Vector v = text.wrapText(line, 1000, 1000);
        assertEquals(2, v.size());
        return ((Integer) v.elementAt(1)).intValue();
    }

    private static void assertLines(Vector v, String... lines) {
        assertEquals(lines.length * 2, v.size());
        for (int i = 0; i < lines.length; i++) {
            assertEquals(lines[i], v.elementAt(2 * i));
            // A page-end marker has no line, so its width entry goes unchecked.
            if (lines[i] != null) {
                assertEquals(Integer.valueOf(width(lines[i])), v.elementAt(2 * i + 1));
            }
        }
    }

    @Test
    public void linesBreakAtTheLastSpaceThatFitsAndAtNewlines() {
        // The limit is one pixel short of "ab cd e", so the line breaks at the space before ef.
        assertLines(text.wrapText("ab cd ef\ngh", width("ab cd e") - 1, 1000), "ab cd", "ef", "gh");
    }

    @Test
    public void aFullPageOrAFormFeedEndsThePage() {
        // Two lines a page, so the third line starts a new page.
        assertLines(text.wrapText("a\nb\nc", 1000, 2 * SudokuGame.lineHeight), "a", "b", null, "c");
        assertLines(text.wrapText("a\fb", 1000, 1000), "a", null, "b");
    }

    @Test
    public void aFullPageBreaksAtTheLastCarriageReturn() {
        // The page of a and b is full, and the break falls at the \r, so c and d go to the next
        // page.
        assertLines(text.wrapText("a\nb\rc\nd", 1000, 2 * SudokuGame.lineHeight),
                    "a", "b", null, "c", "d");
    }

    @Test
    public void aTextImageIsOnePageAsWideAsItsWidestLine() throws Exception {
        Vector v = text.wrapText("ab\ncdef\fgh", 1000, 1000);
        Image page = text.buildTextImage(v, 0, Graphics.HCENTER, SudokuBoard.textPalette);
        assertNotNull(page);
        assertEquals(width("cdef"), page.getWidth());
        // Two lines high, because the page stops at the form feed.
        assertEquals(2 * SudokuGame.lineHeight, page.getHeight());
        int[] argb = new int[page.getWidth() * page.getHeight()];
        page.getRGB(argb, 0, page.getWidth(), 0, 0, page.getWidth(), page.getHeight());
        boolean ink = false;
        for (int i = 0; i < argb.length; i++) {
            // textPalette draws white ink on a transparent ground, and nothing else may appear.
            assertTrue(argb[i] == 0xffffffff || (argb[i] >>> 24) == 0);
            ink |= argb[i] == 0xffffffff;
        }
        assertTrue(ink);

        int next = ((Integer) Phone.get(text, "nextTextIndex")).intValue();
        assertEquals(3, next);
        page = text.buildTextImage(v, next, Graphics.HCENTER, SudokuBoard.textPalette);
        assertEquals(width("gh"), page.getWidth());
        // -1 marks that no page follows.
        assertEquals(-1, ((Integer) Phone.get(text, "nextTextIndex")).intValue());
    }
}
