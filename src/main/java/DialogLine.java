/**
 * Speaker 0 is the player, 1 the other character, 2 the narrator; animation is the player's
 * portrait animation.
 */
public class DialogLine
{
  byte speaker;
  byte animation;
  /**
   * The rest of the L line after its two numbers, spaces kept.
   */
  String text;
}
