/*
 * Turns music on at the sound prompt, then shows another screen. Hiding the canvas pauses the
 * game, releases the MIDI player and freezes frameCounter. Showing the canvas again restarts the
 * loop and a new, started player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

public class PauseResumeTest extends Game
{
  @Test
  public void hidingTheCanvasStopsMusicAndLoopAndShowingItResumesBoth() throws Exception
  {
    toPrompt(null);
    press(LEFT_SOFT);
    JMIDlet.display.setCurrent(new Form("another screen"));
    until("paused", () -> (boolean)get(BaseCanvas.class, "paused"));
    assertNull(get(MainCanvas.class, "midiPlayer"));
    // frameCounter is compared after 300 ms; any frame run while paused would make it differ.
    int frame = (int)get(MainCanvas.class, "frameCounter");
    sleep(300);
    assertEquals(frame, (int)get(MainCanvas.class, "frameCounter"));
    JMIDlet.display.setCurrent(canvas);
    until("the loop runs", () -> (int)get(MainCanvas.class, "frameCounter") > frame);
    assertEquals(Player.STARTED, ((Player)get(MainCanvas.class, "midiPlayer")).getState());
  }
}
