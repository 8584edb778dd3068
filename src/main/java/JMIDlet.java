import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows MainCanvas full screen and runs its loop.
 */
public class JMIDlet
  extends MIDlet
{
  static JMIDlet instance = null;
  static Display display = null;
  private MainCanvas canvas = null;
  
  protected void startApp()
  {
    // startApp runs again after pauseApp; only the first call builds the canvas and starts the
    // loop thread.
    if (canvas == null)
    {
      instance = this;
      display = Display.getDisplay(this);
      canvas = new MainCanvas(this, display);
      new Thread(canvas).start();
    }
    else
    {
      canvas.resumeGame();
    }
  }
  
  /**
   * An interruption: the game stops, and asks for the in-game menu when it goes on.
   */
  protected void pauseApp()
  {
    BaseCanvas.skipRequested = true;
    canvas.pauseGame();
  }
  
  protected void destroyApp(boolean unconditional)
  {
    // The loop sees this at its next check and calls notifyDestroyed itself.
    BaseCanvas.runState = -1;
  }
}
