import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * STAND-IN for the operator's fee platform (a billing service, not rebuilt here). It shows a screen
 * with the fee code, always answers unpaid (it never sets GameFlags.purchased or registered), and
 * its Back command gives the display back to the game, whose showNotify then resumes it.
 */
public final class PlatformBridge
  implements CommandListener
{
  private final Display display;
  private final Displayable game;
  
  private PlatformBridge(Display display)
  {
    this.display = display;
    game = display.getCurrent();
  }
  
  static void launch(JMIDlet midlet, int result)
  {
    Display display = Display.getDisplay(midlet);
    Form screen = new Form("Fee platform");
    screen.append("Fee code " + GameFlags.feeCode + ", request " + result + ": not paid (stand-in).");
    screen.addCommand(new Command("Back", Command.BACK, 1));
    screen.setCommandListener(new PlatformBridge(display));
    display.setCurrent(screen);
  }
  
  public void commandAction(Command command, Displayable screen)
  {
    display.setCurrent(game);
  }
}
