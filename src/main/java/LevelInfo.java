/**
 * A timed choice: its title, its choices, and the mode and argument that follow.
 */
public class LevelInfo
{
  String title;
  byte nextMode;
  byte nextArg;
  /**
   * Empty at first; each O line after a C line rebuilds this array.
   */
  ChoiceInfo[] choices = new ChoiceInfo[0];
}
