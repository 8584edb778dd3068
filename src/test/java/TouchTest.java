/*
 * On the 320x240 screen, a tap at the bottom right acts as RIGHT_SOFT and a tap at the bottom left
 * acts as LEFT_SOFT. A tap at the bottom centre acts as no key at the sound prompt.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TouchTest extends Game
{
  @Test
  public void tapsInTheBottomCornersAreTheSoftKeys()
  {
    start();
    until("splash", () -> state() == 1);
    tap(310, 230);
    until("sound prompt", () -> state() == 3);
    tap(160, 230);
    assertEquals("a tap elsewhere is no key here", 1, (int)get(MainCanvas.class, "subState"));
    tap(10, 230);
    assertEquals(true, get(MainCanvas.class, "musicOn"));
  }
}
