/*
 * Keeps defaults in the fields until load replaces them from record 1 of the store "lirc", reading
 * in the exact order save writes: strings as UTF, the port and font size as ints, three booleans,
 * then a count followed by that many favourites. save writes the whole set each time, overwriting
 * record 1 or adding it when the store is empty. A failure while loading keeps the defaults for
 * the fields not yet read. addFavorite and removeFavorite save at once.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

// The user's settings and favourites, kept in one record of one record store.
public final class Settings {

  public String server = "localhost";
  public int port = 6667;
  public String nick = "lirc";
  public String quitMessage = "lirc v1.0";
  public String awaySuffix = "|away";
  public String addressTemplate = "$nick: ";
  public int fontSize = Font.SIZE_SMALL;
  public boolean fullScreen = false;
  public boolean showClock = true;
  public boolean formattingEnabled = true;
  public Vector favorites = new Vector();

  public void load() {
    try {
      RecordStore store = RecordStore.openRecordStore("lirc", true);
      // Record ids in a record store start at 1, so the first record added by save is record 1.
      if (store.getNumRecords() > 0) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        server = in.readUTF();
        port = in.readInt();
        nick = in.readUTF();
        quitMessage = in.readUTF();
        awaySuffix = in.readUTF();
        addressTemplate = in.readUTF();
        fontSize = in.readInt();
        fullScreen = in.readBoolean();
        showClock = in.readBoolean();
        formattingEnabled = in.readBoolean();
        // The list is rebuilt rather than added to, so loading twice does not double the
        // favourites.
        favorites = new Vector();
        for (int count = in.readInt(); count > 0; --count) {
          favorites.addElement(in.readUTF());
        }
      }
      store.closeRecordStore();
    } catch (Exception e) {
      // nothing saved yet, or unreadable: the defaults stay
    }
  }

  public void save() {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeUTF(server);
      out.writeInt(port);
      out.writeUTF(nick);
      out.writeUTF(quitMessage);
      out.writeUTF(awaySuffix);
      out.writeUTF(addressTemplate);
      out.writeInt(fontSize);
      out.writeBoolean(fullScreen);
      out.writeBoolean(showClock);
      out.writeBoolean(formattingEnabled);
      // The count is written ahead of the entries so that load knows how many strings to read.
      out.writeInt(favorites.size());
      for (int favorite = 0; favorite < favorites.size(); ++favorite) {
        out.writeUTF((String) favorites.elementAt(favorite));
      }
      byte[] record = bytes.toByteArray();
      RecordStore store = RecordStore.openRecordStore("lirc", true);
      if (store.getNumRecords() > 0) {
        // Overwrites the single record, so the store never holds more than one.
        store.setRecord(1, record, 0, record.length);
      } else {
        store.addRecord(record, 0, record.length);
      }
      store.closeRecordStore();
    } catch (Exception e) {
      // the phone's storage is full or unavailable: the settings last until the program ends
    }
  }

  public void addFavorite(String favorite) {
    favorites.addElement(favorite);
    save();
  }

  public void removeFavorite(String favorite) {
    // Removes only the first equal entry; addFavorite accepts duplicates, so one copy may remain.
    favorites.removeElement(favorite);
    save();
  }
}
