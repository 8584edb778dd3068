/**
 * Lines said one after another, then the mode and argument that follow.
 */
public class DialogInfo
{
  byte nextMode;
  byte nextArg;
  /**
   * Empty at first, so a dialog without L lines has no lines.
   */
  DialogLine[] lines = new DialogLine[0];
}
