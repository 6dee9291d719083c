/*
 * Holds one window's lines in its own TextView together with an activity level for unread lines: 1
 * for information, 3 for an ordinary message and 2 for a message in a query or one naming the
 * user's nick. Every add method goes through addLine, which raises activity only as RANK orders
 * the levels and repaints only when this window is active.
 */
package unnamed;

import java.util.Vector;

// The status window (type 0), a channel (type 1) or a query (type 2) of the chat screen.
public final class ChatWindow {

  // how strongly each activity level asks for attention: 0 < 1 < 3 < 2
  private static final int[] RANK = {0, 1, 3, 2};

  public String name;
  public int type;
  public String modes = "";
  public String headerInfo = "";
  public boolean showHeader = true;
  public int activity = 0;
  public String topic = "";
  public String key = "";
  public Vector users = new Vector();
  public Vector bans = new Vector();
  public Vector exceptions = new Vector();
  public Vector invites = new Vector();
  public boolean banListLoaded = false;
  public boolean exceptListLoaded = false;
  public boolean inviteListLoaded = false;
  public boolean listRequested = false;
  public TextView textView;
  private ChatCanvas canvas;

  public ChatWindow(Settings settings, ChatCanvas canvas, String name, int type) {
    this.canvas = canvas;
    this.name = name;
    this.type = type;
    textView = new TextView(settings, canvas, this);
  }

  public void toggleHeader() {
    showHeader = !showHeader;
  }

  public void addMessage(String nick, String text, boolean own) {
    // For example, with nick "lirc", "hi LIRC" in a channel gives level 2, while "hello" gives 3.
    addLine("<" + nick + "> " + text, own, type == 2 || text.toUpperCase().indexOf(canvas.nick.toUpperCase()) != -1 ? 2 : 3);
  }

  public void addAction(String nick, String text, boolean own) {
    addLine("* " + nick + " " + text, own, type == 2 || text.toUpperCase().indexOf(canvas.nick.toUpperCase()) != -1 ? 2 : 3);
  }

  public void addInfo(String text) {
    addLine(text, false, 1);
  }

  private void addLine(String line, boolean own, int level) {
    textView.add(line, own);
    // Own lines never raise activity. With activity 2, a later ordinary message (level 3, rank 2)
    // does not lower it, since rank 3 stays higher.
    if (!own && RANK[level] > RANK[activity]) {
      activity = level;
    }
    if (canvas.activeWindow() == this) {
      canvas.repaint();
    }
  }
}
