package unnamed;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

public final class ChatCanvas extends Canvas implements CommandListener, PublicKeys {

  private int mode = 0;
  private int returnMode = 0;
  private int pageIndex = 0;
  private int currentIndex;
  private Settings settings;
  public int lineHeight;
  private String modesToAdd;
  private String modesToRemove;
  private String modeArguments;
  private boolean needsKeyPrompt;
  private boolean needsLimitPrompt;

  static {
    MultiME.classLoaded("cc");
    clipboard = "";
    targetNick = "";
    scrollDirection = 0;
  }

  public static String clipboard;
  private static String targetNick;
  public static int scrollDirection;
  private long keyDownTime;
  public String nick;
  public String originalNick;
  public int windowCount;
  public boolean screenLocked;
  private boolean disconnected = false;

  public ChatCanvas(Settings settings, FakeDisplay display) {
    if (StringUtils.isFullScreenSupported() && settings.fullScreen) {
      setFullScreenMode(true);
    }
    this.settings = settings;
    nick = settings.nick;
    originalNick = nick;
    screenLocked = false;
    needsKeyPrompt = false;
    needsLimitPrompt = false;
    lineHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, settings.fontSize).getHeight();
    this.display = display;
    inputActive = false;
    channels = new Vector();
    channelKeys = new Vector();
    queries = new Vector();
    queryKeys = new Vector();
    settings.load();
    currentIndex = 0;
    statusWindow = new ChatWindow(settings, this, "Статус", 0);
    windowCount = 1;
    backCommand = new Command("Закрыть", Command.BACK, 90);
    addCommand = new Command("Добавить", Command.SCREEN, 20);
    editCommand = new Command("Редактировать", Command.SCREEN, 25);
    deleteCommand = new Command("Удалить", Command.SCREEN, 30);
    okCommand = new Command("OK", Command.OK, 0);
    actionCommand = new Command("Действие", Command.SCREEN, 1);
    pasteCommand = new Command("Вставить", Command.SCREEN, 2);
    pasteNickCommand = new Command("Вставить ник", Command.SCREEN, 3);
    favoritesCommand = new Command("Избранное", Command.SCREEN, 4);
    colorCommand = new Command("Цвет", Command.SCREEN, 5);
    boldCommand = new Command("Жирный", Command.SCREEN, 6);
    underlineCommand = new Command("Подчёркнутый", Command.SCREEN, 7);
    inverseCommand = new Command("Инверсия", Command.SCREEN, 8);
    plainCommand = new Command("Обычный", Command.SCREEN, 9);
    cancelCommand = new Command("Отмена", Command.CANCEL, 20);
  }

  public final void paint(Graphics g) {
    int screenWidth = getWidth();
    int screenHeight = getHeight();
    if (screenLocked) {
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.drawImage(lirc.IrcConnection.logo, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
      g.setColor(0);
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
      g.drawString("lirc v1.0", screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      g.drawString("Клавиатура заблокирована", screenWidth / 2, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
      Calendar now = Calendar.getInstance();
      String time = now.get(Calendar.HOUR_OF_DAY) + ":" + (now.get(Calendar.MINUTE) < 10 ? "0" : "") + now.get(Calendar.MINUTE) + ":" + (now.get(Calendar.SECOND) < 10 ? "0" : "") + now.get(Calendar.SECOND);
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
      g.setColor(0xAA0000);
      g.drawString(time, screenWidth / 2, screenHeight - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, settings.fontSize).getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
    } else {
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, screenWidth, screenHeight);
      activeWindow().textView.paint(g);
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, settings.fontSize));
      if (activeWindow().showHeader) {
        g.setColor(79, 121, 66);
        g.fillRect(0, 0, screenWidth, lineHeight);
        g.setColor(0);
        String modes = activeWindow().modes;
        String header = activeWindow().name + activeWindow().headerInfo;
        if (!modes.equals("")) {
          header = header + "  (+" + modes + ")";
        }

        g.drawString(header, 0, 0, Graphics.TOP | Graphics.LEFT);
      }

      g.setColor(0xFFFFFF);
      g.fillRect(0, screenHeight - lineHeight - 1, screenWidth, lineHeight + 1);
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, settings.fontSize));
      g.setColor(0);
      int[] tabs = this.buildWindowIndex();
      int x = 0;
      int tabWidth = tabs.length > (screenWidth - (settings.showClock ? lineHeight * 2 : 0) + 1) / lineHeight ? (screenWidth - (settings.showClock ? lineHeight * 2 : 0) + 1) / tabs.length : lineHeight;
      // set once the separator between channels and queries has been passed
      boolean inQueries = false;

      for (int tab = 0; tab < tabs.length; ++tab) {
        int color = 0;
        switch (tabs[tab]) {
          case 0:
            color = 0;
            break;
          case 1:
            color = 0x0000FF;
            break;
          case 2:
            color = 0xFF0000;
            break;
          case 3:
            color = 0x00FF00;
            break;
          case 4:
            color = 0;
            break;
          default:
            break;
        }

        if (tabs[tab] >= 0) {
          if (tabs[tab] != 4) {
            g.drawLine(x, screenHeight - lineHeight - 1, x + tabWidth, screenHeight - lineHeight - 1);
          }

          g.drawLine(x + tabWidth, screenHeight - 1, x + tabWidth, screenHeight - lineHeight - 1);
          if (tabs[tab] == 4) {
            g.setColor(0xFF9B33);
            g.drawLine(x, screenHeight - 1, x + tabWidth, screenHeight - 1);
            g.drawLine(x, screenHeight - 2, x + tabWidth, screenHeight - 2);
            g.setColor(0);
          }

          if (tabs[tab] > 0 && tabs[tab] < 4) {
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, settings.fontSize));
          }

          g.setColor(color);
          g.drawString(tab == 0 ? "С" : (inQueries ? "@" : "#"), x + tabWidth / 2, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
          if (tabs[tab] != 0) {
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, settings.fontSize));
          }

          g.setColor(0);
          x += tabWidth;
        } else {
          inQueries = true;
        }
      }

      g.drawLine(x, screenHeight - lineHeight - 1, screenWidth, screenHeight - lineHeight - 1);
      if (settings.showClock) {
        g.setColor(0);
        Calendar now = Calendar.getInstance();
        g.drawString(now.get(Calendar.HOUR_OF_DAY) + ":" + (now.get(Calendar.MINUTE) < 10 ? "0" : "") + now.get(Calendar.MINUTE), screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
      }

    }
  }

  public final synchronized void handleInput(String input) {
    if (InputRequest.pending) {
      InputRequest.response = input;
      return;
    }
    textBox = null;
    String line = StringUtils.strip(input, new String[]{"\r"});
    if (line != null && line.length() > 0) {
      ChatWindow window;
      String message;
      if (line.charAt(0) == '/' && line.length() > 1) {
        String[] words = StringUtils.split(line, " ");
        String command = words[0].toUpperCase().substring(1);
        if (line.charAt(1) == '/') {
          lirc.IrcConnection.writeLine("PRIVMSG " + activeWindow().name + " :" + line.substring(1));
          activeWindow().addMessage(nick, line.substring(1), true);
        } else {
          if (command.equals("MSG") && words.length > 2) {
            window = null;
            message = line.substring(words[0].length() + 1 + words[1].length()).trim();
            lirc.IrcConnection.writeLine("PRIVMSG " + words[1] + " :" + message);
            if (this.channelKeys.indexOf(words[1].toUpperCase()) != -1 && StringUtils.isChannel(words[1])) {
              window = this.openChannel(words[1]);
            } else if (!StringUtils.isChannel(words[1])) {
              window = this.openQuery(words[1], true);
            }

            if (window != null) {
              window.addMessage(nick, message, true);
            }
            return;
          }

          if (command.equals("QUERY") && words.length > 1 && !StringUtils.isChannel(words[1])) {
            window = this.openQuery(words[1], true);
            if (words.length > 2) {
              message = line.substring(words[0].length() + 1 + words[1].length()).trim();
              lirc.IrcConnection.writeLine("PRIVMSG " + words[1] + " :" + message);
              if (window != null) {
                window.addMessage(nick, message, true);
              }
            }
            return;
          }

          if (command.equals("NOTICE") && words.length > 2) {
            message = line.substring(words[0].length() + 1 + words[1].length() + 1);
            lirc.IrcConnection.writeLine("NOTICE " + words[1] + " :" + message);
          } else if ((command.equals("QUERY") || command.equals("Q")) && words.length > 1) {
            if (!StringUtils.isChannel(words[1])) {
              window = this.openQuery(words[1], true);
              if (this.activeWindow().equals(window)) {
                this.repaint();
              }

              if (words.length > 2) {
                message = line.substring(words[0].length() + 1 + words[1].length() + 1);
                lirc.IrcConnection.writeLine("PRIVMSG " + words[1] + " :" + message);
                window.addMessage(nick, message, true);
              }
              return;
            }
          } else {
            String action;
            if (command.equals("ME") && words.length > 1) {
              action = line.substring(words[0].length() + 1);
              lirc.IrcConnection.writeLine("PRIVMSG " + activeWindow().name + " :" + "\u0001" + "ACTION " + action + "\u0001");
              activeWindow().addAction(nick, action, true);
            } else if (command.equals("AME") && words.length > 1) {
              for (int channel = 0; channel < channels.size(); ++channel) {
                ChatWindow channelWindow = (ChatWindow) channels.elementAt(channel);
                action = line.substring(words[0].length() + 1);
                lirc.IrcConnection.writeLine("PRIVMSG " + channelWindow.name + " :" + "\u0001" + "ACTION " + action + "\u0001");
                channelWindow.addAction(nick, action, true);
              }
            } else {
              String argument;
              if (command.equals("CTCP") && words.length > 2) {
                if (words.length == 3) {
                  argument = "";
                } else {
                  argument = line.substring(words[0].length() + 1 + words[1].length() + 1 + words[2].length() + 1);
                }

                if (words[2].equals("PING") && words.length == 3) {
                  lirc.IrcConnection.writeLine("PRIVMSG " + words[1] + " :" + "\u0001" + "PING " + System.currentTimeMillis() + "\u0001");
                } else {
                  lirc.IrcConnection.writeLine("PRIVMSG " + words[1] + " :" + "\u0001" + words[2].toUpperCase() + (!argument.equals("") ? " " + argument : "") + "\u0001");
                }
              } else if (command.equals("RAW") && words.length > 1) {
                lirc.IrcConnection.writeLine(line.substring(words[0].length() + 1));
              } else if (command.equals("J") && words.length > 1) {
                lirc.IrcConnection.writeLine("JOIN " + line.substring(words[0].length() + 1));
              } else if (command.equals("W") && words.length > 1) {
                lirc.IrcConnection.writeLine("WHOIS " + words[1] + " " + words[1]);
              } else if (command.equals("TOPIC") && words.length > 1) {
                if (this.activeWindow().type == 1 && !StringUtils.isChannel(words[1])) {
                  lirc.IrcConnection.writeLine("TOPIC " + activeWindow().name + " :" + line.substring(words[0].length() + 1));
                } else {
                  argument = "";
                  if (words.length > 2) {
                    argument = " :" + line.substring(words[0].length() + 1 + words[1].length() + 1);
                  }

                  lirc.IrcConnection.writeLine("TOPIC " + words[1] + argument);
                }
              } else if (command.equals("QUIT")) {
                argument = "QUIT :" + (words.length > 1 ? line.substring(words[0].length() + 1) : StringUtils.encodeFormatting(this.settings.quitMessage));
                lirc.IrcConnection.disconnect(argument);
                this.resetSession();
              } else if (command.equals("CLEAR")) {
                activeWindow().textView.clear();
                System.gc();
              } else {
                lirc.IrcConnection.writeLine(line.substring(1));
              }
            }
          }
        }
      } else if (activeWindow().type != 0) {
        lirc.IrcConnection.writeLine("PRIVMSG " + activeWindow().name + " :" + line);
        activeWindow().addMessage(nick, line, true);
      }
    }

    this.refreshMenu();
  }

  public final void commandAction(Command command, Displayable displayable) {
    if (!MultiME.previewCommandAction(this, command, displayable)) {
      if (command == List.SELECT_COMMAND) {
        if (mode == 0) {
          if (menuList.getString(menuList.getSelectedIndex()).equals("Whois")) {
            targetNick = activeWindow().name;
            lirc.IrcConnection.writeLine("WHOIS " + targetNick + " " + targetNick);
            inputActive = false;
            this.refreshMenu();
            return;
          }

          if (menuList.getString(menuList.getSelectedIndex()).equals("CTCP")) {
            mode = 14;
            targetNick = activeWindow().name;
            menuList = new List("CTCP", List.IMPLICIT);
            menuList.append("PING", null);
            menuList.append("VERSION", null);
            menuList.append("TIME", null);
            menuList.append("FINGER", null);
            menuList.append("USERINFO", null);
            menuList.setCommandListener(this);
            menuList.addCommand(backCommand);
            this.showScreen(menuList);
            return;
          }

          if (menuList.getString(menuList.getSelectedIndex()).equals("Пользователи")) {
            this.showUserList();
            return;
          }

          if (menuList.getString(menuList.getSelectedIndex()).equals("Каналы")) {
            this.showUserList();
            return;
          }

          if (menuList.getString(menuList.getSelectedIndex()).equals("Команды")) {
            mode = 3;
            menuList = new List("Команды", List.IMPLICIT);
            menuList.append("Посетить канал", null);
            menuList.append("Сменить ник", null);
            menuList.append("Приват", null);
            menuList.append("Информация", null);
            menuList.append("Войти в Away", null);
            menuList.append("Выйти из Away", null);
            menuList.addCommand(backCommand);
            menuList.setCommandListener(this);
            inputActive = true;
            this.showScreen(menuList);
            return;
          }

          if (menuList.getString(menuList.getSelectedIndex()).equals("Текст")) {
            mode = 6;
            menuList = new List("Операции с текстом", List.IMPLICIT);
            menuList.append("Копировать", null);
            menuList.append("Копировать с цветом", null);
            menuList.append("Цитировать", null);
            menuList.append("Копировать как цитату", null);
            menuList.append("Добавить к скопированному", null);
            menuList.append("Добавить с цветом", null);
            menuList.append("В избранное", null);
            menuList.append("Очистить буфер", null);
            menuList.addCommand(backCommand);
            menuList.setCommandListener(this);
            inputActive = true;
            this.showScreen(menuList);
            return;
          }

          if (menuList.getString(menuList.getSelectedIndex()).equals("Упр. каналом")) {
            mode = 4;
            menuList = new List("Управление каналом", List.IMPLICIT);
            menuList.append("Сменить топик", null);
            menuList.append("Режимы канала", null);
            menuList.append("Список банов", null);
            menuList.append("Список исключений", null);
            menuList.append("Список приглашений", null);
            menuList.addCommand(backCommand);
            menuList.setCommandListener(this);
            inputActive = true;
            this.showScreen(menuList);
            return;
          }

          if (menuList.getString(menuList.getSelectedIndex()).equals("Избранное")) {
            this.showFavorites();
            return;
          }

          if (menuList.getString(menuList.getSelectedIndex()).equals("Траффик")) {
            String traffic = "Входящий: " + formatBytes(lirc.IrcConnection.getBytesIn()) + "\n" + "Исходящий: " + formatBytes(lirc.IrcConnection.getBytesOut()) + "\n" + "Всего: " + formatBytes(lirc.IrcConnection.getBytesOut() + lirc.IrcConnection.getBytesIn());
            Alert alert = new Alert("Трафик", traffic, null, AlertType.INFO);
            alert.setTimeout(Alert.FOREVER);
            this.showScreen(alert);
            return;
          }

          if (menuList.getString(menuList.getSelectedIndex()).equals("Очистить")) {
            activeWindow().textView.clear();
            this.repaint();
            this.refreshMenu();
            return;
          }

          if (menuList.getString(menuList.getSelectedIndex()).equals("Закрыть")) {
            if (disconnected) {
              this.resetSession();
              return;
            }

            if (activeWindow().type == 1 && !activeWindow().users.isEmpty()) {
              lirc.IrcConnection.writeLine("PART " + activeWindow().name);
            } else {
              this.removeWindow(activeWindow());
            }

            this.refreshMenu();
            return;
          }

          if (menuList.getString(menuList.getSelectedIndex()).equals("Отключиться")) {
            lirc.IrcConnection.disconnect("QUIT :" + StringUtils.encodeFormatting(settings.quitMessage));
            this.resetSession();
            return;
          }
        } else if (mode == 5) {
          int selectedIndex = menuList.getSelectedIndex();
          String selected = menuList.getString(selectedIndex);
          int pageEnd = (pageIndex + 1) * 20;
          if (pageIndex > 0 && selectedIndex == 0) {
            --pageIndex;
            this.showUserList();
          } else if ((pageEnd >= activeWindow().users.size() || pageIndex <= 0 || selectedIndex != 1) && (pageIndex != 0 || selectedIndex != 0 || activeWindow().users.size() <= 20)) {
            if (this.textBox != null) {
              mode = this.returnMode;
              this.insertIntoInput(selected.substring(1));
              this.showScreen(this.textBox);
            } else {
              mode = 7;
              targetNick = selected.substring(1);
              menuList = new List(targetNick, List.IMPLICIT);
              menuList.append("[Назад]", null);
              menuList.append("Обращение", null);
              menuList.append("Приват", null);
              menuList.append("Whois", null);
              menuList.append("Нотис", null);
              menuList.append("Приглашение", null);
              menuList.append("CTCP", null);
              menuList.append("Управление", null);
              menuList.addCommand(backCommand);
              menuList.setCommandListener(this);
              this.showScreen(menuList);
            }

            return;
          } else {
            ++pageIndex;
            this.showUserList();
          }
        } else if (mode == 7) {
          switch (menuList.getSelectedIndex()) {
            case 0:
              this.showUserList();
              return;
            case 1:
              this.showMessageInput();
              textBox.setString(StringUtils.replace(settings.addressTemplate, "$nick", targetNick));
              this.showScreen(textBox);
              return;
            case 2:
              inputActive = false;
              this.openQuery(targetNick, true);
              activeWindow().activity = 0;
              this.refreshMenu();
              return;
            case 3:
              lirc.IrcConnection.writeLine("WHOIS " + targetNick + " " + targetNick);
              this.refreshMenu();
              return;
            case 4:
              mode = 11;
              this.showInputBox("Нотис для " + targetNick, null);
              this.showScreen(textBox);
              return;
            case 5:
              mode = 12;
              textBox = new TextBox("Пригласить на канал", "", 32, TextField.ANY);
              textBox.addCommand(okCommand);
              textBox.addCommand(cancelCommand);
              textBox.setCommandListener(this);
              inputActive = true;
              this.showScreen(textBox);
              return;
            case 6:
              mode = 14;
              menuList = new List("CTCP", List.IMPLICIT);
              menuList.append("PING", null);
              menuList.append("VERSION", null);
              menuList.append("TIME", null);
              menuList.append("FINGER", null);
              menuList.append("USERINFO", null);
              menuList.addCommand(backCommand);
              menuList.setCommandListener(this);
              this.showScreen(menuList);
              return;
            case 7:
              mode = 15;
              menuList = new List("Управление", List.IMPLICIT);
              menuList.append("+o", null);
              menuList.append("-o", null);
              menuList.append("+h", null);
              menuList.append("-h", null);
              menuList.append("+v", null);
              menuList.append("-v", null);
              menuList.append("Кик", null);
              menuList.append("Кик (причина)", null);
              menuList.append("Кикбан", null);
              menuList.append("Кикбан (причина)", null);
              menuList.append("Бан", null);
              menuList.addCommand(backCommand);
              menuList.setCommandListener(this);
              this.showScreen(menuList);
              return;
            default:
              return;
          }
        } else if (mode == 3) {
          switch (menuList.getSelectedIndex()) {
            case 0:
              mode = 13;
              textBox = new TextBox("Посетить канал", "", 32, TextField.ANY);
              textBox.addCommand(okCommand);
              textBox.addCommand(cancelCommand);
              textBox.setCommandListener(this);
              inputActive = true;
              this.showScreen(textBox);
              return;
            case 1:
              this.showNickInput();
              return;
            case 2:
            case 3:
              mode = menuList.getSelectedIndex() == 2 ? 17 : 18;
              textBox = new TextBox(menuList.getSelectedIndex() == 2 ? "Приват" : "Информация о нике", "", 32, TextField.ANY);
              textBox.addCommand(okCommand);
              textBox.addCommand(cancelCommand);
              textBox.setCommandListener(this);
              inputActive = true;
              this.showScreen(textBox);
              return;
            case 4:
              mode = 19;
              this.showInputBox("Причина отсутствия", null);
              this.showScreen(textBox);
              return;
            case 5:
              lirc.IrcConnection.writeLine("AWAY");
              if (!originalNick.equals(nick)) {
                lirc.IrcConnection.writeLine("NICK " + originalNick);
              }

              this.handleInput("/AME вернулся");
              this.refreshMenu();
              break;
            default:
              break;
          }
        } else if (mode == 6) {
          switch (menuList.getSelectedIndex()) {
            case 0:
              clipboard = activeWindow().textView.getText(false);
              this.refreshMenu();
              return;
            case 1:
              clipboard = activeWindow().textView.getText(true);
              this.refreshMenu();
              return;
            case 2:
              mode = 20;
              this.showInputBox("Сообщение для " + targetNick, null);
              if (activeWindow().type != 0) {
                textBox.addCommand(actionCommand);
              }

              textBox.setString("\"$b$c14,00" + activeWindow().textView.getText(false) + "$c$b\" ");
              this.showScreen(textBox);
              return;
            case 3:
              clipboard = "\"$b$c14,00" + activeWindow().textView.getText(false) + "$c$b\"";
              this.refreshMenu();
              return;
            case 4:
              clipboard = clipboard + " " + activeWindow().textView.getText(false);
              this.refreshMenu();
              return;
            case 5:
              clipboard = clipboard + " " + activeWindow().textView.getText(true);
              this.refreshMenu();
              return;
            case 6:
              settings.addFavorite(activeWindow().textView.getText(true));
              this.refreshMenu();
              return;
            case 7:
              clipboard = "";
              this.refreshMenu();
              break;
            default:
              break;
          }
        } else if (mode == 4) {
          switch (menuList.getSelectedIndex()) {
            case 0:
              mode = 21;
              this.showInputBox("Топик на " + activeWindow().name, StringUtils.decodeFormatting(activeWindow().topic));
              this.showScreen(textBox);
              return;
            case 1:
              mode = 16;
              menuList = new List("Режимы канала", List.MULTIPLE);
              menuList.append("+n: без внешних сообщений", null);
              menuList.append("+t: топик меняют только опы", null);
              menuList.append("+m: модерируемый канал", null);
              menuList.append("+i: вход по приглашению", null);
              menuList.append("+s: секретный", null);
              menuList.append("+p: приватный", null);
              menuList.append("+l: лимит пользователей", null);
              menuList.append("+k: ключ канала", null);
              for (int flag = 0; flag < "ntmisplk".length(); ++flag) {
                if (activeWindow().modes.substring(0, activeWindow().modes.indexOf(' ')).indexOf("ntmisplk".charAt(flag)) > -1) {
                  menuList.setSelectedIndex(flag, true);
                }
              }

              menuList.addCommand(okCommand);
              menuList.addCommand(cancelCommand);
              menuList.setCommandListener(this);
              this.showScreen(menuList);
              return;
            case 2:
              if (!activeWindow().banListLoaded) {
                activeWindow().addInfo("Получение списка банов");
                this.refreshMenu();
                activeWindow().listRequested = true;
                lirc.IrcConnection.writeLine("MODE " + activeWindow().name + " b");
                return;
              }

              this.showBanList();
              return;
            case 3:
              if (!activeWindow().exceptListLoaded) {
                activeWindow().addInfo("Получение списка исключений");
                this.refreshMenu();
                activeWindow().listRequested = true;
                lirc.IrcConnection.writeLine("MODE " + activeWindow().name + " e");
                return;
              }

              this.showExceptionList();
              return;
            case 4:
              if (!activeWindow().inviteListLoaded) {
                activeWindow().addInfo("Получение списка приглашений");
                this.refreshMenu();
                activeWindow().listRequested = true;
                lirc.IrcConnection.writeLine("MODE " + activeWindow().name + " I");
                return;
              }

              this.showInviteList();
              break;
            default:
              break;
          }
        } else if (mode == 15) {
          switch (menuList.getSelectedIndex()) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
              String modeChange = menuList.getString(menuList.getSelectedIndex());
              lirc.IrcConnection.writeLine("MODE " + activeWindow().name + " " + modeChange + " " + targetNick);
              this.refreshMenu();
              return;
            case 6:
              lirc.IrcConnection.writeLine("KICK " + activeWindow().name + " " + targetNick);
              this.refreshMenu();
              return;
            case 7:
              mode = 24;
              this.showInputBox("Причина кика", "");
              this.showScreen(textBox);
              return;
            case 8:
              lirc.IrcConnection.writeLine("MODE " + activeWindow().name + " +b " + targetNick);
              lirc.IrcConnection.writeLine("KICK " + activeWindow().name + " " + targetNick);
              this.refreshMenu();
              return;
            case 9:
              mode = 25;
              this.showInputBox("Причина кикбана", "");
              this.showScreen(textBox);
              return;
            case 10:
              lirc.IrcConnection.writeLine("MODE " + activeWindow().name + " +b " + targetNick);
              this.refreshMenu();
              break;
            default:
              break;
          }
        } else if (mode == 14) {
          switch (menuList.getSelectedIndex()) {
            case 0:
              lirc.IrcConnection.writeLine("PRIVMSG " + targetNick + " :\u0001PING " + System.currentTimeMillis() + "\u0001");
              this.refreshMenu();
              return;
            case 1:
            case 2:
            case 3:
            case 4:
              lirc.IrcConnection.writeLine("PRIVMSG " + targetNick + " :" + "\u0001" + menuList.getString(menuList.getSelectedIndex()) + "\u0001");
              this.refreshMenu();
              break;
            default:
              break;
          }
        } else if (mode == 2) {
          String favorite = menuList.getString(menuList.getSelectedIndex());
          if (this.textBox == null) {
            this.handleInput(StringUtils.encodeFormatting(favorite));
            this.refreshMenu();
          } else {
            this.insertIntoInput(favorite);
            this.showScreen(textBox);
          }
        }
      } else if (command == backCommand) {
        textBox = null;
        this.refreshMenu();
      } else if (command == okCommand) {
        String text = "";
        if (textBox != null) {
          text = textBox.getString();
          textBox = null;
        }

        switch (mode) {
          case 1:
          case 11:
          case 20:
            if (!text.equals("")) {
              String[] lines = StringUtils.split(StringUtils.encodeFormatting(text), "\n");
              for (int line = 0; line < lines.length; ++line) {
                this.handleInput((mode == 11 ? "/NOTICE " + targetNick + " " : "") + lines[line]);
              }
            }

            if (mode == 20) {
              activeWindow().textView.scrollToBottom();
            }
            break;
          case 12:
            if (StringUtils.isChannel(text)) {
              lirc.IrcConnection.writeLine("INVITE " + targetNick + " " + text);
              this.statusWindow.addInfo(targetNick + " приглашён на " + text);
            }
            break;
          case 13:
          case 22:
            if (text.equals(nick)) {
              this.showNickInput();
              return;
            }
            if (text.equals("")) {
              break;
            }
            if (mode == 13 && !StringUtils.isChannel(text)) {
              text = "#" + text;
            }

            lirc.IrcConnection.writeLine((mode == 13 ? "JOIN" : "NICK") + " " + text);
            break;
          case 16: {
            modeArguments = "";
            modesToRemove = "";
            modesToAdd = "";
            needsLimitPrompt = false;
            needsKeyPrompt = false;
            String currentModes = activeWindow().modes.substring(0, activeWindow().modes.indexOf(' '));

            // the last two flags (l, k) take arguments and are handled separately
            for (int flag = 0; flag < "ntmisplk".length() - 2; ++flag) {
              if (menuList.isSelected(flag) && currentModes.indexOf("ntmisplk".charAt(flag)) == -1) {
                modesToAdd = modesToAdd + "ntmisplk".charAt(flag);
              } else if (!menuList.isSelected(flag) && currentModes.indexOf("ntmisplk".charAt(flag)) > -1) {
                modesToRemove = modesToRemove + "ntmisplk".charAt(flag);
              }
            }

            if (menuList.isSelected(6) && currentModes.indexOf("l") == -1) {
              needsLimitPrompt = true;
            } else if (!menuList.isSelected(6) && currentModes.indexOf("l") > -1) {
              modesToRemove = modesToRemove + "l";
            }

            if (menuList.isSelected(7) && currentModes.indexOf("k") == -1) {
              needsKeyPrompt = true;
            } else if (!menuList.isSelected(7) && currentModes.indexOf("k") > -1) {
              modesToRemove = modesToRemove + "k";
              modeArguments = modeArguments + " " + activeWindow().key;
            }

            if (!needsLimitPrompt && !needsKeyPrompt && (!modesToAdd.equals("") || !modesToRemove.equals(""))) {
              lirc.IrcConnection.writeLine("MODE " + activeWindow().name + " " + (modesToRemove.equals("") ? "" : "-" + modesToRemove) + (modesToAdd.equals("") ? "" : "+" + modesToAdd) + (modeArguments.equals("") ? "" : modeArguments));
              break;
            }

            if (needsLimitPrompt) {
              mode = 30;
              textBox = new TextBox("Лимит пользователей", "", 128, TextField.NUMERIC);
              textBox.addCommand(okCommand);
              textBox.addCommand(cancelCommand);
              textBox.setCommandListener(this);
              inputActive = true;
              this.showScreen(textBox);
              return;
            }

            if (needsKeyPrompt) {
              mode = 31;
              textBox = new TextBox("Ключ канала", "", 128, TextField.ANY);
              textBox.addCommand(okCommand);
              textBox.addCommand(cancelCommand);
              textBox.setCommandListener(this);
              inputActive = true;
              this.showScreen(textBox);
              return;
            }
            break;
          }
          case 17:
            if (!text.trim().equals("") && !StringUtils.isChannel(text)) {
              inputActive = false;
              this.openQuery(text, true);
              activeWindow().activity = 0;
            }
            break;
          case 18:
            if (!text.trim().equals("") && !StringUtils.isChannel(text)) {
              inputActive = false;
              lirc.IrcConnection.writeLine("WHOIS " + text + " " + text);
            }
            break;
          case 19:
            lirc.IrcConnection.writeLine("AWAY :" + text);
            originalNick = nick;
            lirc.IrcConnection.writeLine("NICK " + nick + settings.awaySuffix);
            this.handleInput("/AME отсутсвует по причине: " + StringUtils.encodeFormatting(text));
            break;
          case 21:
            if (!text.equals(activeWindow().topic)) {
              lirc.IrcConnection.writeLine("TOPIC " + activeWindow().name + " :" + StringUtils.encodeFormatting(text));
            }
            break;
          case 23:
            if (!text.trim().equals("")) {
              this.settings.addFavorite(text);
              Vector favorites = this.settings.favorites;

              while (menuList.size() > 0) {
                menuList.delete(0);
              }

              for (int favorite = 0; favorite < favorites.size(); ++favorite) {
                menuList.append((String) favorites.elementAt(favorite), null);
              }
            }

            mode = 2;
            this.showScreen(menuList);
            return;
          case 24:
            lirc.IrcConnection.writeLine("KICK " + activeWindow().name + " " + targetNick + " :" + StringUtils.encodeFormatting(text));
            break;
          case 25:
            lirc.IrcConnection.writeLine("MODE " + activeWindow().name + " +b " + targetNick);
            lirc.IrcConnection.writeLine("KICK " + activeWindow().name + " " + targetNick + " :" + StringUtils.encodeFormatting(text));
            break;
          case 26:
          case 27:
          case 28: {
            char listMode = mode == 26 ? 'b' : (mode == 27 ? 'e' : 'I');
            int spaceIndex = text.indexOf(' ');
            String mask = spaceIndex == -1 ? text : text.substring(0, spaceIndex);
            lirc.IrcConnection.writeLine("MODE " + activeWindow().name + " +" + listMode + " " + mask);
            break;
          }
          case 29: {
            String favorite = menuList.getString(menuList.getSelectedIndex());
            if (!text.equals(favorite)) {
              this.settings.removeFavorite(favorite);
              this.settings.addFavorite(text);
              menuList.set(menuList.getSelectedIndex(), text, null);
            }

            mode = 2;
            this.showScreen(menuList);
            return;
          }
          case 30:
            modesToAdd = modesToAdd + "l";
            modeArguments = modeArguments + " " + text;
            if (needsKeyPrompt) {
              mode = 31;
              textBox = new TextBox("Ключ канала", "", 128, TextField.ANY);
              textBox.addCommand(okCommand);
              textBox.addCommand(cancelCommand);
              textBox.setCommandListener(this);
              inputActive = true;
              this.showScreen(textBox);
              return;
            }

            lirc.IrcConnection.writeLine("MODE " + activeWindow().name + " " + (modesToRemove.equals("") ? "" : "-" + modesToRemove) + (modesToAdd.equals("") ? "" : "+" + modesToAdd) + (modeArguments.equals("") ? "" : modeArguments));
            break;
          case 31:
            modesToAdd = modesToAdd + "k";
            modeArguments = modeArguments + " " + text;
            lirc.IrcConnection.writeLine("MODE " + activeWindow().name + " " + (modesToRemove.equals("") ? "" : "-" + modesToRemove) + (modesToAdd.equals("") ? "" : "+" + modesToAdd) + (modeArguments.equals("") ? "" : modeArguments));
            break;
          default:
            break;
        }

        this.refreshMenu();
      } else if (command == actionCommand) {
        String text = textBox.getString();
        textBox = null;
        if (text.equals("")) {
          this.refreshMenu();
          return;
        }

        String[] lines = StringUtils.split(StringUtils.encodeFormatting(text), "\n");
        for (int line = 0; line < lines.length; ++line) {
          this.handleInput("/ME " + lines[line]);
        }
      } else if (command == colorCommand || command == inverseCommand || command == underlineCommand || command == boldCommand || command == plainCommand) {
        insertIntoInput(command == colorCommand ? "$c" : (command == inverseCommand ? "$r" : (command == underlineCommand ? "$u" : (command == boldCommand ? "$b" : "$o"))));
      } else if (command == pasteCommand) {
        this.insertIntoInput(clipboard);
      } else if (command == pasteNickCommand) {
        if (this.textBox == null) {
          return;
        }

        switch (activeWindow().type) {
          case 0:
            this.insertIntoInput(nick);
            break;
          case 1:
            this.returnMode = mode;
            this.showUserList();
            return;
          case 2:
            this.insertIntoInput(activeWindow().name);
            break;
          default:
            break;
        }

        this.showScreen(textBox);
      } else if (command == cancelCommand) {
        switch (mode) {
          case 23:
          case 29:
            mode = 2;
            this.showScreen(menuList);
            return;
          case 26:
            this.showBanList();
            return;
          case 27:
            this.showExceptionList();
            return;
          case 28:
            this.showInviteList();
            return;
          default:
            this.textBox = null;
            this.refreshMenu();
            return;
        }
      } else if (command == favoritesCommand) {
        this.showFavorites();
      } else if (command == addCommand) {
        switch (mode) {
          case 2:
            mode = 23;
            this.showInputBox("Добавить избранное", null);
            this.showScreen(textBox);
            return;
          case 8:
            mode = 26;
            textBox = new TextBox("Добавить бан", "", 128, TextField.ANY);
            textBox.addCommand(okCommand);
            textBox.addCommand(cancelCommand);
            textBox.setCommandListener(this);
            inputActive = true;
            this.showScreen(textBox);
            return;
          case 9:
            mode = 27;
            textBox = new TextBox("Добавить исключение", "", 128, TextField.ANY);
            textBox.addCommand(okCommand);
            textBox.addCommand(cancelCommand);
            textBox.setCommandListener(this);
            inputActive = true;
            this.showScreen(textBox);
            return;
          case 10:
            mode = 28;
            textBox = new TextBox("Добавить приглашение", "", 128, TextField.ANY);
            textBox.addCommand(okCommand);
            textBox.addCommand(cancelCommand);
            textBox.setCommandListener(this);
            inputActive = true;
            this.showScreen(textBox);
            break;
          default:
            break;
        }
      } else if (command == editCommand && menuList.getSelectedIndex() >= 0) {
        mode = 29;
        this.showInputBox("Редактировать избранное", menuList.getString(menuList.getSelectedIndex()));
        this.showScreen(textBox);
      } else if (command == deleteCommand) {
        switch (mode) {
          case 2:
            if (menuList.getSelectedIndex() >= 0) {
              settings.removeFavorite(menuList.getString(menuList.getSelectedIndex()));
              menuList.delete(menuList.getSelectedIndex());
            }
            return;
          case 8:
          case 9:
          case 10:
            break;
          default:
            return;
        }

        char listMode = mode == 8 ? 'b' : (mode == 9 ? 'e' : 'I');
        boolean removed = false;
        for (int item = 0; item < menuList.size(); ++item) {
          if (menuList.isSelected(item)) {
            removed = true;
            lirc.IrcConnection.writeLine("MODE " + activeWindow().name + " -" + listMode + " " + menuList.getString(item));
          }
        }

        if (removed) {
          this.refreshMenu();
        }
      }
    }
  }

  public void keyPressed(int keyCode) {
    MultiME.globalKeyPressed(this, keyCode);
  }

  public void keyReleased(int keyCode) {
    MultiME.globalKeyReleased(this, keyCode);
  }

  private void showInputBox(String title, String text) {
    textBox = new TextBox(title, text, 1000, TextField.ANY);
    textBox.addCommand(okCommand);
    if (!clipboard.equals("")) {
      textBox.addCommand(pasteCommand);
    }

    textBox.addCommand(pasteNickCommand);
    if (mode != 23 && mode != 29) {
      textBox.addCommand(favoritesCommand);
    }

    if (settings.formattingEnabled) {
      textBox.addCommand(colorCommand);
      textBox.addCommand(boldCommand);
      textBox.addCommand(underlineCommand);
      textBox.addCommand(inverseCommand);
      textBox.addCommand(plainCommand);
    }

    textBox.addCommand(cancelCommand);
    textBox.setCommandListener(this);
    inputActive = true;
  }

  private void showMessageInput() {
    mode = 1;
    this.showInputBox("Сообщение для " + activeWindow().name, null);
    if (activeWindow().type != 0) {
      textBox.addCommand(actionCommand);
    }

    this.showScreen(textBox);
  }

  private void showFavorites() {
    mode = 2;
    Vector favorites = settings.favorites;
    menuList = new List("Избранное", List.IMPLICIT);

    for (int favorite = 0; favorite < favorites.size(); ++favorite) {
      menuList.append((String) favorites.elementAt(favorite), null);
    }

    if (this.textBox == null) {
      menuList.addCommand(addCommand);
      menuList.addCommand(editCommand);
      menuList.addCommand(deleteCommand);
    }

    menuList.addCommand(backCommand);
    menuList.setCommandListener(this);
    inputActive = true;
    this.showScreen(menuList);
  }

  private void showChannelMenu() {
    menuList = new List("lirc [" + activeWindow().name + "]", List.IMPLICIT);
    if (!disconnected) {
      if (activeWindow().type == 2) {
        menuList.append("Whois", null);
        menuList.append("CTCP", null);
      }

      if (activeWindow().type == 1) {
        menuList.append("Пользователи", null);
      }

      menuList.append("Команды", null);
    }

    menuList.append("Текст", null);
    if (!disconnected) {
      if (activeWindow().type == 1) {
        menuList.append("Упр. каналом", null);
      }

      menuList.append("Избранное", null);
    }

    menuList.append("Траффик", null);
    menuList.append("Очистить", null);
    if (activeWindow().type != 0 || disconnected) {
      menuList.append("Закрыть", null);
    }

    if (!disconnected) {
      menuList.append("Отключиться", null);
    }

    mode = 0;
    menuList.addCommand(backCommand);
    menuList.setCommandListener(this);
    this.showScreen(menuList);
    inputActive = true;
  }

  private void showUserList() {
    mode = 5;
    inputActive = true;
    menuList = new List("Список ников", List.IMPLICIT);
    int pageEnd = (pageIndex + 1) * 20;
    if (pageIndex > 0) {
      menuList.append("<НаЗад>", null);
    }

    if (activeWindow().users.size() > pageEnd) {
      menuList.append("<Дальше>", null);
    }

    int userCount = activeWindow().users.size();

    for (int user = pageIndex * 20; user < pageEnd && user < userCount; ++user) {
      // the first character of an entry carries the user's status flags
      String entry = (String) activeWindow().users.elementAt(user);
      String prefix;
      if ((entry.charAt(0) & 16) == 16) {
        prefix = "~";
      } else if ((entry.charAt(0) & 8) == 8) {
        prefix = "&";
      } else if ((entry.charAt(0) & 4) == 4) {
        prefix = "@";
      } else if ((entry.charAt(0) & 2) == 2) {
        prefix = "%";
      } else if ((entry.charAt(0) & 1) == 1) {
        prefix = "+";
      } else {
        prefix = " ";
      }

      menuList.append(prefix + entry.substring(1), null);
    }

    menuList.addCommand(backCommand);
    menuList.setCommandListener(this);
    this.showScreen(menuList);
  }

  public final void showBanList() {
    inputActive = true;
    mode = 8;
    menuList = new List("Список банов", List.MULTIPLE);

    for (int ban = 0; ban < activeWindow().bans.size(); ++ban) {
      menuList.append((String) activeWindow().bans.elementAt(ban), null);
    }

    menuList.addCommand(addCommand);
    menuList.addCommand(deleteCommand);
    menuList.addCommand(backCommand);
    menuList.setCommandListener(this);
    this.showScreen(menuList);
  }

  public final void showExceptionList() {
    inputActive = true;
    mode = 9;
    menuList = new List("Список исключений", List.MULTIPLE);

    for (int exception = 0; exception < activeWindow().exceptions.size(); ++exception) {
      menuList.append((String) activeWindow().exceptions.elementAt(exception), null);
    }

    menuList.addCommand(addCommand);
    menuList.addCommand(deleteCommand);
    menuList.addCommand(backCommand);
    menuList.setCommandListener(this);
    this.showScreen(menuList);
  }

  public final void showInviteList() {
    inputActive = true;
    mode = 10;
    menuList = new List("Список приглашений", List.MULTIPLE);

    for (int invite = 0; invite < activeWindow().invites.size(); ++invite) {
      menuList.append((String) activeWindow().invites.elementAt(invite), null);
    }

    menuList.addCommand(addCommand);
    menuList.addCommand(deleteCommand);
    menuList.addCommand(backCommand);
    menuList.setCommandListener(this);
    this.showScreen(menuList);
  }

  public final void showNickInput() {
    mode = 22;
    textBox = new TextBox("Сменить ник", nick, 32, TextField.ANY);
    textBox.addCommand(okCommand);
    textBox.addCommand(cancelCommand);
    textBox.setCommandListener(this);
    inputActive = true;
    this.showScreen(textBox);
  }

  public final void setInputTitle(String title) {
    if (textBox != null) {
      textBox.setTitle(title);
    }

  }

  private void markDisconnected() {
    disconnected = true;
  }

  public final void onNickChanged(String oldNick, String newNick) {
    if ((mode == 1 || mode == 11) && textBox != null && targetNick.equals(oldNick)) {
      textBox.setTitle(mode == 1 ? "Write " + newNick : "Нотис " + newNick);
    }

    if (mode == 7 && menuList != null && targetNick.equals(oldNick)) {
      menuList.setTitle(newNick);
    }

    if (targetNick.equals(oldNick)) {
      targetNick = newNick;
    }

  }

  private void insertIntoInput(String text) {
    if (textBox.getCaretPosition() > 0) {
      textBox.insert(text, textBox.getCaretPosition());
    } else {
      textBox.setString(textBox.getString() + text);
    }

  }

  // Inserts an entry into the channel's ban list, kept sorted by the part after the first space.
  public static void insertIntoBans(ChatWindow window, String entry) {
    int size = window.bans.size();
    int position;
    for (position = 0; position < size; ++position) {
      String existing = (String) window.bans.elementAt(position);
      String existingMask = existing.substring(existing.indexOf(" ") + 1);
      if (entry.equals(existingMask)) {
        return;
      }

      if (entry.compareTo(existingMask) < 0) {
        window.bans.insertElementAt(entry, position);
        break;
      }
    }

    if (position == size) {
      window.bans.addElement(entry);
    }
  }

  // Inserts an entry into the channel's exception list, kept sorted by the part after the first space.
  public static void insertIntoExceptions(ChatWindow window, String entry) {
    int size = window.exceptions.size();
    int position;
    for (position = 0; position < size; ++position) {
      String existing = (String) window.exceptions.elementAt(position);
      String existingMask = existing.substring(existing.indexOf(" ") + 1);
      if (entry.equals(existingMask)) {
        return;
      }

      if (entry.compareTo(existingMask) < 0) {
        window.exceptions.insertElementAt(entry, position);
        break;
      }
    }

    if (position == size) {
      window.exceptions.addElement(entry);
    }
  }

  // Inserts an entry into the channel's invite list, kept sorted by the part after the first space.
  public static void insertIntoInvites(ChatWindow window, String entry) {
    int size = window.invites.size();
    int position;
    for (position = 0; position < size; ++position) {
      String existing = (String) window.invites.elementAt(position);
      String existingMask = existing.substring(existing.indexOf(" ") + 1);
      if (entry.equals(existingMask)) {
        return;
      }

      if (entry.compareTo(existingMask) < 0) {
        window.invites.insertElementAt(entry, position);
        break;
      }
    }

    if (position == size) {
      window.invites.addElement(entry);
    }
  }

  private void refreshMenu() {
    menuList = null;
    pageIndex = 0;
    inputActive = false;
    this.showScreen(this);
    this.repaint();
  }

  private static String formatBytes(int bytes) {
    int megabytes = bytes / 1048576;
    int remainder = bytes - megabytes * 1048576;
    int kilobytes = remainder / 1024;
    return (megabytes > 0 ? megabytes + "Мб " : "") + (kilobytes > 0 ? kilobytes + "мб =)" : "") + (remainder - kilobytes * 1024) + "б";
  }

  public final ChatWindow openChannel(String channelName) {
    ChatWindow window;
    String name = channelName.trim();
    int index = this.channelKeys.indexOf(name.toUpperCase());
    if (index == -1) {
      window = new ChatWindow(this.settings, this, name, 1);
      this.channels.addElement(window);
      this.channelKeys.addElement(name.toUpperCase());
      ++this.windowCount;
      this.selectWindow(this.channels.size());
    } else {
      window = (ChatWindow) this.channels.elementAt(index);
    }

    return window;
  }

  public final ChatWindow openQuery(String queryNick, boolean select) {
    ChatWindow window;
    String name = queryNick.trim();
    int index = this.queryKeys.indexOf(name.toUpperCase());
    if (index == -1) {
      window = new ChatWindow(this.settings, this, name, 2);
      this.queries.addElement(window);
      this.queryKeys.addElement(name.toUpperCase());
      ++this.windowCount;
    } else {
      window = (ChatWindow) this.queries.elementAt(index);
    }

    if (select) {
      this.selectWindow(index == -1 ? -1 : 1 + this.channelKeys.size() + index);
    }

    return window;
  }

  // Tab states for the bottom bar: 4 marks the active window, -1 separates channels from queries.
  private int[] buildWindowIndex() {
    int[] tabs = new int[1 + this.channels.size() + this.queries.size() + 1];
    if (currentIndex == 0) {
      tabs[0] = 4;
    } else {
      tabs[0] = statusWindow.activity;
    }

    int tab;
    for (tab = 1; tab < this.channels.size() + 1; ++tab) {
      if (tab == currentIndex) {
        tabs[tab] = 4;
      } else {
        tabs[tab] = ((ChatWindow) this.channels.elementAt(tab - 1)).activity;
      }
    }

    tabs[tab] = -1;

    for (; tab < this.channels.size() + this.queries.size() + 1; ++tab) {
      if (tab == currentIndex) {
        tabs[tab + 1] = 4;
      } else {
        tabs[tab + 1] = ((ChatWindow) this.queries.elementAt(tab - this.channels.size() - 1)).activity;
      }
    }

    return tabs;
  }

  private void nextWindow() {
    this.selectWindow(currentIndex + 1);
  }

  private void previousWindow() {
    this.selectWindow(currentIndex - 1);
  }

  public final void selectWindow(int index) {
    if (!inputActive) {
      if (index >= 1 + this.channels.size() + this.queries.size()) {
        index = 0;
      } else if (index < 0) {
        index = this.channels.size() + this.queries.size();
      }

      if (1 <= this.currentIndex && this.currentIndex <= this.channels.size()) {
        ((ChatWindow) this.channels.elementAt(this.currentIndex - 1)).activity = 0;
      } else if (1 + this.channels.size() <= this.currentIndex && this.currentIndex <= this.channels.size() + this.queries.size()) {
        ((ChatWindow) this.queries.elementAt(this.currentIndex - 1 - this.channels.size())).activity = 0;
      } else {
        this.statusWindow.activity = 0;
      }

      this.repaint();
      System.gc();
      this.currentIndex = index;
    }
  }

  public final void removeWindow(ChatWindow window) {
    if (window.type == 1) {
      if (this.channelKeys.indexOf(window.name.toUpperCase()) <= this.currentIndex - 1) {
        --this.currentIndex;
      }

      this.channels.removeElement(window);
      this.channelKeys.removeElement(window.name.toUpperCase());
    }

    if (window.type == 2) {
      if (this.queryKeys.indexOf(window.name.toUpperCase()) <= this.currentIndex - 1 - this.channels.size()) {
        --this.currentIndex;
      }

      this.queries.removeElement(window);
      this.queryKeys.removeElement(window.name.toUpperCase());
    }

    --this.windowCount;
    this.selectWindow(this.currentIndex);
  }

  public final void showScreen(Displayable screen) {
    this.display.setCurrent(screen);
    if (screen.equals(this) && StringUtils.isFullScreenSupported() && this.settings.fullScreen) {
      this.setFullScreenMode(true);
    }

    System.gc();
  }

  private void beginDisconnect() {
    this.markDisconnected();
    if (currentIndex >= 0) {
      currentIndex = 0;
    }

    this.repaint();
  }

  public final void resetSession() {
    this.beginDisconnect();
    this.channels.removeAllElements();
    this.channelKeys.removeAllElements();
    this.queries.removeAllElements();
    this.queryKeys.removeAllElements();
    this.windowCount = 1;
    currentIndex = -1;
    this.showScreen(lirc.IrcConnection.connectForm);
    System.gc();
  }

  public final ChatWindow activeWindow() {
    if (1 <= currentIndex && currentIndex <= this.channels.size()) {
      return (ChatWindow) this.channels.elementAt(currentIndex - 1);
    }
    if (1 + this.channels.size() <= currentIndex && currentIndex <= this.channels.size() + this.queries.size()) {
      return (ChatWindow) this.queries.elementAt(currentIndex - 1 - this.channels.size());
    }
    return statusWindow;
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("cc");
    clipboard = "";
    targetNick = "";
    scrollDirection = 0;
  }

  public void __keyPressed(int keyCode) {
    if (keyCode == KEY_POUND) {
      keyDownTime = System.currentTimeMillis();
    } else {
      keyDownTime = 0L;
    }

    if (screenLocked) {
      return;
    }

    if (keyCode != KEY_NUM2 && this.getGameAction(keyCode) != UP) {
      if (keyCode != KEY_NUM8 && this.getGameAction(keyCode) != DOWN) {
        if (keyCode == KEY_NUM4 || this.getGameAction(keyCode) == LEFT) {
          this.previousWindow();
          return;
        }
        if (keyCode == KEY_NUM6 || this.getGameAction(keyCode) == RIGHT) {
          this.nextWindow();
          return;
        }
        if (keyCode == KEY_NUM1) {
          if (activeWindow().textView.scrollToTop()) {
            this.repaint();
            return;
          }
        } else if (keyCode == KEY_NUM7) {
          if (activeWindow().textView.scrollToBottom()) {
            this.repaint();
            return;
          }
        } else if (keyCode == KEY_NUM3) {
          if (activeWindow().textView.pageUp()) {
            this.repaint();
            return;
          }
        } else if (keyCode == KEY_NUM9) {
          if (activeWindow().textView.pageDown()) {
            this.repaint();
            return;
          }
        } else {
          if (keyCode == KEY_NUM5) {
            activeWindow().toggleHeader();
            this.repaint();
            System.gc();
            return;
          }
          if (keyCode == KEY_NUM0) {
            this.showFavorites();
            return;
          }
          if (keyCode == -7 || keyCode == -4) {
            this.showChannelMenu();
            return;
          }
          if (keyCode >= 'a' && keyCode <= 'z' || keyCode >= 'A' && keyCode <= 'Z' || keyCode == 137 || keyCode == -6
              || this.getGameAction(keyCode) == FIRE || keyCode == KEY_STAR || keyCode == -1) {
            this.showMessageInput();
          }
        }
      } else {
        scrollDirection = -1;
        if (activeWindow().textView.scrollDown()) {
          this.repaint();
          return;
        }
      }
    } else {
      scrollDirection = 1;
      if (activeWindow().textView.scrollUp()) {
        this.repaint();
        return;
      }
    }
  }

  public void keyRepeated(int keyCode) {
    MultiME.globalKeyRepeated(this, keyCode);
  }

  public void __keyRepeated(int keyCode) {
  }

  public void __keyReleased(int keyCode) {
    if (!screenLocked && keyCode == KEY_STAR) {
      this.showMessageInput();
      this.repaint();
    } else if (keyCode == KEY_POUND) {
      // holding '#' for more than half a second toggles the keyboard lock
      if (System.currentTimeMillis() - keyDownTime > 500L) {
        screenLocked = !screenLocked;
        inputActive = screenLocked;
        keyDownTime = 0L;
        this.repaint();
        return;
      }

      if (!screenLocked) {
        this.showChannelMenu();
      }
    }

    if (screenLocked) {
      return;
    }

    if (keyCode == KEY_NUM2 || this.getGameAction(keyCode) == UP || keyCode == KEY_NUM8 || this.getGameAction(keyCode) == DOWN) {
      scrollDirection = 0;
    }

  }

  public static void staticSuperCleaningRoutine() {
    clipboard = null;
    targetNick = null;
    scrollDirection = 0;
  }

  private FakeDisplay display;

  private List menuList;

  private Command cancelCommand;

  private Command plainCommand;

  private Command inverseCommand;

  private Command underlineCommand;

  public Vector channels;

  public Vector channelKeys;

  private boolean inputActive;

  private TextBox textBox;

  private Command okCommand;

  public Vector queries;

  public Vector queryKeys;

  private Command boldCommand;

  private Command favoritesCommand;

  private Command colorCommand;

  private Command pasteNickCommand;

  private Command pasteCommand;

  public ChatWindow statusWindow;

  private Command backCommand;

  private Command actionCommand;

  private Command addCommand;

  private Command editCommand;

  private Command deleteCommand;

}
