// Stand-in for the outside multitasking runtime: one application runs alone, so commands and keys go straight to it.
package multime;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import multime.misc.PublicKeys;

public final class MultiME {

  public static void classLoaded(String name) {
  }

  public static boolean previewCommandAction(Displayable screen, Command command, Displayable source) {
    return false;
  }

  public static void globalKeyPressed(Canvas canvas, int keyCode) {
    ((PublicKeys) canvas).__keyPressed(keyCode);
  }

  public static void globalKeyReleased(Canvas canvas, int keyCode) {
    ((PublicKeys) canvas).__keyReleased(keyCode);
  }

  public static void globalKeyRepeated(Canvas canvas, int keyCode) {
    ((PublicKeys) canvas).__keyRepeated(keyCode);
  }
}
