/*
 * Checks that loadKey refuses bytes shorter than the lengths they declare, and that powMod on a
 * loaded key raises a number to its exponent modulo its modulus.
 */
package endtoend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import org.junit.Test;

public class RsaKeyTest {
  private static void assertRefused (byte[] input) {
    try {
      new RsaKey ().loadKey (input);
      fail ();
    }
    catch (EndtoEndException e) {
    }
  }

  @Test
  public void loadKeyRefusesInputShorterThanItsLayout () {
    assertRefused (new byte[] {0, 1, 0, 1});
    // Declares a 2-byte modulus and a 1-byte exponent, 3 bytes in all, but only 2 follow.
    assertRefused (new byte[] {0, 2, 0, 1, 77, 3});
  }

  @Test
  public void loadedKeyRaisesToItsExponent () throws Exception {
    BigInteger modulus = BigInteger.valueOf (3233);
    RsaKey key = new RsaKey ();
    key.loadKey (new byte[] {0, 2, 0, 1, 0x0C, (byte) 0xA1, 17});
    // 0x0CA1 is 3233 and the exponent is 17, so 65 must become 2790.
    assertEquals (BigInteger.valueOf (65).modPow (BigInteger.valueOf (17), modulus),
                  key.powMod (BigInteger.valueOf (65)));
  }
}
