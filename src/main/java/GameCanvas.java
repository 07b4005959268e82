import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas {    

    private SudokuGame engine;

    private Image buffer;
    private Graphics bufferGraphics;

    public GameCanvas(SudokuGame engine) {
        this.engine = engine;
    }

    /**
     * Forward the paint call to the game engine, through an offscreen
     * buffer when the canvas is not double buffered.
     *
     * @param g the Graphics object to be used for rendering the Canvas
     */
    public final void paint(Graphics g) {
        if (!isDoubleBuffered()) {
            if (buffer == null) {
                buffer = Image.createImage(SudokuGame.screenWidth, SudokuGame.screenHeight);
                bufferGraphics = buffer.getGraphics();
            }
            engine.render(bufferGraphics);
            g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
        } else {
            engine.render(g);
        }
    }

    /**
     * Translate a key code to a logical keypress and store it in the
     * pending key state.
     *
     * @param keyCode the key code that was pressed
     */
    public final void keyPressed(int keyCode) {
        int mask = 0;
        if (keyCode == SudokuGame.pauseKey) {
            mask |= 0x100;
        }

        // Low bits are directions and actions, bits 0x1000 to 0x200000 are the digit keys 0 to 9.
        switch (keyCode) {
        case KEY_NUM0: mask |= 0x80 | 0x1000; break;
        case KEY_NUM1: case -6: mask |= 0x20 | 0x2000; break;
        case KEY_NUM2: mask |= 4 | 0x4000; break;
        case KEY_NUM3: case -7: mask |= 0x40 | 0x8000; break;
        case KEY_NUM4: mask |= 2 | 0x10000; break;
        case KEY_NUM5: case -5: mask |= 0x10 | 0x20000; break;
        case KEY_NUM6: mask |= 1 | 0x40000; break;
        case KEY_NUM7: mask |= 0x80000; break;
        case KEY_NUM8: mask |= 8 | 0x100000; break;
        case KEY_NUM9: mask |= 0x200000; break;
        default:
            switch (getGameAction(keyCode)) {
            case UP:    mask |= 4; break;
            case RIGHT: mask |= 1; break;
            case LEFT:  mask |= 2; break;
            case DOWN:  mask |= 8; break;
            case FIRE:  mask |= 0x10; break;
            }
        }

        synchronized (this) {
            engine.pendingKeys = mask;
            if (engine.painted) {
                // the key was processed, start over
                engine.queuedKeys = mask;
            } else {
                // still waiting to process the current keypress so
                // combine this keypress with the last one
                engine.queuedKeys |= mask;
            }
            engine.painted = false;
        }
    }

    /**
     * Clear the pending key state.
     *
     * @param keyCode the key code that was released
     */
    public final void keyReleased(int keyCode) {
        synchronized (this) {
            if (engine.painted) {
                // the key was processed, start over
                engine.queuedKeys = 0;
            }
            engine.pendingKeys = 0;
            engine.painted = false;
        }
    }

}
