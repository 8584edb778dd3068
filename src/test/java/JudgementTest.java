/*
 * Plays the chapter 0 minigame and presses at three marker positions. Each press is judged by its
 * distance from the target: 156 is perfect (effect 2), 140 is normal (effect 0) and 60 is a miss
 * (effect 1). The FIRE key, the '5' key and a tap all count as a press.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class JudgementTest extends Game
{
  /**
   * Waits until the given effect type is on screen, then checks that all three SaveStore effect
   * requests have already been cleared.
   */
  static void effectShown(int type)
  {
    until("effect " + type, () -> (boolean)get(MainCanvas.class, "effectShown") && (int)get(MainCanvas.class, "effectType") == type);
    assertFalse(SaveStore.normalEffect || SaveStore.perfectEffect || SaveStore.missEffect);
  }

  @Test
  public void perfectNormalAndMissEachStartTheirEffectAndATapIsAPress() throws Exception
  {
    toMinigame();
    until("the marker on the target", () -> (int)get(Minigame.class, "markerX") == 156);
    press(FIRE);
    effectShown(2);
    until("the marker near the target", () -> (int)get(Minigame.class, "markerX") == 140);
    // The '5' key is judged exactly like FIRE; with this second good press, hits counts 2.
    press('5');
    effectShown(0);
    assertEquals(2, (int)get(Minigame.class, "hits"));
    until("the marker far from the target", () -> (int)get(Minigame.class, "markerX") == 60);
    // A tap anywhere on the screen counts as a press here.
    tap(200, 100);
    effectShown(1);
    assertEquals(1, (int)get(Minigame.class, "misses"));
    // With no press at all, a marker that runs off the end still adds a miss, taking misses from 1
    // to 2.
    until("a marker that runs off the end is a miss", () -> (int)get(Minigame.class, "misses") == 2);
  }
}
