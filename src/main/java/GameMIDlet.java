/*
 * Starts the game: the first startApp call fetches the Display, creates one Rng canvas, shows it
 * and runs it on a new thread, so a resume after pause reuses that canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    public static Rng gameCanvas;
    public static GameMIDlet instance;

    public GameMIDlet() {
        instance = this;
    }

    protected void startApp() {
        if (Rng.display == null) {
            Rng.display = Display.getDisplay(instance);
        }
        if (gameCanvas == null) {
            gameCanvas = new Rng();
            Rng.display.setCurrent(gameCanvas);
            new Thread(gameCanvas).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean flag) {
        notifyDestroyed();
    }
}
