/*
 * Steps through the four map areas, which wrap in both directions. Confirming any area other than
 * the current one plays a travel line and the fee screen, then returns to the return node on the
 * map. Confirming the current area plays that node's dialog.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class MapTest extends Game
{
  static int area()
  {
    return (int)get(MainCanvas.class, "areaIndex");
  }

  @Test
  public void fourAreasWrapAnotherAreaIsTravelBackToTheReturnNodeAndTheOwnAreaPlaysTheNode() throws Exception
  {
    toMap();
    // Reads the banner's starting position so the next wait can check that it has moved left.
    int x = (int)get(MainCanvas.class, "scrollX");
    until("the banner scrolls", () -> (int)get(MainCanvas.class, "scrollX") < x);
    // LEFT and UP step back one area, and RIGHT and DOWN step forward one, modulo 4: 0 to 3, 3 to
    // 0, then 0 to 2 by two UPs and 2 to 0 by two RIGHTs.
    press(LEFT);
    assertEquals(3, area());
    press(DOWN);
    assertEquals(0, area());
    press(UP);
    press(UP);
    assertEquals(2, area());
    press(RIGHT);
    press(RIGHT);
    assertEquals(0, area());
    // Moves to area 1, which is not the current node's area, so FIRE starts travel instead of the
    // node.
    press(RIGHT);
    press(FIRE);
    SaveStore story = (SaveStore)get(MainCanvas.class, "saveStore");
    until("travel line", () -> get(MainCanvas.class, "dialog") != null);
    assertEquals("That way is closed. Back to Harbour.", ((DialogInfo)get(MainCanvas.class, "dialog")).lines[0].text);
    press(FIRE);
    feeScreenBack("4");
    // After Back, currentNode is node 0 again and the map, subState 1, is showing.
    assertSame("back at the return node", story.getNode(0), get(MainCanvas.class, "currentNode"));
    assertEquals(1, (int)get(MainCanvas.class, "subState"));
    // LEFT returns to area 0, the node's own area, so FIRE now plays the node's dialog.
    press(LEFT);
    press(FIRE);
    until("the node's dialog", () -> get(MainCanvas.class, "dialog") == story.getDialog(0));
  }
}
