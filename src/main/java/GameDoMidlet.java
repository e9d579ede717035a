/*
 * Runs the game's MIDlet lifecycle: construction records the static instance and creates an
 * EntityManager, the first startApp shows a GameScreen2 and runs it on its own thread, and
 * destroyApp asks the screen to stop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameDoMidlet
extends MIDlet
{
    private EntityManager world;
    static GameDoMidlet instance;
    static GameScreen2 canvas = null;
    private static Display display = null;

    public GameDoMidlet()
    {
        instance = this;
        world = new EntityManager();
    }

    @Override
    public void startApp()
    {
        if(display == null)
            display = Display.getDisplay(this);
        // startApp runs again on every resume, so this null check keeps a resume from creating a
        // second screen or thread.
        if(canvas == null)
        {
            canvas = new GameScreen2(instance);
            display.setCurrent(canvas);
            (new Thread(canvas)).start();
        }
    }

    @Override
    public void pauseApp() { }

    @Override
    public void destroyApp(boolean unconditional)
    {
        if(canvas != null)
            GameScreen2.requestStop();
        notifyDestroyed();
    }
}
