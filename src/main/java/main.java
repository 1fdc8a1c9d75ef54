/*
 * Entry point of the MIDlet. The constructor stores the single instance, puts the game canvas on
 * its first screen and makes the canvas the current display. quit stops the canvas thread if the
 * canvas is showing, then clears the display and ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class main extends MIDlet
{
  private static main instance = null;
  private static Display display = null;
  
  public main()
  {
    instance = this;
    // The canvas gets its first screen before it is made current.
    GameCanvas.getInstance().switchScreen((byte) -1, (byte) 0);
    display = Display.getDisplay(this);
    display.setCurrent(GameCanvas.getInstance());
  }
  
  public static final main getInstance()
  {
    return instance;
  }
  
  protected final void startApp()
  {
  }
  
  protected final void pauseApp()
  {
  }
  
  protected final void destroyApp(boolean nc)
  {
    display.setCurrent(null);
  }
  
  public static final void quit()
  {
    if (display.getCurrent() == GameCanvas.getInstance())
    {
      GameCanvas.getInstance().stopThread();
    }
    instance.destroyApp(true);
    instance.notifyDestroyed();
    // After quit, getInstance returns null.
    instance = null;
  }
}
