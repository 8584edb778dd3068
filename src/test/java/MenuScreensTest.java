/*
 * Walks the main menu's entries from a game with no save: music (subState 10), help (11), about
 * (12) and exit (14). A RIGHT_SOFT on each screen returns to subState 15, where DOWN and FIRE open
 * the next entry. Confirming exit sets runState to -1, and the emulator then no longer reports
 * JMIDlet as its current program.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuScreensTest extends Game
{
  static int subState()
  {
    return (int)get(MainCanvas.class, "subState");
  }

  @Test
  public void musicHelpAboutAndExitScreens() throws Exception
  {
    toMenu(0);
    press(DOWN);
    press(FIRE);
    assertEquals(10, subState());
    // On the music screen each FIRE toggles musicOn; turning music on also starts the MIDI player.
    press(FIRE);
    assertEquals(true, get(MainCanvas.class, "musicOn"));
    assertEquals(Player.STARTED, ((Player)get(MainCanvas.class, "midiPlayer")).getState());
    press(FIRE);
    assertEquals(false, get(MainCanvas.class, "musicOn"));
    press(RIGHT_SOFT);
    assertEquals(15, subState());

    press(DOWN);
    press(FIRE);
    assertEquals(11, subState());
    // The help pages do not wrap: LEFT on page 0 stays at 0, and two RIGHT presses stop at page 1.
    press(LEFT);
    assertEquals(0, (int)get(MainCanvas.class, "selectIndex"));
    press(RIGHT);
    press(RIGHT);
    assertEquals(1, (int)get(MainCanvas.class, "selectIndex"));
    press(RIGHT_SOFT);

    press(DOWN);
    press(FIRE);
    assertEquals(12, subState());
    press(RIGHT_SOFT);

    press(DOWN);
    press(FIRE);
    assertEquals(14, subState());
    press(RIGHT_SOFT);
    assertEquals(15, subState());
    press(FIRE);
    press(LEFT_SOFT);
    assertEquals(-1, (int)get(BaseCanvas.class, "runState"));
    until("the program ends", () -> MIDletBridge.getCurrentMIDlet() != JMIDlet.instance);
  }
}
