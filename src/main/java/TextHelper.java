/*
 * Instances record the static canvas's screen size and centre and offer empty update, key, tick
 * and render hooks; the canvas must be set before construction. Static helpers wrap text by font
 * width, load and fill localized strings, and serve a degree sine table; loadStringTable must run
 * before lookups and initSinTable before sin or cos.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextHelper {

  public static Rng canvas;

  public int screenWidth;

  public int screenHeight;

  public int centerX;

  public int centerY;

  private static short[] sinTable;

  private static int angleCount = 360;

  private static int halfCount, quarterOffset;

  public static String[] strings;

  public TextHelper() {
    this.screenWidth = canvas.getScreenWidth();
    this.screenHeight = canvas.getScreenHeight();
    this.centerX = this.screenWidth >> 1;
    this.centerY = this.screenHeight >> 1;
  }

  public void update() {
  }

  public void handleKey(int key) {
  }

  public void tick() throws IOException {
  }

  public void reset() {
  }

  public void activate() {
  }

  public void render(Graphics g) {
  }

  /**
   * Each outer pass emits one line; the inner loop grows it break by break until it overflows,
   * meets a newline or ends. E.g. if only "one two" fits in "one two three", breaks 4 and 8 fit,
   * 13 overflows, so the line is "one two" and the next starts at 8.
   */
  public static String[] wrapText(String text, int maxWidth, Font font) {
    if ((text == null) || text.equals("")) {
      String[] result = new String[1];
      result[0] = "";
      return result;
    }
    Vector temp = new Vector();
    int start = 0;
    int end = text.length();
    int breakPos = 0;
    String line = null;
    do {
      // Check for newline characters
      int newlinePos = text.indexOf(10, breakPos);
      do {
        int prevStart = breakPos;
        String prevLine = line;
        // Find the next word break
        breakPos = findBreak(text, breakPos);
        // Clamp to newline if the break extends past one
        if ((newlinePos > -1) && (newlinePos < breakPos)) {
          breakPos = newlinePos;
        }
        line = text.substring(start, breakPos).trim();
        if (font.stringWidth(line) > maxWidth) {
          // prevStart equals start only for the line's first word; it is cut a character at a
          // time, and kept whole if not even one character fits.
          if (prevStart == start) {
            // Single word too wide — split mid-word
            for (int i = line.length() - 1; i > 0; i--) {
              String sub = line.substring(0, i);
              if (font.stringWidth(sub) <= maxWidth) {
                breakPos = prevStart + i;
                line = sub;
                break;
              }
            }
          } else {
            // Line too wide — use previous (shorter) line
            breakPos = prevStart;
            line = prevLine;
          }
          break;
        }
        if (breakPos == newlinePos) {
          // Skip past the newline character
          breakPos++;
          break;
        }
      } while (breakPos < end);
      temp.addElement(line);
      start = breakPos;
    } while (breakPos < end);
    String[] lines = new String[temp.size()];
    temp.copyInto(lines);
    return lines;
  }

  /**
   * Find the next word break, respecting CJK characters (which can break anywhere).
   */
  private static final int findBreak(String text, int pos) {
    // CJK character — break immediately after it
    if (isWideChar(text.charAt(pos))) {
      return pos + 1;
    }
    // Skip leading spaces
    int spacePos = 0;
    while (text.indexOf(32, pos) == 0) {
      pos++;
    }
    // Find the next space
    spacePos = text.indexOf(32, pos);
    if (spacePos == -1) {
      // No more spaces — break at end
      spacePos = text.length();
    } else {
      // Include the space in the break
      spacePos++;
    }
    // Check for CJK characters within the word (they can break anywhere)
    for (int i = pos + 1; i < spacePos; i++) {
      // A wide character ends the word just before it, e.g. "ab中文" from 0 breaks at 2.
      if (isWideChar(text.charAt(i))) {
        return i;
      }
    }
    return spacePos;
  }

  /**
   * Code points 0x2E80 to 0xABFF, 0xF900 to 0xFAFF and 0xFF00 to 0xFFDF may break anywhere.
   */
  private static final boolean isWideChar(int c) {
    return ((c >= 11904) && (c < 44032)) || ((c >= 63744) && (c < 64256))
        || ((c >= 65280) && (c < 65504));
  }

  /**
   * Load a table of localized strings from the specified resource file.
   */
  public static int loadStringTable(String filename) throws IOException {
    // Expects a big-endian int count followed by that many writeUTF strings; the previous table is
    // replaced.
    InputStream is = "".getClass().getResourceAsStream(filename);
    DataInputStream dis = new DataInputStream(is);
    strings = new String[dis.readInt()];
    int count = strings.length;
    for (int i = 0; i < count; i++) {
      String str = dis.readUTF();
      strings[i] = str;
    }
    dis.close();
    return strings.length;
  }

  public static String getString(int id) {
    if (id == 10) {
      // String 10 is built in instead of read from the table
      return "火焰纹章分为三部发布，你现在所进行的是火焰纹章第一部暗魔血祭故事!请尽情享受";
    }
    return getFormattedString(id, false);
  }

  public static String getFormattedString(int id, boolean formatted) {
    if (id < strings.length) {
      String result = strings[id];
      if (formatted) {
        // Substitute the %K placeholders with texts from the game canvas
        result = replaceAll(result, "%K5",
            formatWithArg(40, GameMIDlet.gameCanvas.getKeyLabel(16)), true);
        // Every occurrence of each %K code gets the canvas label for one key bit; %K5 wraps its
        // label in string 40 first.
        result = replaceAll(result, "%K0", GameMIDlet.gameCanvas.getKeyLabel(32), true);
        result = replaceAll(result, "%K7", GameMIDlet.gameCanvas.getKeyLabel(256), true);
        result = replaceAll(result, "%K9", GameMIDlet.gameCanvas.getKeyLabel(512), true);
        if (result.indexOf("%KM") != -1) {
          // %KM becomes string 37 filled with labels for bits 1, 2, 4 and 8, then strings 38 and
          // 39, each joined by '/' only after non-empty text.
          StringBuffer sb = new StringBuffer();
          sb.append(formatString(37, new String[] {
                GameMIDlet.gameCanvas.getKeyLabel(1), GameMIDlet.gameCanvas.getKeyLabel(2),
                GameMIDlet.gameCanvas.getKeyLabel(4), GameMIDlet.gameCanvas.getKeyLabel(8)
              }));
          if (sb.length() > 0) {
            sb.append('/');
          }
          sb.append(getString(38));
          if (sb.length() > 0) {
            sb.append('/');
          }
          sb.append(getString(39));
          result = replaceAll(result, "%KM", sb.toString(), true);
        }
      }
      return result;
    }
    return "?: " + id;
  }

  public static String formatString(int id, String[] values) {
    String result = new String(getString(id));
    // Each value replaces the first %U left, so "%U+%U" with {"A", "B"} gives "A+B".
    for (int i = 0; i < values.length; i++) {
      result = replaceAll(result, "%U", values[i], false);
    }
    return result;
  }

  public static String formatWithArg(int id, String arg) {
    return replaceAll(getString(id), "%U", arg, false);
  }

  /**
   * With all true, the search restarts from the beginning after each replacement.
   */
  private static String replaceAll(String result, String search, String replace, boolean all) {
    int pos;
    while ((pos = result.indexOf(search)) != -1) {
      result = result.substring(0, pos) + replace + result.substring(pos + search.length());
      if (!all) {
        break;
      }
    }
    return result;
  }

  /**
   * Sine per whole degree, scaled by 1024. maxValue is 3600000 / 2 / 31415 = 57, about degrees per
   * radian; step acts as a scaled cosine reduced by each sine value. Entry 1 is 1024 / 57 = 17,
   * near 17.9.
   */
  public static void initSinTable() {
    halfCount = angleCount >> 1;
    quarterOffset = halfCount >> 1;
    sinTable = new short[angleCount];
    int resolution = 10000;
    int precision = 1024;
    int maxRadian = 31415; // Pi * 10000
    int maxValue = angleCount * resolution / 2 / maxRadian;
    int step = maxValue * precision;
    int value = 0;
    for (int i = 0; i < 360; i++) {
      int quotient = value / maxValue;
      sinTable[i] = (short) quotient;
      step -= quotient;
      value += step / maxValue;
    }
    // Pins entries 180 and 270 to exact 0 and -1024 after the recurrence.
    sinTable[180] = 0;
    sinTable[270] = -1024;
  }

  public static short sin(int i) {
    // Negative angles give a negative remainder, which is an invalid index.
    int idx = i % 360;
    return sinTable[idx];
  }

  public static short cos(int i) {
    // A quarter turn, 90 after initSinTable, turns sine into cosine: cos(0) reads entry 90, the
    // sine peak.
    int idx = (i + quarterOffset) % 360;
    return sinTable[idx];
  }
}
