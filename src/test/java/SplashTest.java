/*
 * Checks that the splash shows four images of 60 frames each in state 1, then the title, then the
 * sound prompt.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SplashTest extends Game
{
  @Test
  public void fourImagesOfSixtyFramesEachThenTheTitle()
  {
    start();
    until("the third image", () -> (int)get(MainCanvas.class, "loadIndex") == 2);
    assertEquals(1, state());
    until("title, then the sound prompt", () -> state() == 3);
    // 4 images of 60 frames give 240 frames; the count stops at 241.
    assertEquals(241, (int)get(MainCanvas.class, "loadFrame"));
  }
}
