/*
 * From menu entry 2 into chapter 2, a typed key sequence sets subState 3, and fire saves 3 in the
 * record and loads chapter 3. The same sequence there leads back to the menu (state 4), where fire
 * starts chapter 3 again.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BadEndingTest extends Game
{
  /**
   * Reads MainCanvas's private field, which is null until a chapter has loaded.
   */
  static SaveStore story()
  {
    return (SaveStore)get(MainCanvas.class, "saveStore");
  }

  @Test
  public void fireRetriesTheNextChapterUpToTheThirdRetryThenTheTitle() throws Exception
  {
    toMenu(2);
    press(FIRE);
    until("chapter 2", () -> state() == 6);
    typeKeys("*#1379#");
    assertEquals(3, (int)get(MainCanvas.class, "subState"));
    press(FIRE);
    assertEquals(3, readRecord()[0]);
    until("chapter 3", () -> state() == 6 && story() != null);
    assertEquals("chapter 3 starts in area 3", 3, story().getNode(0).area);
    typeKeys("*#1379#");
    press(FIRE);
    until("back to the menu", () -> state() == 4);
    assertEquals(3, readRecord()[0]);
    press(FIRE);
    until("chapter 3 again", () -> state() == 6 && story() != null);
    assertEquals(3, story().getNode(0).area);
  }
}
