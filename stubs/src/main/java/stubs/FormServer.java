/*
 * Stand-in for the web server that holds the RSA private key. With the JDK's own
 * RSA and AES, it opens the string that endtoend.EndtoEnd's done () returns and
 * seals its reply, the pairs that it read, back under the same session key.
 */
package stubs;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class FormServer {
  private RSAPublicKey publicKey;
  private RSAPrivateKey privateKey;
  private SecretKeySpec sessionKey;
  private Map<String, String> pairs;

  public FormServer () throws GeneralSecurityException {
    KeyPairGenerator generator = KeyPairGenerator.getInstance ("RSA");
    generator.initialize (2048);
    KeyPair pair = generator.generateKeyPair ();
    publicKey = (RSAPublicKey) pair.getPublic ();
    privateKey = (RSAPrivateKey) pair.getPrivate ();
  }

  /* The page parameter: 16-bit lengths of the modulus and the exponent, then their bytes */
  public String publicKey () {
    byte[] modulus = publicKey.getModulus ().toByteArray ();
    byte[] exponent = publicKey.getPublicExponent ().toByteArray ();
    ByteBuffer key = ByteBuffer.allocate (4 + modulus.length + exponent.length);
    key.putShort ((short) modulus.length).putShort ((short) exponent.length);
    key.put (modulus).put (exponent);
    return (Base64.getEncoder ().encodeToString (key.array ()));
  }

  /* A 16-bit length, the RSA-wrapped session key, then the AES blocks of the frame */
  public Map<String, String> open (String form) throws GeneralSecurityException {
    ByteBuffer input = ByteBuffer.wrap (Base64.getDecoder ().decode (form));
    byte[] wrapped = new byte[input.getShort () & 0xFFFF];
    input.get (wrapped);

    /* BigInteger drops leading zero bytes */
    byte[] unwrapped = new BigInteger (1, wrapped)
      .modPow (privateKey.getPrivateExponent (), privateKey.getModulus ()).toByteArray ();
    byte[] key = new byte[16];
    System.arraycopy (unwrapped, 0, key, 16 - unwrapped.length, unwrapped.length);
    sessionKey = new SecretKeySpec (key, "AES");

    Cipher cipher = Cipher.getInstance ("AES/ECB/NoPadding");
    cipher.init (Cipher.DECRYPT_MODE, sessionKey);
    byte[] frame = cipher.doFinal (input.array (), input.position (), input.remaining ());

    /* Data, padding, then the data's 32-bit length and CRC32 */
    ByteBuffer trailer = ByteBuffer.wrap (frame, frame.length - 8, 8);
    int length = trailer.getInt ();
    CRC32 crc = new CRC32 ();
    crc.update (frame, 0, length);
    if ((int) crc.getValue () != trailer.getInt ()) {
      throw (new GeneralSecurityException ("the form's CRC32 does not match"));
    }

    /* NUL-terminated names and values in turn */
    String[] parts = new String (frame, 0, length).split ("\0", -1);
    pairs = new LinkedHashMap<String, String> ();
    for (int loop = 0; loop + 1 < parts.length; loop += 2) {
      pairs.put (parts[loop], parts[loop + 1]);
    }
    return (pairs);
  }

  /* The pairs of the last form that it opened, framed and sealed with that form's session key */
  public String reply () throws GeneralSecurityException {
    StringBuilder data = new StringBuilder ();
    for (Map.Entry<String, String> pair : pairs.entrySet ()) {
      data.append (pair.getKey ()).append ('\0').append (pair.getValue ()).append ('\0');
    }
    byte[] bytes = data.toString ().getBytes ();
    CRC32 crc = new CRC32 ();
    crc.update (bytes);

    ByteBuffer frame = ByteBuffer.allocate ((bytes.length + 8 + 15) / 16 * 16);
    frame.put (bytes).position (frame.capacity () - 8);
    frame.putInt (bytes.length).putInt ((int) crc.getValue ());

    Cipher cipher = Cipher.getInstance ("AES/ECB/NoPadding");
    cipher.init (Cipher.ENCRYPT_MODE, sessionKey);
    return (Base64.getEncoder ().encodeToString (cipher.doFinal (frame.array ())));
  }
}
