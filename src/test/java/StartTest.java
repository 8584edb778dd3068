/*
 * Starts the program and checks three things in the splash: the loop runs at a frame time between
 * 30 and 200 ms, RIGHT_SOFT skips the rest of the splash, and the title comes next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends Game
{
  @Test
  public void theLoopRunsFromStartIntoTheSplashAndTheRightSoftKeySkipsIt()
  {
    start();
    until("splash", () -> state() == 1);
    until("60 splash frames", () -> (int)get(MainCanvas.class, "loadFrame") >= 60);
    long frameTime = (long)get(BaseCanvas.class, "frameTime");
    assertTrue("frame time " + frameTime, frameTime >= 30 && frameTime < 200);
    press(RIGHT_SOFT);
    until("title, then the sound prompt", () -> state() == 3);
    // previousState 2 means the sound prompt was reached from the title; a loadFrame below 240
    // shows that the splash was cut short.
    assertEquals(2, (int)get(MainCanvas.class, "previousState"));
    assertTrue((int)get(MainCanvas.class, "loadFrame") < 240);
  }
}
