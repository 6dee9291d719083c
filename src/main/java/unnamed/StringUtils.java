package unnamed;

import java.util.Vector;

public final class StringUtils {

  // the $-codes typed by the user and the IRC control characters they stand for
  private static final String[] CODES = {"$b", "$c", "$u", "$r", "$o"};
  private static final String[] CONTROLS = {"\u0002", "\u0003", "\u001F", "\u0016", "\u000F"};

  public static boolean isFullScreenSupported() {
    String profiles = System.getProperty("microedition.profiles");
    return profiles != null && profiles.indexOf("MIDP-2") != -1;
  }

  public static String strip(String text, String[] parts) {
    for (int part = 0; part < parts.length; ++part) {
      text = replace(text, parts[part], "");
    }
    return text;
  }

  public static String[] split(String text, String separator) {
    Vector pieces = new Vector();
    int start = 0;
    int end;
    while ((end = text.indexOf(separator, start)) != -1) {
      pieces.addElement(text.substring(start, end));
      start = end + separator.length();
    }
    pieces.addElement(text.substring(start));
    String[] result = new String[pieces.size()];
    pieces.copyInto(result);
    return result;
  }

  public static boolean isChannel(String name) {
    return name.length() > 0 && "#&+!".indexOf(name.charAt(0)) != -1;
  }

  public static String replace(String text, String from, String to) {
    StringBuffer result = new StringBuffer();
    int start = 0;
    int end;
    while ((end = text.indexOf(from, start)) != -1) {
      result.append(text.substring(start, end)).append(to);
      start = end + from.length();
    }
    return result.append(text.substring(start)).toString();
  }

  public static String encodeFormatting(String text) {
    for (int code = 0; code < CODES.length; ++code) {
      text = replace(text, CODES[code], CONTROLS[code]);
    }
    return text;
  }

  public static String decodeFormatting(String text) {
    for (int code = 0; code < CODES.length; ++code) {
      text = replace(text, CONTROLS[code], CODES[code]);
    }
    return text;
  }
}
