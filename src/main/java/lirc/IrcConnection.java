/*
 * Shows a form of connection settings loaded from Settings, saves them when the user connects,
 * builds a fresh ChatCanvas and starts a thread in run that opens a socket, registers with NICK
 * and USER, and hands each received line to a MessageHandler. The static connection and out are
 * shared by that reader thread and by writeLine and disconnect; all three touch them while holding
 * the class lock. A timer scrolls and repaints the active window once a second while
 * ChatCanvas.scrollDirection is 1 or -1. When reading stops, the session is reset and any error is
 * shown, unless the user ended the connection or a newer connect replaced the canvas.
 */
package lirc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import multime.FakeDisplay;
import unnamed.ChatCanvas;
import unnamed.Settings;
import unnamed.StringUtils;

// The program: the form to connect, and the connection to the IRC server.
public final class IrcConnection extends MIDlet implements CommandListener, Runnable {

  /**
   * The order matches the choices of fontSize, so a selected index maps straight to a font size
   * and back.
   */
  private static final int[] FONT_SIZES = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};

  public static Image logo;
  public static Form connectForm;
  private static StreamConnection connection;
  private static OutputStream out;
  /**
   * Counted by the reader thread for every byte read, including line ends.
   */
  private static int bytesIn;
  private static int bytesOut;
  // set when the user ends the connection, so that its end is not reported
  private static boolean closing;

  private Settings settings;
  private FakeDisplay display;
  private ChatCanvas canvas;
  private TextField server;
  private TextField port;
  private TextField nick;
  private TextField quitMessage;
  private TextField awaySuffix;
  private TextField addressTemplate;
  private ChoiceGroup fontSize;
  private ChoiceGroup options;
  private Command connectCommand;
  private Command exitCommand;

  protected void startApp() {
    // The form is static and built once; a later startApp, such as one after pauseApp, keeps the
    // screens as they are.
    if (connectForm != null) {
      return;
    }
    settings = new Settings();
    settings.load();
    display = FakeDisplay.getDisplay(this);
    try {
      logo = Image.createImage("/logo.png");
    } catch (IOException e) {
      // A 1x1 image stands in when the resource cannot be read, so logo is never null after start.
      logo = Image.createImage(1, 1);
    }
    connectForm = new Form("lirc v1.0");
    server = new TextField("Сервер", settings.server, 64, TextField.ANY);
    port = new TextField("Порт", String.valueOf(settings.port), 5, TextField.NUMERIC);
    nick = new TextField("Ник", settings.nick, 32, TextField.ANY);
    quitMessage = new TextField("Сообщение при выходе", settings.quitMessage, 128, TextField.ANY);
    awaySuffix = new TextField("Суффикс отсутствия", settings.awaySuffix, 16, TextField.ANY);
    addressTemplate = new TextField("Шаблон обращения ($nick)", settings.addressTemplate, 64, TextField.ANY);
    fontSize = new ChoiceGroup("Размер шрифта", ChoiceGroup.EXCLUSIVE, new String[]{"Мелкий", "Средний", "Крупный"}, null);
    options = new ChoiceGroup("Настройки", ChoiceGroup.MULTIPLE, new String[]{"Полный экран", "Часы", "Форматирование"}, null);
    for (int size = 0; size < FONT_SIZES.length; ++size) {
      fontSize.setSelectedIndex(size, FONT_SIZES[size] == settings.fontSize);
    }
    options.setSelectedFlags(new boolean[]{settings.fullScreen, settings.showClock, settings.formattingEnabled});
    connectForm.append(server);
    connectForm.append(port);
    connectForm.append(nick);
    connectForm.append(quitMessage);
    connectForm.append(awaySuffix);
    connectForm.append(addressTemplate);
    connectForm.append(fontSize);
    connectForm.append(options);
    connectCommand = new Command("Подключиться", Command.OK, 1);
    exitCommand = new Command("Выход", Command.EXIT, 2);
    connectForm.addCommand(connectCommand);
    connectForm.addCommand(exitCommand);
    connectForm.setCommandListener(this);
    display.setCurrent(connectForm);
    // Runs first after one second, then every second, for the whole life of the program.
    new Timer().schedule(new TimerTask() {
      public void run() {
        // The field is read once, so a connect that replaces the canvas meanwhile cannot change it
        // between the check and the use.
        ChatCanvas shown = canvas;
        if (shown == null) {
          return;
        }
        if (ChatCanvas.scrollDirection == 1) {
          shown.activeWindow().textView.scrollUp();
        } else if (ChatCanvas.scrollDirection == -1) {
          shown.activeWindow().textView.scrollDown();
        }
        shown.repaint();
      }
    }, 1000, 1000);
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
    // Turns the user's $-codes into IRC control characters before sending; the non-null QUIT line
    // marks the end as the user's, so the reader thread reports nothing.
    disconnect("QUIT :" + StringUtils.encodeFormatting(settings.quitMessage));
  }

  public void commandAction(Command command, Displayable screen) {
    if (command == exitCommand) {
      destroyApp(true);
      notifyDestroyed();
      return;
    }
    settings.server = server.getString().trim();
    // An empty field gives the standard port 6667; the field is numeric.
    settings.port = port.getString().length() > 0 ? Integer.parseInt(port.getString()) : 6667;
    settings.nick = nick.getString().trim();
    settings.quitMessage = quitMessage.getString();
    settings.awaySuffix = awaySuffix.getString();
    settings.addressTemplate = addressTemplate.getString();
    settings.fontSize = FONT_SIZES[fontSize.getSelectedIndex()];
    settings.fullScreen = options.isSelected(0);
    settings.showClock = options.isSelected(1);
    settings.formattingEnabled = options.isSelected(2);
    settings.save();
    // Each connect gets its own canvas, and run compares its captured canvas with this field to
    // tell whether it is still the current session.
    canvas = new ChatCanvas(settings, display);
    canvas.showScreen(canvas);
    // Cleared before the thread starts, so the end of this new session is reported.
    closing = false;
    new Thread(this).start();
  }

  // Connects, then reads the server's lines until the connection ends.
  public void run() {
    ChatCanvas session = canvas;
    MessageHandler handler = new MessageHandler(session);
    IOException error = null;
    try {
      StreamConnection opened = (StreamConnection) Connector.open("socket://" + settings.server + ":" + settings.port);
      InputStream in = opened.openInputStream();
      // Published under the lock that writeLine and disconnect take, so neither sees the
      // connection without its output stream.
      synchronized (IrcConnection.class) {
        connection = opened;
        out = opened.openOutputStream();
      }
      writeLine("NICK " + settings.nick);
      // Registers with the nick also used as user name and real name.
      writeLine("USER " + settings.nick + " 0 * :" + settings.nick);
      ByteArrayOutputStream line = new ByteArrayOutputStream();
      int b;
      // Bytes are gathered until a newline and only then decoded as UTF-8, so a character spread
      // over several bytes stays whole. For example "PING :x\r\n" reaches the handler as "PING
      // :x".
      while ((b = in.read()) != -1) {
        ++bytesIn;
        if (b == '\n') {
          try {
            handler.handle(new String(line.toByteArray(), "UTF-8"));
          } catch (RuntimeException e) {
            // a line the screen cannot take is passed over; the connection goes on
          }
          line.reset();
        } else if (b != '\r') {
          line.write(b);
        }
      }
    } catch (IOException e) {
      error = e;
    }
    // Stops quietly when the user closed the connection or a newer connect has already replaced
    // this session's canvas.
    if (closing || session != canvas) {
      return;
    }
    // Closes without a QUIT line, which also leaves closing false.
    disconnect(null);
    session.resetSession();
    if (error != null) {
      Alert alert = new Alert("Ошибка", "Нет связи с " + settings.server + ":" + settings.port + "\n" + error.getMessage(), null, AlertType.ERROR);
      alert.setTimeout(Alert.FOREVER);
      display.setCurrent(alert);
    }
  }

  /**
   * Does nothing while there is no connection. Appends CRLF and counts encoded bytes: "PONG :x"
   * adds 9 to bytesOut.
   */
  public static synchronized void writeLine(String line) {
    if (out == null) {
      return;
    }
    try {
      byte[] bytes = (line + "\r\n").getBytes("UTF-8");
      out.write(bytes);
      out.flush();
      bytesOut += bytes.length;
    } catch (IOException e) {
      // the reader finds the connection closed and ends the session
    }
  }

  // Sends the QUIT line (when there is one) and closes the connection.
  public static synchronized void disconnect(String quitLine) {
    // True only when a QUIT line is given, the mark run checks to stay silent.
    closing = quitLine != null;
    if (quitLine != null) {
      writeLine(quitLine);
    }
    try {
      if (connection != null) {
        // The output stream is closed before the connection it came from.
        out.close();
        connection.close();
      }
    } catch (IOException e) {
      // already closed
    }
    // Cleared even when closing failed, so later writeLine calls do nothing.
    connection = null;
    out = null;
  }

  public static int getBytesIn() {
    return bytesIn;
  }

  public static int getBytesOut() {
    return bytesOut;
  }
}
