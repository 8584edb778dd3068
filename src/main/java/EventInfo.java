/**
 * A minigame event: displayType 1 leaves the background to the minigame; the mode, argument and
 * score of a win and of a loss.
 */
public class EventInfo
{
  byte displayType;
  byte winMode;
  byte winArg;
  /**
   * An int, unlike the byte fields, so scores past 127 fit.
   */
  int winScore;
  byte failMode;
  byte failArg;
  int failScore;
}
