/*
 * Saves the record {2, 1} before the title reads it. The first byte becomes retries 2 and the
 * second makes hasKey true. By the prompt, only section 0's texts are loaded, the text renderer
 * exists and the MIDI player is prefetched but not started. Declining music with RIGHT_SOFT leaves
 * it off, and with a save the main menu opens on continue, option 0, wrapping between options 0
 * and 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class TitleTest extends Game
{
  @Test
  public void theTitleReadsTheRecordLoadsTextsFontAndMusicAndTheMenuOffersContinue() throws Exception
  {
    toPrompt(new byte[] { 2, 1 });
    assertEquals(2, (byte)get(MainCanvas.class, "retries"));
    assertTrue((boolean)get(MainCanvas.class, "hasKey"));
    // Text 14 is the prompt's question; text 23, the first intro page, belongs to section 1 and
    // stays null until a game loads it.
    assertTrue(BaseCanvas.getText(14).startsWith("Music?"));
    assertNull("section 1 is not loaded yet", BaseCanvas.getText(23));
    assertNotNull(get(MainCanvas.class, "textRenderer"));
    // The player is only prefetched here; it starts only if the answer turns music on.
    assertEquals(Player.PREFETCHED, ((Player)get(MainCanvas.class, "midiPlayer")).getState());
    press(RIGHT_SOFT);
    assertEquals(false, get(MainCanvas.class, "musicOn"));
    press(FIRE);
    until("main menu", () -> state() == 4);
    assertEquals("continue is offered", 0, (int)get(MainCanvas.class, "selectedOption"));
    press(UP);
    assertEquals(5, (int)get(MainCanvas.class, "selectedOption"));
    press(DOWN);
    assertEquals(0, (int)get(MainCanvas.class, "selectedOption"));
  }
}
