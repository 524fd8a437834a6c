import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It builds the game canvas once, shows it and starts its loop.
 */
public final class iApp extends MIDlet {
    static GameCore game;

    protected final void startApp() {
        // startApp runs again on every resume; the null check keeps one canvas and one loop
        // thread.
        if (game == null) {
            game = new GameCore(this);
            Display.getDisplay(this).setCurrent(game);
            new Thread(game).start();
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }
}
