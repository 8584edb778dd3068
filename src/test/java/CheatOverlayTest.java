/*
 * Typing *#1969# on the menu flips cheatEnabled each time, while a stray # inside the sequence
 * leaves it unchanged.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CheatOverlayTest extends Game
{
  @Test
  public void starHash1969HashTogglesTheOverlayAndAnyOtherKeyBreaksTheSequence() throws Exception
  {
    toMenu(0);
    typeKeys("*#1969#");
    assertEquals(true, get(MainCanvas.class, "cheatEnabled"));
    typeKeys("*#19#69#");
    assertEquals(true, get(MainCanvas.class, "cheatEnabled"));
    typeKeys("*#1969#");
    assertEquals(false, get(MainCanvas.class, "cheatEnabled"));
  }
}
