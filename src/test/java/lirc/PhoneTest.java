/*
 * Shared base for the phone tests: the emulator and the listening socket start once per JVM and
 * are reused by every test class, guarded by the null check on server. Before each test, connect
 * drops the last client socket, waits for the connect form, presses its connect command, accepts
 * the phone's socket, reads its NICK and USER lines, then sends a 001 welcome and waits until the
 * status window shows it. Tests then drive screens through current, press, select, type and key,
 * and speak IRC through send, expect and fromPhone.
 */
package lirc;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import unnamed.ChatCanvas;
import unnamed.ChatWindow;

// Runs the MIDlet in the emulator, plays the IRC server on 127.0.0.1, and presses the screens' real commands and keys.
public abstract class PhoneTest {

  /**
   * Bound to port 0 on loopback, so the system picks a free port, which is typed into field 1 of
   * the form.
   */
  static ServerSocket server;
  /**
   * The phone's current connection; closing it ends the session from the server side.
   */
  static Socket client;
  static BufferedReader fromPhone;
  static Writer toPhone;
  static DisplayAccess display;
  ChatCanvas canvas;

  @BeforeClass
  public static void startPhone() throws Exception {
    // Static fields outlive a test class, so a later class reuses the running emulator instead of
    // starting another.
    if (server != null) {
      return;
    }
    server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    // Record stores are kept in memory, so saved Settings last only as long as this JVM.
    Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "lirc.IrcConnection"});
    waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && IrcConnection.connectForm != null);
    display = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    waitFor(() -> current() == IrcConnection.connectForm);
    // The nick "tester" typed here is what connect's NICK and USER expectations and the 001 line
    // rely on.
    field(1).setString(String.valueOf(server.getLocalPort()));
    field(2).setString("tester");
  }

  static TextField field(int index) {
    return (TextField) IrcConnection.connectForm.get(index);
  }

  // Each test starts on a new connection: the last one is closed by the server, which brings the form back.
  @Before
  public void connect() throws Exception {
    if (client != null) {
      client.close();
    }
    waitFor(() -> current() == IrcConnection.connectForm);
    press("Подключиться");
    client = server.accept();
    // A 5-second read timeout makes a missing line fail the test instead of hanging it.
    client.setSoTimeout(5000);
    fromPhone = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
    toPhone = new OutputStreamWriter(client.getOutputStream(), "UTF-8");
    expect("NICK tester");
    // The trailing space lets the rest of the USER line vary.
    expect("USER tester ");
    canvas = (ChatCanvas) current();
    send(":irc.localhost 001 tester :Добро пожаловать");
    waitFor(() -> text(canvas.statusWindow).equals("Добро пожаловать"));
  }

  // the screen shown once the emulator has handled all that was asked of it before
  static Displayable current() {
    // callSerially runs the countdown only after events queued before it, so waiting on it flushes
    // pending UI work; if the 5 seconds pass, the screen is read anyway.
    CountDownLatch handled = new CountDownLatch(1);
    display.getDisplay().callSerially(handled::countDown);
    try {
      handled.await(5, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
    return display.getCurrent();
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Up to 100 checks 50 ms apart, about 5 seconds, before the test fails.
    for (int tries = 0; !condition.getAsBoolean(); ++tries) {
      if (tries == 100) {
        fail("the phone did not get there");
      }
      Thread.sleep(50);
    }
  }

  static void send(String line) throws Exception {
    // IRC lines end with CR LF; flushing delivers each line at once.
    toPhone.write(line + "\r\n");
    toPhone.flush();
  }

  // Reads what the phone sends until a line starts so; answers that line.
  static String expect(String start) throws Exception {
    // Lines not starting so are dropped; null means the server side saw the phone close the
    // socket.
    for (String line = fromPhone.readLine(); line != null; line = fromPhone.readLine()) {
      if (line.startsWith(start)) {
        return line;
      }
    }
    throw new AssertionError("the connection ended before " + start);
  }

  static void press(String label) {
    Displayable screen = current();
    // The first command whose label matches is fired against the screen read above.
    for (Object ui : display.getCurrentUI().getCommandsUI()) {
      Command command = ((CommandUI) ui).getCommand();
      if (command.getLabel().equals(label)) {
        display.commandAction(command, screen);
        return;
      }
    }
    fail("no command " + label + " on " + screen.getTitle());
  }

  static void select(String item) {
    List list = (List) current();
    for (int index = 0; index < list.size(); ++index) {
      if (list.getString(index).equals(item)) {
        // The item is selected first, since firing SELECT_COMMAND acts on the list's selection.
        list.setSelectedIndex(index, true);
        display.commandAction(List.SELECT_COMMAND, list);
        return;
      }
    }
    fail("no item " + item + " in " + list.getTitle());
  }

  static void type(String text) {
    ((TextBox) current()).setString(text);
    press("OK");
  }

  void key(int keyCode) {
    // Press and release come back to back, so nothing counts as held; tests needing a long press
    // sleep between the two.
    canvas.keyPressed(keyCode);
    canvas.keyReleased(keyCode);
  }

  // '#' pressed briefly opens the menu; then each item is chosen in turn
  void menu(String... items) {
    key('#');
    for (String item : items) {
      select(item);
    }
  }

  // a letter key opens the message box
  void say(String text) {
    key('a');
    type(text);
  }

  ChatWindow join(String channel) throws Exception {
    send(":tester!t@localhost JOIN :" + channel);
    // The phone answers its own JOIN with a MODE line for the channel; consuming it here keeps it
    // out of later reads.
    expect("MODE " + channel);
    waitFor(() -> canvas.activeWindow().name.equals(channel));
    return canvas.activeWindow();
  }

  static String text(ChatWindow window) {
    return window.textView.getText(false);
  }

  // whether the painted screen has a pixel of this colour in the given rows
  boolean painted(int colour, int fromY, int toY) {
    Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
    canvas.paint(image.getGraphics());
    // Only rows fromY up to toY - 1 are copied; for fromY 0 and toY lineHeight that is the header
    // strip.
    int[] pixels = new int[canvas.getWidth() * (toY - fromY)];
    image.getRGB(pixels, 0, canvas.getWidth(), 0, fromY, canvas.getWidth(), toY - fromY);
    for (int pixel : pixels) {
      // Alpha is masked off so only the RGB value is compared.
      if ((pixel & 0xFFFFFF) == colour) {
        return true;
      }
    }
    return false;
  }

  static void assertShown(Class<?> screen) {
    assertTrue(current().getClass().getName(), screen.isInstance(current()));
  }
}
