/*
 * Applet that collects name/value pairs from the page, encrypts them for a public RSA key supplied
 * as an applet parameter, and can decrypt a reply into a lookup table. init must run first to load
 * the key; update adds pairs, done produces the encrypted string, and unpack followed by get reads
 * a reply. All the work is handed to a single PairEncoder, whose session key links done to a later
 * unpack.
 */
package endtoend;

import java.applet.Applet;
import java.util.Hashtable;

public class EndtoEnd extends Applet {
  private static String param_name = "";
  private static String banner     = "";

  static {
    EndtoEnd.param_name = EndtoEnd.decode (EndtoEnd.param_name);
    EndtoEnd.banner     = EndtoEnd.decode (EndtoEnd.banner);
  }

  private static String decode (String ciphertext) {
    int length = ciphertext.length ();
    char[] plaintext = new char[length];
    for (int loop = 0; loop < length; loop++) {
      plaintext[loop] = (char) (((int) ciphertext.charAt (loop)) ^ 0x0001749b);
    }
    return (new String (plaintext));
  }

  private RsaKey     rsakey     = null;
  private PairEncoder encoder    = new PairEncoder ();
  private Hashtable  parameters = null;

  /**
   * If the parameter is absent or fails to load, rsakey stays or becomes null, and done then
   * returns null.
   */
  public void init () {
    String     trusted_html  = null;

    trusted_html = getParameter (EndtoEnd.param_name);
    if (trusted_html != null) {
      rsakey = new RsaKey ();
      try {
        rsakey.loadKey (StringCodec.decode (trusted_html));
      }
      catch (Exception e) {
        rsakey = null;
        e.printStackTrace ();
      }
    }

    System.out.println (EndtoEnd.banner);
  }

  public void update (String key, String value) {
    encoder.update (key, value);
  }

  /**
   * Each call generates a fresh session key, replacing the one a previous call left for unpack.
   */
  public String done () {
    return (encoder.done (rsakey));
  }

  public void unpack (String param_string) {
    parameters = encoder.unpack (param_string);
  }

  /**
   * Returns null until unpack has produced a table, and for names not in it.
   */
  public String get (String name) {
    return ((parameters == null) ? null : (String) parameters.get (name));
  }
}
