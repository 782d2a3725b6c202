/*
 * Checks AesCipher against the JDK's AES. encrypt must give exactly the blocks that plain AES/ECB
 * makes of a hand-built frame, for 16- and 32-byte keys. decrypt must return the data from those
 * blocks, and null for blocks that are altered, cut short, empty or opened with the wrong key.
 */
package endtoend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.CRC32;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;

public class AesCipherTest {
  private static final byte[] data = "name\0Ada\0city\0Paris\0".getBytes ();

  private static byte[] key (int length) {
    byte[] key = new byte[length];
    for (int loop = 0; loop < length; loop++) {
      // A fixed pattern, so every run uses the same key; key (16) starts 11, 48, 85.
      key[loop] = (byte) (loop * 37 + 11);
    }
    return (key);
  }

  /* The frame: the 20 data bytes, 4 bytes of padding (its first 4 bytes), its length, its CRC32 */
  private static void assertStandardAes (byte[] key) throws Exception {
    CRC32 crc = new CRC32 ();
    crc.update (data);
    // 20 + 4 + 4 + 4 is 32 bytes, exactly two AES blocks.
    byte[] frame = ByteBuffer.allocate (32).put (data).put (data, 0, 4)
      .putInt (data.length).putInt ((int) crc.getValue ()).array ();
    // ECB with no padding enciphers each 16-byte block on its own, so a match means encrypt's
    // output is just this frame, block for block.
    Cipher cipher = Cipher.getInstance ("AES/ECB/NoPadding");
    cipher.init (Cipher.ENCRYPT_MODE, new SecretKeySpec (key, "AES"));

    byte[] sealed = AesCipher.encrypt (data, key, 1);
    assertArrayEquals (cipher.doFinal (frame), sealed);
    assertArrayEquals (data, AesCipher.decrypt (sealed, key, 1));
  }

  @Test
  public void encryptIsStandardAesAndDecryptReverses () throws Exception {
    assertStandardAes (key (16));
    assertStandardAes (key (32));
  }

  @Test
  public void decryptRefusesWhatItCannotOpen () {
    byte[] sealed = AesCipher.encrypt (data, key (16), 1);

    byte[] tampered = sealed.clone ();
    tampered[0] ^= 1;
    assertNull (AesCipher.decrypt (tampered, key (16), 1));
    assertNull (AesCipher.decrypt (Arrays.copyOf (sealed, sealed.length - 1), key (16), 1));
    // A 20-byte key is not an AES key length, and decrypt must still return null for it.
    assertNull (AesCipher.decrypt (sealed, key (20), 1));
    assertNull (AesCipher.decrypt (sealed.clone (), key (32), 1));
    assertNull (AesCipher.decrypt (new byte[0], key (16), 1));
  }
}
