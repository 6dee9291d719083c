// Stand-in for the outside multitasking runtime's display: hands every screen on to the MIDlet's own Display.
package multime;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class FakeDisplay {

  private final Display display;

  private FakeDisplay(Display display) {
    this.display = display;
  }

  public static FakeDisplay getDisplay(MIDlet midlet) {
    return new FakeDisplay(Display.getDisplay(midlet));
  }

  public void setCurrent(Displayable screen) {
    display.setCurrent(screen);
  }
}
