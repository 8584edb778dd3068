/**
 * What the fee platform answered, and the fee code the game asks it for.
 */
public final class GameFlags
{
  /**
   * Static, so one set of answers serves the whole program.
   */
  static boolean purchased = false;
  static boolean registered = false;
  static boolean fromEnding = false;
  static String feeCode = "";
}
