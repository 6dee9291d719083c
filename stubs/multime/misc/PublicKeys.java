// Stand-in for the outside multitasking runtime: the key handlers it calls on a canvas.
package multime.misc;

public interface PublicKeys {

  void __keyPressed(int keyCode);

  void __keyReleased(int keyCode);

  void __keyRepeated(int keyCode);
}
