package unnamed;

// While pending, the next line typed in the message box answers a question instead of being sent.
public final class InputRequest {

  public static boolean pending;

  public static String response;
}
