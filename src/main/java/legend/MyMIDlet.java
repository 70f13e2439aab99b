/*
 * Shows one Battle canvas as the display when the platform starts the app, and keeps the running
 * instance in a static field so that quit can end the application from any code.
 */
package legend;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Battle;

//-----------------------------------------------------------------------
//Application entry point
//-----------------------------------------------------------------------
public class MyMIDlet extends MIDlet
{
    public static MyMIDlet instance = null;
    private Battle canvas = new Battle();//game canvas

    public MyMIDlet()
    {
        instance = this;
    }

    public void startApp()
    {
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
    }

    public static void quit()
    {
        // destroyApp has an empty body here, so notifyDestroyed is what actually ends the app.
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
