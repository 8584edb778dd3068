/*
 * Makes the chapter 0 minigame end in loss by missing three times. Without a purchase, the loss
 * opens fee screen 2 once and restarts the minigame. With GameFlags.purchased set, the loss
 * instead adds the fail score of 5, ends the node, and after fee screen 4 leads to the bad ending,
 * subState 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class MinigameLossTest extends Game
{
  static SaveStore story()
  {
    return (SaveStore)get(MainCanvas.class, "saveStore");
  }

  static void missThrice()
  {
    // Waits until markerX is under 100, far from the target at 156, so that each of the three
    // presses is judged a miss.
    until("the marker far from the target", () -> (int)get(Minigame.class, "markerX") < 100);
    for (int miss = 0; miss < 3; miss++) {
      press(FIRE);
    }
  }

  @Test
  public void aLossOpensTheFeeScreenOnceAndRestartsAndAPurchasedLossEndsAtTheFailMode() throws Exception
  {
    toMinigame();
    missThrice();
    feeScreenBack("2");
    until("the minigame starts over", () -> (int)get(Minigame.class, "misses") == 0);
    assertEquals(2, (int)get(MainCanvas.class, "mode"));
    assertTrue(JMIDlet.display.getCurrent() == canvas);
    // Waits 300 ms so that a second fee screen, if one were opened, would already be showing.
    sleep(300);
    assertTrue("the fee screen opened once", !(JMIDlet.display.getCurrent() instanceof Form));

    // Setting the flag directly makes the next loss follow the purchased path.
    GameFlags.purchased = true;
    int score = story().getScore();
    missThrice();
    until("the event's fail mode ends the node", () -> JMIDlet.display.getCurrent() instanceof Form);
    assertEquals("fail score added", score + 5, story().getScore());
    feeScreenBack("4");
    // DOWN twice and two FIREs pick the next move on the map, and with this score the ending
    // dialog is the bad one.
    press(DOWN);
    press(DOWN);
    press(FIRE);
    press(FIRE);
    until("the bad ending's dialog", () -> get(MainCanvas.class, "dialog") == story().getDialog(story().getBadEnding()));
    press(FIRE);
    assertEquals(3, (int)get(MainCanvas.class, "subState"));
  }
}
