/*
 * Hosts the Sudoku engine as a MIDlet: it shows the engine's canvas, runs the engine on one thread
 * created at first start, and maps pause, resume and exit onto the engine's hidden and running
 * flags.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class PlayCom extends MIDlet {

    private SudokuGame engine;

    public Thread gameThread;

    public PlayCom() {
        gameThread = null;
        engine = new SudokuGame(this);
    }

    public final void startApp() throws MIDletStateChangeException {
        Display.getDisplay(this).setCurrent(engine.canvas);

        // Later starts resume the engine instead of making a second thread.
        if (gameThread == null) {
            gameThread = new Thread(engine);
            gameThread.start();
        } else {
            engine.setHidden(false);
        }
    }

    public final void pauseApp() {
        if (gameThread != null) {
            engine.setHidden(true);
        }
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        engine.running = false;
        if (gameThread != null) {
            // Holding the monitor lets notify wake a thread waiting on it.
            synchronized (gameThread) {
                gameThread.notify();
            }
        }
    }

    public void EndApp() {
        try {
            destroyApp(false);
        } catch (MIDletStateChangeException e) {
        }
        notifyDestroyed();
    }

}
