import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InGameMenuTest extends Game
{
  static int entry()
  {
    return (int)get(MainCanvas.class, "mainMenuIndex");
  }

  /**
   * Opens the in-game menu, state 7, first with RIGHT_SOFT and then by pausing and restarting the
   * program, and checks the wrapping, music, help and quit entries.
   */
  @Test
  public void rightSoftOrAnInterruptionOpensItWithResumeMusicHelpAndQuit() throws Exception
  {
    toMap();
    press(RIGHT_SOFT);
    until("in-game menu", () -> state() == 7);
    // UP from the first entry wraps to index 3, so the menu has four entries; the two DOWN presses
    // go 3 to 0 to 1.
    press(UP);
    assertEquals(3, entry());
    press(DOWN);
    press(DOWN);
    assertEquals(1, entry());
    press(FIRE);
    press(FIRE);
    assertEquals(true, get(MainCanvas.class, "musicOn"));
    press(RIGHT_SOFT);
    press(DOWN);
    press(FIRE);
    // mainMenuSel 11 is the same value that MenuScreensTest reaches as the help subState.
    assertEquals(11, (int)get(MainCanvas.class, "mainMenuSel"));
    press(RIGHT_SOFT);
    press(RIGHT_SOFT);
    until("resumed", () -> state() == 6);

    // Calling pauseApp and then startApp acts like an interruption, and the game comes back in the
    // in-game menu rather than in play.
    JMIDlet.instance.pauseApp();
    JMIDlet.instance.startApp();
    until("in-game menu after the interruption", () -> state() == 7);
    press(UP);
    press(FIRE);
    press(LEFT_SOFT);
    until("title, then the main menu", () -> state() == 4);
    // previousState 2 shows that quitting went through the title, state 2, before the main menu.
    assertEquals(2, (int)get(MainCanvas.class, "previousState"));
  }
}
