/**
 * Positions on the 320x240 screen.
 */
public interface Layout
{
  public static final int SCREEN_WIDTH = 320;
  /**
   * 160 is half of SCREEN_WIDTH, so menu items centre on the screen.
   */
  public static final int MENU_X = 160;
  public static final int MENU_Y = 20;
  public static final int MENU_CURSOR_X = 70;
  public static final int DIALOG_NAME_Y = 152;
  public static final int DIALOG_TEXT_Y = 172;
  /**
   * 300 leaves 10 pixels on each side of the 320-wide screen.
   */
  public static final int DIALOG_TEXT_WIDTH = 300;
  public static final int CHOICE_TEXT_WIDTH = 290;
}
