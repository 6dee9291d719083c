package lirc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class ConnectTest extends PhoneTest {

  @Test
  public void connectingShowsTheStatusWindow() {
    assertSame(canvas, current());
    assertEquals("Статус", canvas.activeWindow().name);
  }

  @Test
  public void serverClosingBringsTheFormBack() throws Exception {
    client.close();
    waitFor(() -> current() == IrcConnection.statusWindow);
  }
}
