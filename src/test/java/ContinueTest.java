/*
 * Menu entry 1 and fire pass through loading (state 5) into play (state 6) with chapter 1 loaded,
 * subState 1 instead of the intro, and its first dialog line from that chapter.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest extends Game
{
  @Test
  public void continueLoadsTheSavedChapterStraightToTheMap() throws Exception
  {
    toMenu(1);
    press(FIRE);
    until("loading", () -> state() == 5);
    until("play", () -> state() == 6);
    assertEquals("chapter 1 starts in area 1", 1, ((SaveStore)get(MainCanvas.class, "saveStore")).getNode(0).area);
    assertEquals("no intro", 1, (int)get(MainCanvas.class, "subState"));
    assertEquals("Back at the market, a day earlier than last time.", ((SaveStore)get(MainCanvas.class, "saveStore")).getDialog(0).lines[0].text);
  }
}
