/*
 * From the map, three fire presses open a timed choice (mode 1). Up and down move the highlight,
 * and with no further fire the timer takes choice 2, leaving a score of 10 and that choice's next
 * mode 0 with argument 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChoiceTest extends Game
{
  @Test
  public void upAndDownWrapAndAfterFiveSecondsTheHighlightedChoiceIsTakenWithItsOwnNextMode() throws Exception
  {
    toMap();
    press(FIRE);
    press(FIRE);
    press(FIRE);
    long start = System.currentTimeMillis();
    assertEquals(1, (int)get(MainCanvas.class, "mode"));
    press(UP);
    assertEquals(2, (int)get(MainCanvas.class, "levelIndex"));
    // From index 2, down wraps to 0 and then reaches 1.
    press(DOWN);
    press(DOWN);
    assertEquals(1, (int)get(MainCanvas.class, "levelIndex"));
    press(UP);
    press(UP);
    assertEquals(2, (int)get(MainCanvas.class, "levelIndex"));
    until("the choice is taken", () -> (int)get(MainCanvas.class, "mode") != 1);
    assertTrue(System.currentTimeMillis() - start > 4500);
    assertEquals(10, ((SaveStore)get(MainCanvas.class, "saveStore")).getScore());
    assertEquals("the choice's own next mode", 0, (int)get(MainCanvas.class, "mode"));
    assertEquals(1, (int)get(MainCanvas.class, "modeArg"));
  }
}
