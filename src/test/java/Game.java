import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Plays the game as a player does: JMIDlet in MicroEmulator headless at 320x240, keys and taps
 * through the canvas. Each test class runs in a JVM of its own (the game keeps its state in statics).
 */
abstract class Game
{
  /**
   * Negative codes for the arrows, fire and soft keys as the canvas receives them; other keys pass
   * their character code, as typeKeys and press('5') do.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
  static MainCanvas canvas;

  static void start()
  {
    // The system class loader makes the game load the same classes as the test, so reflection
    // reads the game's own statics. 320x240 is the screen the tap coordinates assume.
    Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "--resizableDevice", "320", "240", "JMIDlet" });
    until("the canvas is shown", () -> JMIDlet.display != null && JMIDlet.display.getCurrent() instanceof MainCanvas);
    canvas = (MainCanvas)JMIDlet.display.getCurrent();
  }

  /** From the start to the sound prompt; a record (null: none) is saved before the title reads it. */
  static void toPrompt(byte[] record) throws Exception
  {
    start();
    until("splash", () -> state() == 1);
    // The record is added during the splash, before the right soft key leads to the title that
    // reads it.
    if (record != null)
    {
      RecordStore store = RecordStore.openRecordStore("RMS_SMDYSH", true);
      store.addRecord(record, 0, record.length);
      store.closeRecordStore();
    }
    press(RIGHT_SOFT);
    until("sound prompt", () -> state() == 3);
  }

  /** From the start to the main menu, music off; savedRetries above 0 is saved in the record first. */
  static void toMenu(int savedRetries) throws Exception
  {
    // Byte 0 is the retry count. A second byte of 0 means no key, since TitleTest's {2, 1} gives
    // hasKey true.
    toPrompt(savedRetries > 0 ? new byte[] { (byte)savedRetries, 0 } : null);
    // The right soft key answers the sound prompt with music off, and FIRE then opens the menu.
    press(RIGHT_SOFT);
    press(FIRE);
    until("main menu", () -> state() == 4);
  }

  /** From the start to the area map of chapter 0, through a new game and its intro. */
  static void toMap() throws Exception
  {
    toMenu(0);
    press(FIRE);
    until("intro", () -> state() == 6);
    // Four presses pass the intro pages, 23 through 26; the last one leaves for the map.
    for (int page = 23; page <= 26; page++) {
      press(FIRE);
    }
    until("map", () -> (int)get(MainCanvas.class, "subState") == 1);
  }

  /** Plays chapter 0 up to its minigame: the first dialog, the timed choice (its first choice), the fee screen. */
  static void toMinigame() throws Exception
  {
    toMap();
    press(FIRE);
    press(FIRE);
    press(FIRE);
    feeScreenBack("4");
    press(RIGHT);
    press(FIRE);
    until("minigame", () -> (int)get(MainCanvas.class, "mode") == 2);
  }

  /** The key is latched by the next frame; returns once that frame's update is over. */
  static void press(int code)
  {
    // keyPressed only latches pendingKey, and the loop sets it back to -1 once read.
    canvas.keyPressed(code);
    until("the key is read", () -> (int)get(BaseCanvas.class, "pendingKey") == -1);
    // Taking the canvas's monitor waits out the update that holds it, so checks after press see
    // that frame's result.
    synchronized (canvas) {}
  }

  static void tap(int x, int y)
  {
    // Only the release is sent; it is latched as a key the same way.
    canvas.pointerReleased(x, y);
    until("the tap is read", () -> (int)get(BaseCanvas.class, "pendingKey") == -1);
    synchronized (canvas) {}
  }

  static void typeKeys(String keys)
  {
    for (int idx = 0; idx < keys.length(); idx++) {
      // The char widens to its code, so '*', '#' and digits arrive as character codes.
      press(keys.charAt(idx));
    }
  }

  /** Waits for the fee platform's screen, checks its fee code and takes its Back command. */
  static void feeScreenBack(String feeCode)
  {
    until("fee screen", () -> JMIDlet.display.getCurrent() instanceof Form);
    Form screen = (Form)JMIDlet.display.getCurrent();
    // The first item's text is only the failure message.
    assertTrue(screen.get(0).toString(), GameFlags.feeCode.equals(feeCode));
    try
    {
      // getCommandListener is not public API, so it is reached by reflection. A null command is
      // fine for the listener PlatformBridge sets, which ignores it.
      Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
      listener.setAccessible(true);
      ((CommandListener)listener.invoke(screen)).commandAction(null, screen);
    }
    catch (Exception err)
    {
      throw new AssertionError(err);
    }
    // The game resumes only after the canvas is current again, so both conditions are awaited.
    until("back in the game", () -> JMIDlet.display.getCurrent() == canvas && !(boolean)get(BaseCanvas.class, "paused"));
  }

  static byte[] readRecord() throws Exception
  {
    RecordStore store = RecordStore.openRecordStore("RMS_SMDYSH", false);
    // Id 1 is the first record added to the store.
    byte[] data = store.getRecord(1);
    store.closeRecordStore();
    return data;
  }

  static int state()
  {
    return (int)get(MainCanvas.class, "state");
  }

  /** A field of the game, static or the canvas's own. */
  static Object get(Class<?> owner, String name)
  {
    return get(owner, canvas, name);
  }

  static Object get(Class<?> owner, Object instance, String name)
  {
    try
    {
      // getDeclaredField finds only the owner's own fields, so inherited ones need BaseCanvas as
      // owner.
      Field field = owner.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(instance);
    }
    catch (Exception err)
    {
      throw new AssertionError(err);
    }
  }

  static void until(String what, BooleanSupplier done)
  {
    // Each wait gives up after 20 s, polling every 5 ms.
    long end = System.currentTimeMillis() + 20000;
    while (!done.getAsBoolean())
    {
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting for " + what);
      }
      sleep(5);
    }
  }

  static void sleep(long ms)
  {
    try
    {
      // An interrupt is swallowed; until simply polls again.
      Thread.sleep(ms);
    }
    catch (InterruptedException err) {}
  }
}
