import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet (modules, frames built of modules, animations of frames, palettes) and the text
 * renderer, which draws with the device font in the colours of the current style.
 * Sheet format, big-endian: palette count, colours per palette (a byte each), the ARGB colours;
 * module count (2 bytes), each module's width, height, x and y offset (2 bytes each) and colour
 * index (1 byte); frame count, each frame's module count (1 byte) and module ids; animation count,
 * each animation's frame count (1 byte) and frame ids.
 */
public class Sprite
{
  static int lastWidth = 0;
  int spacing = 0;
  int paletteCount = 0;
  private int[][] palettes = null;
  private short[] modules = null;
  private short[][] frames = null;
  private short[][] animations = null;
  private Image[] images = null;
  private int[] textPalette = null;
  /**
   * 16777215 is 0xFFFFFF, white.
   */
  private int textColour = 16777215;
  private int outlineColour = -1;
  private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  
  void load(String path)
  {
    load(BaseCanvas.readFile(path), 0);
  }
  
  void load(byte[] data, int offset)
  {
    try
    {
      // Reads from offset onward, so a sheet inside a larger buffer needs no copy.
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
      paletteCount = in.readUnsignedByte();
      // Every palette has the same colour count, given by one byte after the palette count.
      palettes = new int[paletteCount][in.readUnsignedByte()];
      for (int p = 0; p < paletteCount; p++) {
        for (int idx = 0; idx < palettes[p].length; idx++) {
          palettes[p][idx] = in.readInt();
        }
      }
      // Five shorts a module: width, height, x offset, y offset, colour index (read as an unsigned
      // byte).
      modules = new short[in.readUnsignedShort() * 5];
      for (int idx = 0; idx < modules.length; idx++) {
        modules[idx] = idx % 5 == 4 ? (short)in.readUnsignedByte() : in.readShort();
      }
      frames = readLists(in);
      animations = readLists(in);
      in.close();
    }
    catch (Exception err)
    {
      // A failed read leaves the fields loaded so far and keeps the rest.
      err.printStackTrace();
    }
  }
  
  private static short[][] readLists(DataInputStream in)
    throws IOException
  {
    // Two-byte list count, but one byte per list length, so a list holds at most 255 ids.
    short[][] lists = new short[in.readUnsignedShort()][];
    for (int idx = 0; idx < lists.length; idx++)
    {
      lists[idx] = new short[in.readUnsignedByte()];
      for (int item = 0; item < lists[idx].length; item++) {
        lists[idx][item] = in.readShort();
      }
    }
    return lists;
  }
  
  /**
   * Builds the images of modules first to last (-1: up to the last module) in one palette; the
   * colour equal to transparent (-1: none) is left see-through.
   */
  void createImage(int palette, int first, int last, int transparent)
  {
    int count = modules.length / 5;
    // Sized once for every module, so later calls fill in other ranges of the same array.
    if (images == null) {
      images = new Image[count];
    }
    // last is inclusive: first 2 and last 4 build modules 2, 3 and 4.
    for (int m = first; m < (last == -1 ? count : last + 1); m++)
    {
      int colour = palettes[palette][modules[m * 5 + 4]];
      int[] pixels = new int[modules[m * 5] * modules[m * 5 + 1]];
      for (int idx = 0; idx < pixels.length; idx++) {
        // Each module is one solid colour; a match with transparent gives 0, fully see-through
        // since alpha is processed.
        pixels[idx] = colour == transparent ? 0 : colour;
      }
      images[m] = Image.createRGBImage(pixels, modules[m * 5], modules[m * 5 + 1], true);
    }
  }
  
  void freeData()
  {
    // Palettes are gone after this, so createImage must run before it.
    palettes = null;
  }
  
  void release()
  {
    images = null;
    modules = null;
    frames = null;
    animations = null;
  }
  
  int getFrameCount(int anim)
  {
    return animations[anim].length;
  }
  
  /**
   * A module is drawn at its offset from (x, y); flag 1 mirrors it around x.
   */
  void drawModule(Graphics g, int module, int x, int y, int flags, int dx, int dy)
  {
    int m = module * 5;
    // Flag 1 reflects the module around x: offset 3 and width 10 at x 100 covers 87 to 97 instead
    // of 103 to 113.
    int left = (flags & 1) != 0 ? x - modules[m + 2] - modules[m] : x + modules[m + 2];
    // 20 is TOP | LEFT.
    g.drawImage(images[module], left + dx, y + modules[m + 3] + dy, 20);
  }
  
  void drawFrame(Graphics g, int anim, int frame, int x, int y, int flags, int dx, int dy)
  {
    // frame is a position within the animation, looked up to a frame id.
    short[] parts = frames[animations[anim][frame]];
    for (int idx = 0; idx < parts.length; idx++) {
      drawModule(g, parts[idx], x, y, flags, dx, dy);
    }
  }
  
  /**
   * Fills bounds with the x, y, width and height that a frame covers when drawn at (x, y).
   */
  void getFrameBounds(int[] bounds, int frame, int x, int y, int flags)
  {
    // A frame with no modules leaves width and height at -65535.
    int left = 32767;
    int top = 32767;
    int right = -32768;
    int bottom = -32768;
    // frame is a frame id here, not a position within an animation.
    short[] parts = frames[frame];
    for (int idx = 0; idx < parts.length; idx++)
    {
      int m = parts[idx] * 5;
      left = Math.min(left, modules[m + 2]);
      top = Math.min(top, modules[m + 3]);
      right = Math.max(right, modules[m + 2] + modules[m]);
      bottom = Math.max(bottom, modules[m + 3] + modules[m + 1]);
    }
    bounds[0] = x + left;
    bounds[1] = y + top;
    bounds[2] = right - left;
    bounds[3] = bottom - top;
  }
  
  void setPalette(int[] pairs)
  {
    textPalette = pairs;
  }
  
  /**
   * A style is a pair of the palette: text colour, then outline colour (-1: no outline).
   */
  void setStyle(int pair)
  {
    // Pair p uses entries 2p and 2p + 1.
    textColour = textPalette[pair * 2];
    outlineColour = textPalette[pair * 2 + 1];
  }
  
  /**
   * Anchors as in Graphics, VCENTER included; outline draws the outline colour around the text.
   */
  void drawString(Graphics g, String s, int x, int y, int anchor, boolean outline)
  {
    g.setFont(font);
    int w = font.stringWidth(s);
    int h = font.getHeight();
    // A 60 px string with HCENTER at 160 starts at 130.
    int left = (anchor & Graphics.HCENTER) != 0 ? x - w / 2 : (anchor & Graphics.RIGHT) != 0 ? x - w : x;
    int top = (anchor & Graphics.VCENTER) != 0 ? y - h / 2 : (anchor & Graphics.BOTTOM) != 0 ? y - h : y;
    // Four copies offset one pixel each way form the outline under the text.
    if ((outline) && (outlineColour != -1))
    {
      g.setColor(outlineColour);
      g.drawString(s, left - 1, top, 20);
      g.drawString(s, left + 1, top, 20);
      g.drawString(s, left, top - 1, 20);
      g.drawString(s, left, top + 1, 20);
    }
    g.setColor(textColour);
    g.drawString(s, left, top, 20);
  }
  
  int measureString(String s, int[] size)
  {
    lastWidth = font.stringWidth(s);
    return lastWidth;
  }
  
  /**
   * Breaks s into lines no wider than width, at spaces where it can and at newlines; gives the start
   * and end offset of each line.
   */
  short[] wrapText(String s, int width)
  {
    // At most one line per character, plus one, at two offsets a line; offsets are shorts, so text
    // is limited to 32767 chars.
    short[] found = new short[s.length() * 2 + 2];
    int count = 0;
    int start = 0;
    while (start < s.length())
    {
      int end = start;
      int space = -1;
      // Grows the line while start to end still fits in width.
      while ((end < s.length()) && (s.charAt(end) != '\n') && (font.substringWidth(s, start, end - start + 1) <= width))
      {
        if (s.charAt(end) == ' ') {
          space = end;
        }
        end++;
      }
      // Stopped by width with a space past the start: the line breaks at the last space. "ab cd"
      // with room for 4 chars gives 0-2 and 3-5.
      if ((end < s.length()) && (s.charAt(end) != '\n') && (space > start)) {
        end = space;
      }
      // A single character wider than width still takes a line, so the loop always moves on; a
      // newline at start gives an empty line.
      if ((end == start) && (s.charAt(end) != '\n')) {
        end++;
      }
      found[count++] = (short)start;
      found[count++] = (short)end;
      // Skips the space or newline the line broke at, so the next line does not start with it.
      start = (end < s.length()) && ((s.charAt(end) == ' ') || (s.charAt(end) == '\n')) ? end + 1 : end;
    }
    short[] lines = new short[count];
    System.arraycopy(found, 0, lines, 0, count);
    return lines;
  }
  
  /**
   * Draws lines first to last (-1: to the end) of a wrapped text as one block anchored at (x, y);
   * lineHeight -1 takes the font height plus spacing.
   */
  void drawWrapped(Graphics g, String s, short[] lines, int x, int y, int first, int last, int anchor, int lineHeight)
  {
    // last -1 picks the last line, lines.length / 2 - 1.
    String[] text = lineTexts(s, lines, first, last == -1 ? lines.length / 2 - 1 : last);
    drawBlock(g, text, x, y, anchor, lineHeight == -1 ? font.getHeight() + spacing : lineHeight);
  }
  
  String[] splitLines(String s, int width)
  {
    short[] lines = wrapText(s, width);
    return lineTexts(s, lines, 0, lines.length / 2 - 1);
  }
  
  private static String[] lineTexts(String s, short[] lines, int first, int last)
  {
    String[] text = new String[last - first + 1];
    for (int idx = first; idx <= last; idx++) {
      text[idx - first] = s.substring(lines[idx * 2], lines[idx * 2 + 1]);
    }
    return text;
  }
  
  void drawLines(Graphics g, String[] lines, int x, int y, int anchor)
  {
    drawBlock(g, lines, x, y, anchor, font.getHeight() + spacing);
  }
  
  private void drawBlock(Graphics g, String[] lines, int x, int y, int anchor, int lineHeight)
  {
    int height = lines.length * lineHeight;
    // The block is anchored as a whole: 3 lines of 20 with VCENTER at 120 start at 90.
    int top = (anchor & Graphics.VCENTER) != 0 ? y - height / 2 : (anchor & Graphics.BOTTOM) != 0 ? y - height : y;
    for (int idx = 0; idx < lines.length; idx++) {
      // Lines keep only the horizontal anchor bits and are drawn from their top.
      drawString(g, lines[idx], x, top + idx * lineHeight, anchor & (Graphics.HCENTER | Graphics.RIGHT | Graphics.LEFT), true);
    }
  }
}
