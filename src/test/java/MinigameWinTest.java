/*
 * Scores three perfect presses in the chapter 0 minigame. The win adds 20, taking the score from
 * 20 to 40. Fee screen 4 then leads to node 2, and playing on reaches the good ending's dialog and
 * subState 4.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MinigameWinTest extends Game
{
  static SaveStore story()
  {
    return (SaveStore)get(MainCanvas.class, "saveStore");
  }

  @Test
  public void goodPressesWinTheEventAndThePassScorePicksTheGoodEnding() throws Exception
  {
    toMinigame();
    assertEquals(20, story().getScore());
    for (int hit = 0; hit < 3; hit++)
    {
      // Each press waits for markerX 156, the target, so each of the three counts as a hit.
      until("the marker on the target", () -> (int)get(Minigame.class, "markerX") == 156);
      press(FIRE);
    }
    assertEquals("win score added", 40, story().getScore());
    feeScreenBack("4");
    // Winning moves currentNode to node 2.
    assertEquals(story().getNode(2), get(MainCanvas.class, "currentNode"));
    press(DOWN);
    press(DOWN);
    press(FIRE);
    press(FIRE);
    until("the good ending's dialog", () -> get(MainCanvas.class, "dialog") == story().getDialog(story().getGoodEnding()));
    press(FIRE);
    assertEquals(4, (int)get(MainCanvas.class, "subState"));
  }
}
