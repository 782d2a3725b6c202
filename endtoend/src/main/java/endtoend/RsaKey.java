/*
 * Holds an RSA public key as modulus and exponent and raises a number to that exponent modulo the
 * modulus. loadKey must be called before powMod gives a meaningful result, since the constructor
 * leaves both values at zero.
 */
package endtoend;

import java.math.BigInteger;

class RsaKey {
  private BigInteger modulus;
  private BigInteger exponent;

  private static String initialValue = "";

  static {
    RsaKey.initialValue = RsaKey.decode (RsaKey.initialValue);
  }

  private static String decode (String ciphertext) {
    int length = ciphertext.length ();
    char[] plaintext = new char[length];
    for (int loop = 0; loop < length; loop++) {
      plaintext[loop] = (char) (((int) ciphertext.charAt (loop)) ^ 0x00009795);
    }
    return (new String (plaintext));
  }

  /**
   * Zero modulus until loadKey succeeds.
   */
  RsaKey () {
    modulus = BigInteger.ZERO;
    exponent = BigInteger.ZERO;
  }

  /**
   * Plain modular exponentiation with no padding applied to the input.
   */
  BigInteger powMod (BigInteger input) {
    return (input.modPow (exponent, modulus));
  }

  /* Input: two 16-bit big-endian lengths, then the modulus and the exponent */
  void loadKey (byte[] input) throws EndtoEndException {
    byte[] tmp_modulus, tmp_exponent;
    int modulus_size, exponent_size;

    // Fewer than five bytes cannot hold the four-byte header plus any key material.
    if (input.length <= 4) {
      throw (new EndtoEndException ());
    }

    // The masks after the shifts clear the sign extension of input[0] and input[2], keeping both
    // sizes in 0..65535.
    modulus_size = (input[0] << 8) | (input[1] & 0x000000FF);
    exponent_size = (input[2] << 8) | (input[3] & 0x000000FF);
    modulus_size &= 0x0000FFFF;
    exponent_size &= 0x0000FFFF;

    // The header sizes must fit within the input, otherwise the copies below would run past its
    // end.
    if (input.length < 4 + modulus_size + exponent_size) {
      throw (new EndtoEndException ());
    }

    tmp_modulus = new byte[modulus_size];
    tmp_exponent = new byte[exponent_size];
    System.arraycopy (input, 4, tmp_modulus, 0, modulus_size);
    System.arraycopy (input, 4 + modulus_size, tmp_exponent, 0, exponent_size);

    // The bytes are read as two's complement, so a leading byte with its high bit set yields a
    // negative number.
    modulus = new BigInteger (tmp_modulus);
    exponent = new BigInteger (tmp_exponent);
  }
}
