/*
 * Entry point: the first instance stores itself in instance, shows a new CardGameCanvas and starts
 * the game, and quit ends the MIDlet and clears instance. The lifecycle callbacks do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SK_MIDlet extends MIDlet {
    public static SK_MIDlet instance;
    public CardGameCanvas canvas;

    public SK_MIDlet() {
        if (instance == null) {
            instance = this;
            canvas = new CardGameCanvas();
            Display.getDisplay(instance).setCurrent(canvas);
        }
        canvas.startGame();
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean condition) {
    }

    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
