/*
 * Runs a fixed-period frame loop on its own thread. Each pass latches the newest key, calls the
 * subclass's update under the canvas lock, then repaints and waits for paint, which under the same
 * lock stores the Graphics and size and calls render. Static helpers sit around the loop: key
 * queries that only answer during update, drawing through the stored Graphics, indexed entries of
 * a resource pack, one section of a text table, and single-record stores.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The engine under MainCanvas: the frame loop (update, then a repaint that calls render), the key
 * latch, drawing helpers, resource packs, text tables and records.
 */
public abstract class BaseCanvas
  extends Canvas
  implements Runnable
{
  private static final int FRAME_PERIOD = 40;
  /**
   * Set by paint just before render; drawRect, fillRoundRect and SpriteSequence.draw draw through
   * it, so they belong inside render.
   */
  static Graphics graphics = null;
  static int canvasWidth = 320;
  static int canvasHeight = 240;
  /**
   * Milliseconds since the previous pass; paused passes still move the start, so the first frame
   * after a pause sees about one period, not the whole pause.
   */
  static long frameTime = 0L;
  static volatile int runState = 0;
  static boolean skipRequested = false;
  /**
   * Written by keyPressed on the event thread; a second press before the next frame replaces the
   * first, and -1 means none.
   */
  private static volatile int pendingKey = -1;
  private static int currentKey = -1;
  private static byte[] pack = null;
  private static Hashtable texts = new Hashtable();
  private final MIDlet midlet;
  private volatile boolean paused = false;
  
  BaseCanvas(Object midlet, Object display)
  {
    this.midlet = (MIDlet)midlet;
    setFullScreenMode(true);
    ((Display)display).setCurrent(this);
  }
  
  public abstract void update();
  
  abstract void render();
  
  /**
   * One frame every FRAME_PERIOD ms while the canvas is shown and not paused, so the game does not
   * run on behind another screen; runState -1 ends the program.
   */
  public final void run()
  {
    long last = System.currentTimeMillis();
    while (runState != -1)
    {
      long now = System.currentTimeMillis();
      if ((!paused) && (isShown()))
      {
        frameTime = now - last;
        // paint takes the same lock, so render never sees a half-done update.
        synchronized (this)
        {
          // The key pressed since the last frame is the key of this whole frame.
          currentKey = pendingKey;
          pendingKey = -1;
          update();
          // Outside update, getKey answers -1 and isKeyPressed is false.
          currentKey = -1;
          skipRequested = false;
        }
        repaint();
        // serviceRepaints blocks until paint has run, so each update is drawn before the next
        // starts.
        serviceRepaints();
      }
      last = now;
      try
      {
        // A 15 ms frame sleeps 25 ms; a 50 ms frame still sleeps 1 ms.
        Thread.sleep(Math.max(1L, FRAME_PERIOD - (System.currentTimeMillis() - now)));
      }
      catch (InterruptedException err) {}
    }
    midlet.notifyDestroyed();
  }
  
  protected final synchronized void paint(Graphics g)
  {
    graphics = g;
    canvasWidth = getWidth();
    canvasHeight = getHeight();
    render();
  }
  
  protected void pauseGame()
  {
    paused = true;
  }
  
  protected void resumeGame()
  {
    paused = false;
  }
  
  /**
   * Raw codes become key numbers: arrows 1-4, fire 5, digits 6-15, '*' 16, '#' 17, soft keys 18
   * and 19.
   */
  protected void keyPressed(int code)
  {
    // '0' (48) becomes 6 and '9' (57) becomes 15.
    if ((code >= 48) && (code <= 57)) {
      pendingKey = code - 42;
    } else if (code == 42) {
      pendingKey = 16;
    } else if (code == 35) {
      pendingKey = 17;
    } else if ((code <= -1) && (code >= -5)) {
      pendingKey = -code;
    } else if ((code == -6) || (code == -7)) {
      pendingKey = 12 - code;
    }
  }
  
  static int getKey()
  {
    return currentKey;
  }
  
  static boolean isKeyPressed(int key)
  {
    return currentKey == key;
  }
  
  static void setClip(Graphics g, int x, int y, int w, int h)
  {
    g.setClip(x, y, w, h);
  }
  
  static void fillRect(Graphics g, int x, int y, int w, int h)
  {
    g.fillRect(x, y, w, h);
  }
  
  static void drawRect(int x, int y, int w, int h)
  {
    graphics.drawRect(x, y, w, h);
  }
  
  static void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH)
  {
    graphics.fillRoundRect(x, y, w, h, arcW, arcH);
  }
  
  static byte[] readFile(String path)
  {
    try
    {
      InputStream stream = path.getClass().getResourceAsStream(path);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int count;
      while ((count = stream.read(buffer)) > 0) {
        out.write(buffer, 0, count);
      }
      stream.close();
      return out.toByteArray();
    }
    catch (Exception err)
    {
      // Any failure, a missing resource included, gives an empty array instead of an exception.
      err.printStackTrace();
      return new byte[0];
    }
  }
  
  /**
   * A pack is a 2-byte entry count, a 4-byte length for each entry, then the entries one after
   * another.
   */
  static void openPack(String path)
  {
    pack = readFile(path);
  }
  
  static byte[] readResource(int index)
  {
    int count = (pack[0] & 0xFF) << 8 | pack[1] & 0xFF;
    // Data follows the header: with 3 entries it starts at 2 + 12 = 14.
    int offset = 2 + 4 * count;
    int length = 0;
    // With lengths 10, 20 and 5 and index 2, offset becomes 14 + 10 + 20 = 44 and length 5; index
    // must be below the count.
    for (int idx = 0; idx <= index; idx++)
    {
      offset += length;
      int at = 2 + 4 * idx;
      length = (pack[at] & 0xFF) << 24 | (pack[at + 1] & 0xFF) << 16 | (pack[at + 2] & 0xFF) << 8 | pack[at + 3] & 0xFF;
    }
    byte[] data = new byte[length];
    System.arraycopy(pack, offset, data, 0, length);
    return data;
  }
  
  static void closePack()
  {
    pack = null;
  }
  
  /**
   * A text table is UTF-8 lines: "#n" starts section n, then each line is an id, a space and the
   * text.
   */
  static void loadTexts(String path, int section)
  {
    // Only the requested section is kept; texts from an earlier load are dropped.
    texts.clear();
    String[] lines = readLines(path);
    int current = -1;
    for (int idx = 0; idx < lines.length; idx++)
    {
      String line = lines[idx];
      int space = line.indexOf(' ');
      if (line.startsWith("#")) {
        current = Integer.parseInt(line.substring(1).trim());
      } else if ((current == section) && (space > 0)) {
        texts.put(Integer.valueOf(line.substring(0, space)), line.substring(space + 1));
      }
    }
  }
  
  /**
   * The trimmed lines of a UTF-8 text resource.
   */
  static String[] readLines(String path)
  {
    byte[] data = readFile(path);
    String text;
    try
    {
      text = new String(data, "UTF-8");
    }
    catch (Exception err)
    {
      text = new String(data);
    }
    Vector lines = new Vector();
    int start = 0;
    while (start < text.length())
    {
      int end = text.indexOf('\n', start);
      if (end < 0) {
        end = text.length();
      }
      // trim drops the '\r' of CRLF files; a final newline adds no empty line, as start then
      // equals the length.
      lines.addElement(text.substring(start, end).trim());
      start = end + 1;
    }
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }
  
  static String getText(int id)
  {
    return (String)texts.get(new Integer(id));
  }
  
  static void saveRecord(String name, byte[] data)
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore(name, true);
      // The store keeps one record, and id 1 is the first record added.
      if (store.getNumRecords() == 0) {
        store.addRecord(data, 0, data.length);
      } else {
        store.setRecord(1, data, 0, data.length);
      }
      store.closeRecordStore();
    }
    catch (Exception err)
    {
      err.printStackTrace();
    }
  }
  
  static byte[] loadRecord(String name)
  {
    try
    {
      // false makes a missing store throw, which gives null.
      RecordStore store = RecordStore.openRecordStore(name, false);
      byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
      store.closeRecordStore();
      return data;
    }
    catch (Exception err)
    {
      return null;
    }
  }
}
