/*
 * Drives a new game to the chapter 0 map and opens its first dialog with FIRE. Each further FIRE
 * steps one line: the first line's speaker is 1, and the second line's speaker is 0, with its own
 * portrait animation and hearts. The FIRE after the last line hands control to the dialog's
 * nextMode.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DialogTest extends Game
{
  @Test
  public void linesAdvanceWithFireAndThePlayersLineShowsItsPortraitAnimationAndHearts() throws Exception
  {
    toMap();
    press(FIRE);
    until("first line", () -> get(MainCanvas.class, "dialog") != null);
    DialogInfo dialog = (DialogInfo)get(MainCanvas.class, "dialog");
    assertEquals(1, dialog.lines[0].speaker);
    press(FIRE);
    // dialogIndex counts from 0, so 1 means the second line is showing.
    assertEquals(1, (int)get(MainCanvas.class, "dialogIndex"));
    assertEquals(0, dialog.lines[1].speaker);
    Object portrait = get(MainCanvas.class, "animation");
    assertEquals(dialog.lines[1].animation, (int)get(SpriteSequence.class, portrait, "animation"));
    // heartBounds is polled rather than read at once, because press only waits for the frame's
    // update to finish.
    until("hearts measured", () -> ((int[])get(MainCanvas.class, "heartBounds"))[2] == 16);
    press(FIRE);
    assertEquals("the dialog's next mode", dialog.nextMode, (int)get(MainCanvas.class, "mode"));
    // Leaving the dialog puts dialogIndex back to 0, ready for the next dialog.
    assertEquals(0, (int)get(MainCanvas.class, "dialogIndex"));
  }
}
