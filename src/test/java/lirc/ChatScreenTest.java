package lirc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import unnamed.ChatCanvas;
import unnamed.ChatWindow;
import unnamed.Settings;

public class ChatScreenTest extends PhoneTest {

  @Test
  public void connectingShowsTheStatusWindow() {
    assertSame(canvas, current());
    assertEquals("Статус", canvas.activeWindow().name);
  }

  @Test
  public void refusedConnectionIsReportedOverTheForm() throws Exception {
    client.close();
    waitFor(() -> current() == IrcConnection.connectForm);
    ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    closed.close();
    field(1).setString(String.valueOf(closed.getLocalPort()));
    press("Подключиться");
    waitFor(() -> current() instanceof Alert);
    assertTrue(((Alert) current()).getString().startsWith("Нет связи с localhost:" + closed.getLocalPort()));
    display.commandAction(Alert.DISMISS_COMMAND, current());
    waitFor(() -> current() == IrcConnection.connectForm);
    field(1).setString(String.valueOf(server.getLocalPort()));
  }

  @Test
  public void messageBoxSendsToTheActiveWindow() throws Exception {
    ChatWindow channel = join("#chan");
    key('a');
    assertShown(TextBox.class);
    type("привет");
    assertEquals("PRIVMSG #chan :привет", fromPhone.readLine());
    assertEquals("<tester> привет", text(channel));
  }

  @Test
  public void slashCommandsSendTheirLines() throws Exception {
    ChatWindow channel = join("#chan");
    String[][] commands = {
        {"/msg bob hi there", "PRIVMSG bob :hi there"},
        {"/notice bob hey", "NOTICE bob :hey"},
        {"/me waves", "PRIVMSG #chan :\u0001ACTION waves\u0001"},
        {"/ame dances", "PRIVMSG #chan :\u0001ACTION dances\u0001"},
        {"/ctcp bob VERSION", "PRIVMSG bob :\u0001VERSION\u0001"},
        {"/ctcp bob PING", "PRIVMSG bob :\u0001PING "},
        {"/raw WHO #chan", "WHO #chan"},
        {"/j #other", "JOIN #other"},
        {"/w bob", "WHOIS bob bob"},
        {"/topic new topic", "TOPIC #chan :new topic"},
        {"/topic #other their topic", "TOPIC #other :their topic"},
        {"//text", "PRIVMSG #chan :/text"},
        {"/mode #chan +m", "mode #chan +m"},
        {"/query carl hello", "PRIVMSG carl :hello"},
        {"/q dave yo", "PRIVMSG dave :yo"},
    };
    for (String[] command : commands) {
      say(command[0]);
      String line = fromPhone.readLine();
      assertTrue(command[0] + " sent " + line, line.equals(command[1]) || command[1].endsWith(" ") && line.startsWith(command[1]));
    }
    assertEquals("<tester> /text", text(channel));
    assertEquals("[BOB, CARL, DAVE]", canvas.queryKeys.toString());
    assertEquals("<tester> yo", text((ChatWindow) canvas.queries.elementAt(2)));
    say("/clear");
    assertEquals("", text(channel));
    say("/quit пока");
    assertEquals("QUIT :пока", fromPhone.readLine());
    menu("Закрыть");
    waitFor(() -> current() == IrcConnection.connectForm);
  }

  @Test
  public void menuShowsTrafficDisconnectsAndTheFormConnectsAgain() throws Exception {
    menu("Траффик");
    String traffic = ((Alert) current()).getString();
    assertTrue(traffic, traffic.contains("Исходящий: ") && traffic.contains(IrcConnection.getBytesOut() % 1024 + "б\nВсего"));
    assertTrue(IrcConnection.getBytesIn() > 0);
    display.commandAction(Alert.DISMISS_COMMAND, current());
    press("Закрыть");
    menu("Отключиться");
    assertEquals("QUIT :lirc v1.0", fromPhone.readLine());
    waitFor(() -> current() == IrcConnection.connectForm);
    connect();
    assertSame(canvas, current());
  }

  @Test
  public void favouritesAreAddedEditedSentInsertedAndDeleted() throws Exception {
    join("#chan");
    key('0');
    press("Добавить");
    type("hi $bthere");
    List favourites = (List) current();
    int added = favourites.size() - 1;
    assertEquals("hi $bthere", favourites.getString(added));
    favourites.setSelectedIndex(added, true);
    press("Редактировать");
    type("hey $bthere");
    assertEquals("hey $bthere", favourites.getString(added));
    Settings saved = new Settings();
    saved.load();
    assertTrue(saved.favorites.contains("hey $bthere"));
    select("hey $bthere");
    assertEquals("PRIVMSG #chan :hey \u0002there", fromPhone.readLine());
    key('a');
    press("Избранное");
    select("hey $bthere");
    assertEquals("hey $bthere", ((TextBox) current()).getString());
    press("Отмена");
    key('0');
    ((List) current()).setSelectedIndex(added, true);
    press("Удалить");
    assertEquals(added, ((List) current()).size());
    saved.load();
    assertFalse(saved.favorites.contains("hey $bthere"));
  }

  @Test
  public void holdingPoundLocksAndUnlocksTheKeys() throws Exception {
    canvas.keyPressed('#');
    Thread.sleep(600);
    canvas.keyReleased('#');
    assertTrue(canvas.screenLocked);
    assertFalse(painted(0x4F7942, 0, canvas.lineHeight));
    key('a');
    key('#');
    assertSame(canvas, current());
    canvas.keyPressed('#');
    Thread.sleep(600);
    canvas.keyReleased('#');
    assertFalse(canvas.screenLocked);
  }

  @Test
  public void screenPaintsHeaderTabsAndActivity() throws Exception {
    join("#chan");
    int tabs = canvas.getHeight() - canvas.lineHeight;
    assertTrue("header", painted(0x4F7942, 0, canvas.lineHeight));
    assertTrue("active tab", painted(0xFF9B33, tabs, canvas.getHeight()));
    assertFalse(painted(0xFF0000, tabs, canvas.getHeight()));
    send(":bob!b@localhost PRIVMSG tester :psst");
    waitFor(() -> canvas.queries.size() == 1);
    assertTrue("query tab in red", painted(0xFF0000, tabs, canvas.getHeight()));
    send(":bob!b@localhost PRIVMSG #chan :\u00031,8yellow\u0003 plain");
    waitFor(() -> text(canvas.activeWindow()).equals("<bob> yellow plain"));
    assertTrue("colour background", painted(0xFFFF00, canvas.lineHeight, tabs));
    key('5');
    assertFalse(painted(0x4F7942, 0, canvas.lineHeight));
  }

  @Test
  public void keysScrollSwitchWindowsAndClear() throws Exception {
    for (int line = 0; line < 30; ++line) {
      send(":irc.localhost 372 tester :line " + line);
    }
    ChatWindow status = canvas.statusWindow;
    waitFor(() -> text(status).equals("line 29"));
    key('2');
    assertEquals("line 28", text(status));
    key('8');
    assertEquals("line 29", text(status));
    key('1');
    assertEquals("Добро пожаловать", text(status));
    key('2');
    assertEquals("Добро пожаловать", text(status));
    key('7');
    key('3');
    assertNotEquals("line 28", text(status));
    key('9');
    assertEquals("line 29", text(status));
    canvas.keyPressed('2');
    waitFor(() -> text(status).equals("line 27"));
    canvas.keyReleased('2');
    assertEquals(0, ChatCanvas.scrollDirection);
    ChatWindow channel = join("#chan");
    key('4');
    assertSame(status, canvas.activeWindow());
    key('6');
    assertSame(channel, canvas.activeWindow());
    key('4');
    menu("Очистить");
    assertEquals("", text(status));
  }

  @Test
  public void textMenuCopiesQuotesAndFormats() throws Exception {
    join("#chan");
    send(":bob!b@localhost PRIVMSG #chan :\u0002bold\u0002 text");
    waitFor(() -> text(canvas.activeWindow()).equals("<bob> bold text"));
    menu("Текст", "Цитировать");
    type(((TextBox) current()).getString() + "ok");
    assertEquals("PRIVMSG #chan :\"\u0002\u000314,00<bob> bold text\u0003\u0002\" ok", fromPhone.readLine());
    key('2');
    menu("Текст", "Копировать");
    assertEquals("<bob> bold text", ChatCanvas.clipboard);
    menu("Текст", "Добавить с цветом");
    assertEquals("<bob> bold text <bob> $bbold$b text", ChatCanvas.clipboard);
    menu("Текст", "Копировать как цитату");
    assertEquals("\"$b$c14,00<bob> bold text$c$b\"", ChatCanvas.clipboard);
    menu("Текст", "Копировать с цветом");
    key('a');
    press("Вставить");
    for (String format : new String[]{"Цвет", "Жирный", "Подчёркнутый", "Инверсия", "Обычный"}) {
      press(format);
    }
    press("OK");
    assertEquals("PRIVMSG #chan :<bob> \u0002bold\u0002 text\u0003\u0002\u001F\u0016\u000F", fromPhone.readLine());
    menu("Текст", "В избранное");
    Settings saved = new Settings();
    saved.load();
    assertTrue(saved.favorites.contains("<bob> $bbold$b text"));
    menu("Текст", "Очистить буфер");
    assertEquals("", ChatCanvas.clipboard);
  }
}
