/*
 * Starts over a save holding 2 retries. New Game asks first (subState 9), and the confirming keys
 * reset the record's first byte to 0. The game then loads through state 5 to play, state 6, at
 * loadStep 7 with chapter 0 in area 0, and shows intro pages 24 to 26 before the map.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest extends Game
{
  @Test
  public void newGameOverASaveAsksThenResetsTheRecordAndLoadsChapterZeroWithItsIntro() throws Exception
  {
    toMenu(2);
    // With a save, continue is option 0, so one DOWN reaches New Game.
    press(DOWN);
    press(FIRE);
    assertEquals("asks first", 9, (int)get(MainCanvas.class, "subState"));
    press(RIGHT_SOFT);
    assertEquals(15, (int)get(MainCanvas.class, "subState"));
    press(FIRE);
    press(LEFT_SOFT);
    assertEquals(0, readRecord()[0]);
    until("loading", () -> state() == 5);
    until("play", () -> state() == 6);
    assertEquals(7, (int)get(MainCanvas.class, "loadStep"));
    assertEquals(0, ((SaveStore)get(MainCanvas.class, "saveStore")).getNode(0).area);
    assertEquals("intro", 0, (int)get(MainCanvas.class, "subState"));
    // The intro opens on page 23; each FIRE shows the next page, and the FIRE after page 26 opens
    // the map.
    for (int page = 24; page <= 26; page++)
    {
      press(FIRE);
      assertEquals(page, (int)get(MainCanvas.class, "introTextId"));
    }
    press(FIRE);
    assertEquals("map", 1, (int)get(MainCanvas.class, "subState"));
  }
}
