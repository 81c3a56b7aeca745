import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
* The Midlet initialization class.
*/
public class Init extends MIDlet
{
    /**
    * The interface that defines an interactive screen.
    * @see Displayable
    */
    private Display display;

     /**
    * The panel containing every element of the game.
    * @see GameCanvas
    */
    private GameCanvas gameScreen;


    /**
    * Method called after the application is loaded, or activated.
    */
    public final void startApp()
    {
        // startApp runs on first launch and again on every resume; a null display marks the first
        // call, so the canvas is built only once.
        if (display == null)
        {
            display = Display.getDisplay(this);
            gameScreen = new GameCanvas(this, display);
        }
        else
        {
            // On resume, clear the pause flag set by pauseApp and force a full repaint before the
            // canvas is shown again.
            GameCanvas.busy = false;
		    GameCanvas.dirty = true;
            Display.getDisplay(this).setCurrent(gameScreen);
        }
    }

    /**
    * Pauses the game if an 'important' event occurs, such as an incoming call.
    */
    public final void pauseApp()
    {
        if (gameScreen != null)
            GameCanvas.busy = true;
    }

    /**
    *  Ends the application.
    */
    public final void destroyApp(boolean unconditional)
    {
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }
}
