/*
 * Types a key sequence on the map that jumps to subState 4, the ending. FIRE there opens the fee
 * screen with code 2. After Back, neither GameFlags flag is set and chapter 0 reloads through
 * state 5 into its intro.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class GoodEndingTest extends Game
{
  @Test
  public void fireOpensTheFeeScreenFromTheEndingAndReloads() throws Exception
  {
    toMap();
    typeKeys("*#1397#");
    assertEquals(4, (int)get(MainCanvas.class, "subState"));
    press(FIRE);
    feeScreenBack("2");
    assertFalse(GameFlags.purchased);
    assertFalse(GameFlags.fromEnding);
    until("loading", () -> state() == 5);
    until("reloaded", () -> state() == 6);
    assertEquals("chapter 0 starts over with its intro", 0, (int)get(MainCanvas.class, "subState"));
  }
}
