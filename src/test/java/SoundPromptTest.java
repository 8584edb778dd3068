/*
 * FIRE does nothing at the sound prompt until music is answered; LEFT_SOFT turns music on and
 * starts the player. With no record, the main menu opens on option 1 and both UP and DOWN skip
 * continue, option 0, when they wrap.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundPromptTest extends Game
{
  @Test
  public void leftSoftTurnsMusicOnThenFireOpensTheMenuWithContinueHidden() throws Exception
  {
    toPrompt(null);
    press(FIRE);
    assertEquals("5 waits for the music answer", 3, state());
    press(LEFT_SOFT);
    assertEquals(true, get(MainCanvas.class, "musicOn"));
    assertEquals(Player.STARTED, ((Player)get(MainCanvas.class, "midiPlayer")).getState());
    press(FIRE);
    until("main menu", () -> state() == 4);
    assertEquals(1, (int)get(MainCanvas.class, "selectedOption"));
    press(UP);
    // From option 1, UP passes over the hidden option 0 and wraps to 5; DOWN from 5 wraps past 0
    // back to 1.
    assertEquals("up skips continue and wraps", 5, (int)get(MainCanvas.class, "selectedOption"));
    press(DOWN);
    assertEquals("down wraps and skips continue", 1, (int)get(MainCanvas.class, "selectedOption"));
  }
}
