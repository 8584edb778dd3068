import javax.microedition.lcdui.Graphics;

/**
 * The timing game of a mode 2 node: a marker runs along a track, one step an update. A press (5,
 * fire, or 0 / a tap) is judged by the marker's distance to the target: perfect, normal or miss,
 * and a marker that runs off the end is a miss. Enough good presses win, enough misses lose.
 * Art: F5.png #0 backdrop, #1 track, #2 normal zone, #3 perfect zone, #4 marker, #5 and #6 the
 * marks of good presses and of misses.
 */
public final class Minigame
{
  static boolean needsRepaint = false;
  private static final int TRACK_X = 40;
  private static final int TRACK_END = 280;
  private static final int TRACK_Y = 100;
  private static final int TARGET_X = 160;
  private static final int STEP = 4;
  private static final int PERFECT_RANGE = 6;
  private static final int NORMAL_RANGE = 20;
  private static final int HITS_TO_WIN = 3;
  private static final int MISSES_TO_LOSE = 3;
  private static int markerX = TRACK_X;
  private static int hits = 0;
  private static int misses = 0;
  
  static void update()
  {
    // Once won or lost, presses do nothing until reset.
    if ((isWon()) || (isLost())) {
      return;
    }
    int key = BaseCanvas.getKey();
    // Key 5 is fire, 11 the digit '5', 6 the digit '0', as keyPressed numbers them.
    boolean pressed = (key == 5) || (key == 11) || (key == 6);
    // Short-circuit: on a press the marker does not move, so it is judged where it stands.
    if ((pressed) || ((markerX += STEP) > TRACK_END))
    {
      // Running off the end counts as 21, past NORMAL_RANGE, so it is always a miss.
      int distance = pressed ? Math.abs(markerX - TARGET_X) : NORMAL_RANGE + 1;
      // Positions step by 4 from 40, so 156 to 164 are perfect (distance 0 or 4) and 140 to 180
      // are normal.
      if (distance <= PERFECT_RANGE)
      {
        SaveStore.perfectEffect = true;
        hits += 1;
      }
      else if (distance <= NORMAL_RANGE)
      {
        SaveStore.normalEffect = true;
        hits += 1;
      }
      else
      {
        SaveStore.missEffect = true;
        misses += 1;
      }
      // The mark stays where the judgement was made.
      MainCanvas.selectSprites[1].setPosition(markerX, TRACK_Y);
      MainCanvas.selectSprites[1].playAnimation(0, 1);
      // The marker starts over after every judgement.
      markerX = TRACK_X;
    }
    MainCanvas.selectSprites[0].setPosition(markerX, TRACK_Y);
    MainCanvas.selectSprites[0].update();
    MainCanvas.selectSprites[1].update();
  }
  
  static boolean isWon()
  {
    return hits >= HITS_TO_WIN;
  }
  
  static boolean isLost()
  {
    return misses >= MISSES_TO_LOSE;
  }
  
  static void reset()
  {
    hits = 0;
    misses = 0;
    markerX = TRACK_X;
  }
  
  /**
   * The backdrop covers the whole screen: every frame when the play screen draws no background
   * (displayType 1), and once after the screen was covered.
   */
  static void draw(Graphics g)
  {
    Sprite[] art = MainCanvas.selectImages;
    // needsRepaint covers one frame only; it is cleared once the backdrop is drawn.
    if ((needsRepaint) || (MainCanvas.eventInfo.displayType == 1))
    {
      art[0].drawFrame(g, 0, 0, 0, 0, 0, 0, 0);
      needsRepaint = false;
    }
    art[1].drawFrame(g, 0, 0, TARGET_X, TRACK_Y, 0, 0, 0);
    art[2].drawFrame(g, 0, 0, TARGET_X, TRACK_Y, 0, 0, 0);
    art[3].drawFrame(g, 0, 0, TARGET_X, TRACK_Y, 0, 0, 0);
    // Good marks run right from the track start and misses left from its end, 16 px apart.
    for (int idx = 0; idx < hits; idx++) {
      art[5].drawFrame(g, 0, 0, TRACK_X + idx * 16, TRACK_Y + 30, 0, 0, 0);
    }
    for (int idx = 0; idx < misses; idx++) {
      art[6].drawFrame(g, 0, 0, TRACK_END - idx * 16, TRACK_Y + 30, 0, 0, 0);
    }
    // The mark sprite gets its position at the first judgement, so it is only drawn after one.
    if (hits + misses > 0) {
      MainCanvas.selectSprites[1].draw();
    }
    MainCanvas.selectSprites[0].draw();
  }
}
