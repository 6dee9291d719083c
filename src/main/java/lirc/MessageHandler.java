package lirc;

import java.util.Vector;

import unnamed.ChatCanvas;
import unnamed.ChatWindow;
import unnamed.StringUtils;

// Turns each line the IRC server sends into the changes and lines of the chat screen's windows.
public final class MessageHandler {

  private ChatCanvas canvas;

  public MessageHandler(ChatCanvas canvas) {
    this.canvas = canvas;
  }

  public void handle(String line) {
    String prefix = "";
    if (line.startsWith(":")) {
      int space = line.indexOf(' ');
      prefix = line.substring(1, space == -1 ? line.length() : space);
      line = space == -1 ? "" : line.substring(space + 1);
    }
    int bang = prefix.indexOf('!');
    String sender = bang == -1 ? prefix : prefix.substring(0, bang);
    int colon = line.indexOf(" :");
    Vector words = words(colon == -1 ? line : line.substring(0, colon));
    if (words.isEmpty()) {
      return;
    }
    String command = ((String) words.elementAt(0)).toUpperCase();
    words.removeElementAt(0);
    if (colon != -1) {
      words.addElement(line.substring(colon + 2));
    }
    String[] params = new String[words.size()];
    words.copyInto(params);
    synchronized (canvas) {
      handle(sender, command, params);
    }
  }

  private void handle(String sender, String command, String[] params) {
    int count = params.length;
    boolean own = sender.equalsIgnoreCase(canvas.nick);
    ChatWindow window = count > 0 ? channel(params[0]) : null;
    if (command.equals("PING")) {
      IrcConnection.writeLine("PONG " + (count > 0 ? ":" + params[0] : ""));
    } else if (command.equals("001") && count > 1) {
      canvas.nick = params[0];
      canvas.activeWindow().addInfo(params[1]);
    } else if (command.equals("JOIN") && count > 0) {
      if (own) {
        canvas.openChannel(params[0]);
        IrcConnection.writeLine("MODE " + params[0]);
      } else if (window != null) {
        setUser(window, sender, 0);
        window.addInfo(sender + " заходит на канал");
      }
    } else if (command.equals("353") && count > 3 && channel(params[2]) != null) {
      window = channel(params[2]);
      String[] names = StringUtils.split(params[3], " ");
      for (int name = 0; name < names.length; ++name) {
        int status = 0;
        int start = 0;
        while (start < names[name].length() && "+%@&~".indexOf(names[name].charAt(start)) != -1) {
          status |= 1 << "+%@&~".indexOf(names[name].charAt(start++));
        }
        if (start < names[name].length()) {
          setUser(window, names[name].substring(start), status);
        }
      }
    } else if ((command.equals("332") && count > 2 && channel(params[1]) != null) || (command.equals("TOPIC") && window != null && count > 1)) {
      window = command.equals("TOPIC") ? window : channel(params[1]);
      window.topic = params[count - 1];
      window.addInfo((command.equals("TOPIC") ? sender + " меняет топик: " : "Топик: ") + window.topic);
    } else if (command.equals("324") && count > 2 && channel(params[1]) != null) {
      window = channel(params[1]);
      window.modes = " ";
      changeModes(window, params, 2);
    } else if (command.equals("MODE") && window != null && count > 1) {
      changeModes(window, params, 1);
      window.addInfo(sender + " устанавливает режим " + join(params, 1));
    } else if ((command.equals("368") || command.equals("349") || command.equals("347")) && count > 1 && channel(params[1]) != null) {
      window = channel(params[1]);
      window.banListLoaded |= command.equals("368");
      window.exceptListLoaded |= command.equals("349");
      window.inviteListLoaded |= command.equals("347");
      if (window.listRequested) {
        window.listRequested = false;
        if (command.equals("368")) {
          canvas.showBanList();
        } else if (command.equals("349")) {
          canvas.showExceptionList();
        } else {
          canvas.showInviteList();
        }
      }
    } else if ((command.equals("367") || command.equals("348") || command.equals("346")) && count > 2 && channel(params[1]) != null) {
      changeList(channel(params[1]), command.equals("367") ? 'b' : (command.equals("348") ? 'e' : 'I'), true, params[2]);
    } else if ((command.equals("PART") && window != null) || (command.equals("KICK") && window != null && count > 1)) {
      String gone = command.equals("KICK") ? params[1] : sender;
      if (gone.equalsIgnoreCase(canvas.nick)) {
        canvas.removeWindow(window);
      } else {
        setUser(window, gone, -1);
        window.addInfo(command.equals("KICK") ? gone + " выкинут с канала (" + sender + ": " + (count > 2 ? params[2] : "") + ")" : gone + " покидает канал");
      }
    } else if (command.equals("QUIT")) {
      for (int channel = 0; channel < canvas.channels.size(); ++channel) {
        window = (ChatWindow) canvas.channels.elementAt(channel);
        if (find(window, sender) != -1) {
          setUser(window, sender, -1);
          window.addInfo(sender + " выходит из сети (" + (count > 0 ? params[0] : "") + ")");
        }
      }
    } else if (command.equals("NICK") && count > 0) {
      changeNick(sender, params[0], own);
    } else if (command.equals("PRIVMSG") && count > 1) {
      String text = params[1];
      boolean ctcp = text.length() > 1 && text.charAt(0) == '\u0001';
      text = StringUtils.strip(text, new String[]{"\u0001"});
      if (ctcp && !text.startsWith("ACTION ")) {
        canvas.activeWindow().addInfo("CTCP " + text + " от " + sender);
        return;
      }
      if (!StringUtils.isChannel(params[0])) {
        window = canvas.openQuery(sender, false);
      }
      if (window == null) {
        return;
      }
      if (ctcp) {
        window.addAction(sender, text.substring(7), false);
      } else {
        window.addMessage(sender, text, false);
      }
    } else if (command.equals("NOTICE") && count > 1) {
      String text = params[1];
      if (text.startsWith("\u0001PING ")) {
        long sent = Long.parseLong(StringUtils.strip(text.substring(6), new String[]{"\u0001"}).trim());
        canvas.activeWindow().addInfo("PING от " + sender + ": " + (System.currentTimeMillis() - sent) + " мс");
      } else if (text.startsWith("\u0001")) {
        canvas.activeWindow().addInfo("CTCP-ответ от " + sender + ": " + StringUtils.strip(text, new String[]{"\u0001"}));
      } else {
        canvas.activeWindow().addInfo("-" + (sender.length() > 0 ? sender : params[0]) + "- " + text);
      }
    } else if (command.equals("433")) {
      canvas.showNickInput();
      canvas.setInputTitle("Ник занят");
    } else {
      boolean numeric = command.length() == 3 && Character.isDigit(command.charAt(0));
      canvas.activeWindow().addInfo(numeric ? join(params, 1) : (sender + " " + command + " " + join(params, 0)).trim());
    }
  }

  // the words of a text, the empty pieces between repeated spaces left out
  private static Vector words(String text) {
    Vector words = new Vector();
    String[] pieces = StringUtils.split(text, " ");
    for (int piece = 0; piece < pieces.length; ++piece) {
      if (pieces[piece].length() > 0) {
        words.addElement(pieces[piece]);
      }
    }
    return words;
  }

  private ChatWindow channel(String name) {
    int index = canvas.channelKeys.indexOf(name.toUpperCase());
    return index == -1 ? null : (ChatWindow) canvas.channels.elementAt(index);
  }

  private static String join(String[] params, int from) {
    StringBuffer text = new StringBuffer();
    for (int param = from; param < params.length; ++param) {
      text.append(param > from ? " " : "").append(params[param]);
    }
    return text.toString();
  }

  // the index of the user's entry in the channel's users, or -1
  private static int find(ChatWindow window, String nick) {
    for (int user = 0; user < window.users.size(); ++user) {
      if (((String) window.users.elementAt(user)).substring(1).equalsIgnoreCase(nick)) {
        return user;
      }
    }
    return -1;
  }

  // Puts a user into the channel with the given status bits, or takes the user out (status -1).
  private static void setUser(ChatWindow window, String nick, int status) {
    int user = find(window, nick);
    if (status != -1 && user == -1) {
      window.users.addElement((char) status + nick);
    } else if (status != -1) {
      window.users.setElementAt((char) status + nick, user);
    } else if (user != -1) {
      window.users.removeElementAt(user);
    }
    window.headerInfo = " [" + window.users.size() + "]";
  }

  private void changeNick(String old, String nick, boolean own) {
    if (own) {
      canvas.nick = nick;
    }
    Vector changed = new Vector();
    for (int channel = 0; channel < canvas.channels.size(); ++channel) {
      ChatWindow window = (ChatWindow) canvas.channels.elementAt(channel);
      int user = find(window, old);
      if (user != -1) {
        window.users.setElementAt(((String) window.users.elementAt(user)).charAt(0) + nick, user);
        changed.addElement(window);
      }
    }
    int query = canvas.queryKeys.indexOf(old.toUpperCase());
    if (query != -1) {
      ChatWindow window = (ChatWindow) canvas.queries.elementAt(query);
      window.name = nick;
      canvas.queryKeys.setElementAt(nick.toUpperCase(), query);
      changed.addElement(window);
    }
    canvas.onNickChanged(old, nick);
    if (changed.isEmpty()) {
      changed.addElement(canvas.activeWindow());
    }
    for (int window = 0; window < changed.size(); ++window) {
      ((ChatWindow) changed.elementAt(window)).addInfo(old + " теперь известен как " + nick);
    }
  }

  // Applies a mode change such as "+o-v nick other" (from params[first] on) to the channel's users, lists and modes.
  private static void changeModes(ChatWindow window, String[] params, int first) {
    boolean add = true;
    int argument = first + 1;
    String flags = params[first];
    for (int index = 0; index < flags.length(); ++index) {
      char mode = flags.charAt(index);
      int bit = "vhoaq".indexOf(mode);
      boolean takes = bit != -1 || "beIk".indexOf(mode) != -1 || (mode == 'l' && add);
      String value = takes && argument < params.length ? params[argument++] : null;
      if (mode == '+' || mode == '-') {
        add = mode == '+';
      } else if (bit != -1 && value != null) {
        int user = find(window, value);
        if (user != -1) {
          int status = ((String) window.users.elementAt(user)).charAt(0);
          setUser(window, value, add ? status | 1 << bit : status & ~(1 << bit));
        }
      } else if ("beI".indexOf(mode) != -1 && value != null) {
        changeList(window, mode, add, value);
      } else {
        changeMode(window, mode, add, value);
        if (mode == 'k') {
          window.key = add && value != null ? value : "";
        }
      }
    }
  }

  private static void changeList(ChatWindow window, char mode, boolean add, String mask) {
    Vector list = mode == 'b' ? window.bans : (mode == 'e' ? window.exceptions : window.invites);
    if (!add) {
      list.removeElement(mask);
    } else if (mode == 'b') {
      ChatCanvas.insertIntoBans(window, mask);
    } else if (mode == 'e') {
      ChatCanvas.insertIntoExceptions(window, mask);
    } else {
      ChatCanvas.insertIntoInvites(window, mask);
    }
  }

  // window.modes holds the mode letters, a space, then the arguments of those that have one (k and l), in order.
  private static void changeMode(ChatWindow window, char mode, boolean add, String value) {
    int space = window.modes.indexOf(' ');
    String letters = space == -1 ? window.modes : window.modes.substring(0, space);
    Vector values = words(space == -1 ? "" : window.modes.substring(space + 1));
    int at = letters.indexOf(mode);
    if (at != -1) {
      int valueIndex = 0;
      for (int letter = 0; letter < at; ++letter) {
        valueIndex += "kl".indexOf(letters.charAt(letter)) != -1 ? 1 : 0;
      }
      if ("kl".indexOf(mode) != -1 && valueIndex < values.size()) {
        values.removeElementAt(valueIndex);
      }
      letters = letters.substring(0, at) + letters.substring(at + 1);
    }
    if (add) {
      letters += mode;
      if (value != null && "kl".indexOf(mode) != -1) {
        values.addElement(value);
      }
    }
    StringBuffer modes = new StringBuffer(letters).append(' ');
    for (int index = 0; index < values.size(); ++index) {
      modes.append(index > 0 ? " " : "").append(values.elementAt(index));
    }
    window.modes = modes.toString();
  }
}
