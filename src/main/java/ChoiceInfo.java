/**
 * One choice of a LevelInfo: its score, and its own next mode and argument (-1: the level's).
 */
public class ChoiceInfo
{
  String text;
  int score;
  /**
   * Read into a byte, so script values past 127 wrap.
   */
  byte nextMode;
  byte nextArg;
}
