package endtoend;

import java.util.Base64;

/* The text that a web page carries for the sealed bytes: Base64 */
class StringCodec {
  static String encode (byte[] input) {
    return (Base64.getEncoder ().encodeToString (input));
  }

  static byte[] decode (String input) {
    return (Base64.getDecoder ().decode (input));
  }
}
