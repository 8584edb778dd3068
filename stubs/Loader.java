import javax.microedition.lcdui.Display;

/**
 * STAND-IN for the fee platform's registration loader (not rebuilt here): it never finishes, so it
 * grants nothing.
 */
public final class Loader
{
  Loader(Display display) {}
  
  void start() {}
  
  boolean isFinished()
  {
    return false;
  }
}
