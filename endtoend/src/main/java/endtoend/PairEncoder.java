/*
 * Accumulates name/value pairs as NUL-terminated byte strings and seals them with hybrid
 * encryption. done encrypts the buffer with a random 16-byte AES session key and that key with the
 * RSA key, packing both into one encoded string. The session key is kept in the object so that
 * unpack can decrypt a reply with it and split the result into a Hashtable; unpack therefore needs
 * done to have run first. Strings are turned to and from bytes with the platform default charset.
 */
package endtoend;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Random;

class PairEncoder {
  /**
   * Number of bytes of buffer holding pairs; update keeps it equal to buffer.length.
   */
  private int used;
  private byte[] buffer;

  private static String separator = "";

  static {
    PairEncoder.separator = PairEncoder.decode (PairEncoder.separator);
  }

  private static String decode (String ciphertext) {
    int length = ciphertext.length ();
    char[] plaintext = new char[length];
    for (int loop = 0; loop < length; loop++) {
      plaintext[loop] = (char) (((int) ciphertext.charAt (loop)) ^ 0x0000664a);
    }
    return (new String (plaintext));
  }

  PairEncoder () {
    used = 0;
    buffer = new byte[0];
  }

  /**
   * Set by done and read by unpack.
   */
  private byte[] sessionKey = null;

  /**
   * Pairs with a null or empty key are ignored; a null value is replaced by the separator string
   * before encoding.
   */
  void update (String key, String value) {
    byte[] tmp;
    int tmp_key_length;
    int tmp_value_length;

    if ((key != null) && (key.length () > 0)) {
      // Byte lengths, not char counts, size the copy, since a char can encode to several bytes.
      tmp_key_length = key.getBytes ().length;
      if (value == null) {
        value = PairEncoder.separator;
      }
      tmp_value_length = value.getBytes ().length;

      /* Add it to the buffer */
      tmp = new byte[used + tmp_key_length + tmp_value_length + 2];
      System.arraycopy (buffer, 0, tmp, 0, used);
      System.arraycopy (key.getBytes (), 0, tmp, used, tmp_key_length);
      used += tmp_key_length;
      // The NUL after key and value is what toHashtable splits on, so keys or values containing a
      // zero byte would break the pairing.
      tmp[used++] = '\0';
      System.arraycopy (value.getBytes (), 0, tmp, used, tmp_value_length);
      used += tmp_value_length;
      tmp[used++] = '\0';
      buffer = tmp;
    }
  }

  /**
   * Output layout before encoding: 2-byte big-endian RSA length, the RSA-encrypted session key,
   * then the AES frame; returns null when no RSA key is loaded.
   */
  String done (RsaKey rsakey) {
    byte[] encrypted;
    Random random;
    byte[] key;
    byte[] output;
    BigInteger bigint;

    if (rsakey == null) {
      return null;
    }

    random = new SecureRandom ();
    sessionKey = new byte[16];
    random.nextBytes (sessionKey);
    /* To avoid negative BigInteger */
    sessionKey[0] &= 0x7F;

    /* Use secret key and encrypt buffer */
    encrypted = AesCipher.encrypt (buffer, sessionKey, 1);

    /* Use public key and encrypt secret key */
    bigint = new BigInteger (sessionKey);
    // The RSA result is a two's-complement byte array, so its length can vary between calls and is
    // recorded in the header.
    key = rsakey.powMod (bigint).toByteArray ();

    /* Build a block */
    output = new byte[2 + key.length + encrypted.length];
    output[0] = (byte) ((key.length >> 8) & 0x00FF);
    output[1] = (byte) (key.length & 0x00FF);
    System.arraycopy (key, 0, output, 2, key.length);
    System.arraycopy (encrypted, 0, output, 2 + key.length, encrypted.length);

    return (StringCodec.encode (output));
  }

  String encryptBuffer (byte[] key) {
    return (StringCodec.encode (AesCipher.encrypt (buffer, key, 1)));
  }

  /**
   * Passing null to AesCipher.decrypt is not checked here: a bad reply gives null from
   * toHashtable.
   */
  Hashtable unpack (String input) {
    return (PairEncoder.toHashtable (AesCipher.decrypt (StringCodec.decode (input), sessionKey, 1)));
  }

  /**
   * Returns null for null or empty input; a trailing name with no value after it is dropped.
   */
  static Hashtable toHashtable (byte[] decrypted) {
    String name, value;
    Hashtable table;
    boolean last;
    int start, length;

    if ((decrypted != null) && (decrypted.length > 0)) {
      start = length = 0;
      last = true;
      name = PairEncoder.separator;
      table = new Hashtable ();

      /* Null-terminated strings alternate between names and values */
      for (int loop = 0; loop < decrypted.length; loop++) {
        // length counts the bytes since the previous NUL, so consecutive NULs yield an empty
        // string.
        if (decrypted[loop] == (byte) 0) {
          if (last) {
            name = new String (decrypted, start, length);
          }
          else {
            // A repeated name overwrites the earlier value in the table.
            table.put (name, new String (decrypted, start, length));
          }
          last = !last;
          start = loop + 1;
          length = 0;
        }
        else {
          length++;
        }
      }

      return (table);
    }
    else {
      return null;
    }
  }
}
