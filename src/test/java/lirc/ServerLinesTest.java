package lirc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import unnamed.ChatWindow;

public class ServerLinesTest extends PhoneTest {

  @Test
  public void joiningShowsTheChannelWithTopicUsersAndModes() throws Exception {
    menu("Команды", "Посетить канал");
    type("test");
    assertEquals("JOIN #test", fromPhone.readLine());
    ChatWindow channel = join("#test");
    send(":irc.localhost 332 tester #test :Тема");
    send(":irc.localhost 353 tester = #test :@tester +bob ~alice carl");
    send(":irc.localhost 324 tester #test +ntk secret");
    waitFor(() -> channel.modes.equals("ntk secret"));
    assertEquals("Тема", channel.topic);
    assertEquals("secret", channel.key);
    assertEquals(" [4]", channel.headerInfo);
    assertEquals("[\u0004tester, \u0001bob, \u0010alice, \u0000carl]", channel.users.toString());
  }

  @Test
  public void messagesAndActionsFromOthersMarkTheirWindows() throws Exception {
    ChatWindow channel = join("#test");
    key('4');
    send(":bob!b@localhost PRIVMSG #test :hello all");
    waitFor(() -> text(channel).equals("<bob> hello all"));
    assertEquals(3, channel.activity);
    send(":bob!b@localhost JOIN #test");
    waitFor(() -> text(channel).equals("bob заходит на канал"));
    assertEquals(3, channel.activity);
    send(":bob!b@localhost PRIVMSG #test :\u0001ACTION waves at Tester\u0001");
    waitFor(() -> text(channel).equals("* bob waves at Tester"));
    assertEquals(2, channel.activity);
    send(":carl!c@localhost PRIVMSG tester :psst");
    waitFor(() -> canvas.queries.size() == 1);
    ChatWindow query = (ChatWindow) canvas.queries.elementAt(0);
    waitFor(() -> text(query).equals("<carl> psst"));
    assertEquals(2, query.activity);
    assertSame(canvas.statusWindow, canvas.activeWindow());
  }

  @Test
  public void userListPagesAndActsOnAUser() throws Exception {
    ChatWindow channel = join("#test");
    StringBuilder names = new StringBuilder("@tester");
    for (int user = 0; user < 24; ++user) {
      names.append(" user").append(user);
    }
    send(":irc.localhost 353 tester = #test :" + names);
    waitFor(() -> channel.users.size() == 25);
    menu("Пользователи", "<Дальше>", "<НаЗад>", "<Дальше>");
    assertEquals(6, ((List) current()).size());
    select(" user23");
    select("Обращение");
    assertEquals("user23: ", ((TextBox) current()).getString());
    press("Отмена");
    // the user's menu item, the item of its submenu, the text typed, then the lines sent
    String[][] actions = {
        {"Whois", null, null, "WHOIS user0 user0"},
        {"Нотис", null, "hi", "NOTICE user0 :hi"},
        {"Приглашение", null, "#other", "INVITE user0 #other"},
        {"CTCP", "VERSION", null, "PRIVMSG user0 :\u0001VERSION\u0001"},
        {"Управление", "+o", null, "MODE #test +o user0"},
        {"Управление", "Кик", null, "KICK #test user0"},
        {"Управление", "Кик (причина)", "flood", "KICK #test user0 :flood"},
        {"Управление", "Кикбан", null, "MODE #test +b user0", "KICK #test user0"},
        {"Управление", "Кикбан (причина)", "flood", "MODE #test +b user0", "KICK #test user0 :flood"},
        {"Управление", "Бан", null, "MODE #test +b user0"},
    };
    for (String[] action : actions) {
      menu("Пользователи", " user0", action[0]);
      if (action[1] != null) {
        select(action[1]);
      }
      if (action[2] != null) {
        type(action[2]);
      }
      for (int line = 3; line < action.length; ++line) {
        assertEquals(action[line], fromPhone.readLine());
      }
    }
    key('a');
    press("Вставить ник");
    select(" user3");
    assertEquals("user3", ((TextBox) current()).getString());
    press("Отмена");
    key('a');
    press("Вставить ник");
    press("Закрыть");
    menu("Пользователи", " user5", "Приват");
    assertEquals("user5", canvas.activeWindow().name);
  }

  @Test
  public void closingLeavesAChannelAndClosesAQuery() throws Exception {
    ChatWindow channel = join("#test");
    send(":irc.localhost 353 tester = #test :@tester bob");
    waitFor(() -> channel.users.size() == 2);
    menu("Закрыть");
    assertEquals("PART #test", fromPhone.readLine());
    send(":tester!t@localhost PART #test");
    waitFor(() -> canvas.channels.isEmpty());
    menu("Команды", "Приват");
    type("carl");
    assertEquals("carl", canvas.activeWindow().name);
    menu("Закрыть");
    assertTrue(canvas.queries.isEmpty());
    assertSame(canvas.statusWindow, canvas.activeWindow());
  }

  @Test
  public void channelMenuChangesTopicModesAndLists() throws Exception {
    ChatWindow channel = join("#test");
    send(":irc.localhost 324 tester #test +nt");
    waitFor(() -> channel.modes.equals("nt "));
    menu("Упр. каналом", "Сменить топик");
    type("new $btopic");
    assertEquals("TOPIC #test :new \u0002topic", fromPhone.readLine());
    menu("Упр. каналом", "Режимы канала");
    List modes = (List) current();
    assertTrue(modes.isSelected(0) && modes.isSelected(1) && !modes.isSelected(2));
    modes.setSelectedIndex(1, false);
    modes.setSelectedIndex(2, true);
    modes.setSelectedIndex(6, true);
    press("OK");
    type("10");
    assertEquals("MODE #test -t+ml 10", fromPhone.readLine());
    String[][] lists = {{"Список банов", "b", "367", "368"}, {"Список исключений", "e", "348", "349"}, {"Список приглашений", "I", "346", "347"}};
    for (String[] list : lists) {
      menu("Упр. каналом", list[0]);
      assertEquals("MODE #test " + list[1], fromPhone.readLine());
      send(":irc.localhost " + list[2] + " tester #test z!*@* op 1");
      send(":irc.localhost " + list[2] + " tester #test a!*@* op 1");
      send(":irc.localhost " + list[3] + " tester #test :End");
      waitFor(() -> list[0].equals(current().getTitle()));
      press("Добавить");
      type("new!*@*");
      assertEquals("MODE #test +" + list[1] + " new!*@*", fromPhone.readLine());
      menu("Упр. каналом", list[0]);
      List masks = (List) current();
      assertEquals("a!*@*", masks.getString(0));
      masks.setSelectedIndex(1, true);
      press("Удалить");
      assertEquals("MODE #test -" + list[1] + " z!*@*", fromPhone.readLine());
    }
  }

  @Test
  public void commandsMenuChangesNickQueriesAndGoesAway() throws Exception {
    join("#test");
    menu("Команды", "Сменить ник");
    assertEquals("tester", ((TextBox) current()).getString());
    type("newbie");
    assertEquals("NICK newbie", fromPhone.readLine());
    send(":irc.localhost 433 tester newbie :Nickname is already in use");
    waitFor(() -> "Ник занят".equals(current().getTitle()));
    type("newbie2");
    assertEquals("NICK newbie2", fromPhone.readLine());
    send(":tester!t@localhost NICK :newbie2");
    waitFor(() -> canvas.nick.equals("newbie2"));
    menu("Команды", "Информация");
    type("carl");
    assertEquals("WHOIS carl carl", fromPhone.readLine());
    menu("Команды", "Войти в Away");
    type("обед");
    assertEquals("AWAY :обед", fromPhone.readLine());
    assertEquals("NICK newbie2|away", fromPhone.readLine());
    assertEquals("PRIVMSG #test :\u0001ACTION отсутсвует по причине: обед\u0001", fromPhone.readLine());
    send(":newbie2!t@localhost NICK :newbie2|away");
    waitFor(() -> canvas.nick.equals("newbie2|away"));
    menu("Команды", "Выйти из Away");
    assertEquals("AWAY", fromPhone.readLine());
    assertEquals("NICK newbie2", fromPhone.readLine());
    assertEquals("PRIVMSG #test :\u0001ACTION вернулся\u0001", fromPhone.readLine());
    menu("Команды", "Приват");
    type("carl");
    assertEquals("carl", canvas.activeWindow().name);
  }

  @Test
  public void queryMenuSendsWhoisAndCtcpAndShowsThePingTime() throws Exception {
    send(":carl!c@localhost PRIVMSG tester :hi");
    waitFor(() -> canvas.queries.size() == 1);
    key('6');
    menu("Whois");
    assertEquals("WHOIS carl carl", fromPhone.readLine());
    menu("CTCP", "TIME");
    assertEquals("PRIVMSG carl :\u0001TIME\u0001", fromPhone.readLine());
    menu("CTCP", "PING");
    String ping = fromPhone.readLine();
    assertTrue(ping, ping.startsWith("PRIVMSG carl :\u0001PING "));
    send(":carl!c@localhost NOTICE tester :" + ping.substring(14));
    waitFor(() -> text(canvas.activeWindow()).matches("PING от carl: \\d+ мс"));
  }

  @Test
  public void pingIsAnsweredAfterALineTheScreenCannotTake() throws Exception {
    send(":carl!c@localhost NOTICE tester :\u0001PING soon\u0001");
    send("PING :irc.localhost");
    assertEquals("PONG :irc.localhost", fromPhone.readLine());
  }

  @Test
  public void modeChangesReachUsersListsAndModes() throws Exception {
    ChatWindow channel = join("#test");
    send(":irc.localhost 353 tester = #test :tester bob carl");
    send(":irc.localhost 324 tester #test +nt");
    send(":op!o@localhost MODE #test +movl bob carl 5");
    waitFor(() -> channel.modes.equals("ntml 5"));
    assertEquals("[\u0000tester, \u0004bob, \u0001carl]", channel.users.toString());
    send(":op!o@localhost MODE #test -o+kb bob pass x!*@*");
    waitFor(() -> channel.modes.equals("ntmlk 5 pass"));
    assertEquals("pass", channel.key);
    assertEquals("[x!*@*]", channel.bans.toString());
    assertEquals("\u0000bob", channel.users.elementAt(1));
    send(":op!o@localhost MODE #test -lk-b pass x!*@*");
    waitFor(() -> channel.modes.equals("ntm "));
    assertEquals("", channel.key);
    assertTrue(channel.bans.isEmpty());
  }

  @Test
  public void othersLeavingAndRenamingUpdateChannelsAndQueries() throws Exception {
    ChatWindow channel = join("#test");
    send(":irc.localhost 353 tester = #test :tester @bob carl dave");
    send(":bob!b@localhost PRIVMSG tester :hi");
    waitFor(() -> canvas.queries.size() == 1);
    menu("Пользователи", "@bob", "Нотис");
    type("hi");
    assertEquals("NOTICE bob :hi", fromPhone.readLine());
    send(":bob!b@localhost NICK :robert");
    waitFor(() -> text(channel).equals("bob теперь известен как robert"));
    send(":carl!c@localhost QUIT :bye");
    send(":op!o@localhost KICK #test dave :flood");
    waitFor(() -> channel.users.size() == 2);
    assertEquals("[\u0000tester, \u0004robert]", channel.users.toString());
    assertEquals(" [2]", channel.headerInfo);
    assertEquals("robert", ((ChatWindow) canvas.queries.elementAt(0)).name);
    assertEquals("[ROBERT]", canvas.queryKeys.toString());
    ChatWindow other = join("#other");
    send(":op!o@localhost KICK #test tester :out");
    waitFor(() -> canvas.channels.size() == 1);
    assertSame(other, canvas.activeWindow());
    assertFalse(canvas.channelKeys.contains("#TEST"));
  }

  @Test
  public void serverClosingBringsTheFormBack() throws Exception {
    client.close();
    waitFor(() -> current() == IrcConnection.connectForm);
  }
}
