package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The lines of one chat window, wrapped to the screen and drawn with IRC's colours, bold, underline and reverse.
public final class TextView {

  private static final int[] COLOURS = {0xFFFFFF, 0x000000, 0x00007F, 0x009300, 0xFF0000, 0x7F0000, 0x9C009C, 0xFC7F00,
      0xFFFF00, 0x00FC00, 0x009393, 0x00FFFF, 0x0000FC, 0xFF00FF, 0x7F7F7F, 0xD2D2D2};
  private static final int OWN_COLOUR = 0x00007F;

  private Settings settings;
  private ChatCanvas canvas;
  private ChatWindow window;
  private Vector lines = new Vector();
  private Vector own = new Vector();
  // how many of the newest lines are below the view
  private int scroll = 0;

  // the run of text being laid out, and its formatting
  private Graphics graphics;
  private StringBuffer run = new StringBuffer();
  private int runX;
  private int runY;
  private int defaultColour;
  private int foreground;
  private int background;
  private boolean bold;
  private boolean underline;
  private boolean reverse;

  public TextView(Settings settings, ChatCanvas canvas, ChatWindow window) {
    this.settings = settings;
    this.canvas = canvas;
    this.window = window;
  }

  public void add(String line, boolean ownLine) {
    lines.addElement(line);
    own.addElement(ownLine ? Boolean.TRUE : Boolean.FALSE);
    if (scroll > 0) {
      ++scroll;
    }
  }

  public void clear() {
    lines.removeAllElements();
    own.removeAllElements();
    scroll = 0;
  }

  public void paint(Graphics g) {
    int top = window.showHeader ? canvas.lineHeight : 0;
    int bottom = canvas.getHeight() - canvas.lineHeight - 1;
    g.setClip(0, top, canvas.getWidth(), bottom - top);
    int y = bottom;
    for (int line = lines.size() - 1 - scroll; line >= 0 && y > top; --line) {
      String text = (String) lines.elementAt(line);
      defaultColour = own.elementAt(line) == Boolean.TRUE ? OWN_COLOUR : 0;
      y -= layout(null, text, 0) * canvas.lineHeight;
      layout(g, text, y);
    }
    g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
  }

  // Lays a line out from the given y, drawing it when g is not null; answers the number of screen rows it takes.
  private int layout(Graphics g, String text, int y) {
    graphics = g;
    run.setLength(0);
    runX = 0;
    runY = y;
    foreground = -1;
    background = -1;
    bold = false;
    underline = false;
    reverse = false;
    int x = 0;
    int rows = 1;
    for (int index = 0; index < text.length(); ++index) {
      char c = text.charAt(index);
      if (c < ' ') {
        flush();
        switch (c) {
          case '\u0002':
            bold = !bold;
            break;
          case '\u001F':
            underline = !underline;
            break;
          case '\u0016':
            reverse = !reverse;
            break;
          case '\u000F':
            bold = false;
            underline = false;
            reverse = false;
            foreground = -1;
            background = -1;
            break;
          case '\u0003':
            String code = text.substring(index + 1, colourEnd(text, index));
            int comma = code.indexOf(',');
            if (code.length() == 0) {
              foreground = -1;
              background = -1;
            } else {
              foreground = Integer.parseInt(comma == -1 ? code : code.substring(0, comma)) % 16;
            }
            if (comma != -1) {
              background = Integer.parseInt(code.substring(comma + 1)) % 16;
            }
            index += code.length();
            break;
          default:
            break;
        }
        continue;
      }
      int width = font().charWidth(c);
      if (x + width > canvas.getWidth() && x > 0) {
        flush();
        x = 0;
        runX = 0;
        runY += canvas.lineHeight;
        ++rows;
      }
      run.append(c);
      x += width;
    }
    flush();
    return rows;
  }

  // the end of the colour code "fg[,bg]" that follows the 0x03 at index
  private static int colourEnd(String text, int index) {
    int end = digits(text, index + 1);
    if (end > index + 1 && end + 1 < text.length() && text.charAt(end) == ',' && digits(text, end + 1) > end + 1) {
      end = digits(text, end + 1);
    }
    return end;
  }

  // the end of the number of at most two digits that starts at index
  private static int digits(String text, int index) {
    int end = index;
    while (end < text.length() && end < index + 2 && Character.isDigit(text.charAt(end))) {
      ++end;
    }
    return end;
  }

  private Font font() {
    return Font.getFont(Font.FACE_SYSTEM, (bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN) | (underline ? Font.STYLE_UNDERLINED : Font.STYLE_PLAIN), settings.fontSize);
  }

  private void flush() {
    if (graphics != null && run.length() > 0) {
      String text = run.toString();
      int textColour = foreground == -1 ? defaultColour : COLOURS[foreground];
      int fill = background == -1 ? -1 : COLOURS[background];
      if (reverse) {
        fill = textColour;
        textColour = background == -1 ? 0xFFFFFF : COLOURS[background];
      }
      graphics.setFont(font());
      if (fill != -1) {
        graphics.setColor(fill);
        graphics.fillRect(runX, runY, font().stringWidth(text), canvas.lineHeight);
      }
      graphics.setColor(textColour);
      graphics.drawString(text, runX, runY, Graphics.TOP | Graphics.LEFT);
      runX += font().stringWidth(text);
    }
    run.setLength(0);
  }

  public boolean scrollUp() {
    return scrollTo(scroll + 1);
  }

  public boolean scrollDown() {
    return scrollTo(scroll - 1);
  }

  public boolean pageUp() {
    return scrollTo(scroll + page());
  }

  public boolean pageDown() {
    return scrollTo(scroll - page());
  }

  public boolean scrollToTop() {
    return scrollTo(lines.size() - 1);
  }

  public boolean scrollToBottom() {
    return scrollTo(0);
  }

  // lines that fit on one screen
  private int page() {
    return Math.max(1, (canvas.getHeight() - 2 * canvas.lineHeight) / canvas.lineHeight);
  }

  private boolean scrollTo(int target) {
    target = Math.max(0, Math.min(target, lines.size() - 1));
    if (target == scroll) {
      return false;
    }
    scroll = target;
    return true;
  }

  public String getText(boolean withColour) {
    if (lines.isEmpty()) {
      return "";
    }
    String text = (String) lines.elementAt(lines.size() - 1 - scroll);
    if (withColour) {
      return StringUtils.decodeFormatting(text);
    }
    StringBuffer plain = new StringBuffer();
    for (int index = 0; index < text.length(); ++index) {
      char c = text.charAt(index);
      if (c == '\u0003') {
        index = colourEnd(text, index) - 1;
      } else if (c >= ' ') {
        plain.append(c);
      }
    }
    return plain.toString();
  }
}
