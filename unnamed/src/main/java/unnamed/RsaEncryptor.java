/*
 * Raises a number to an exponent modulo a modulus, RSA style; both start parsed from a decoded
 * static string, and loadKey replaces them from a length-prefixed byte array.
 */
package unnamed;

import endtoend.EndtoEndException;

import java.math.BigInteger;

class RsaEncryptor {
    private BigInteger modulus = new BigInteger(keyText);
    private BigInteger exponent = new BigInteger(keyText);
    private static String keyText = "";

    static {
        // The static block runs before any instance exists, so the field initializers read the
        // decoded text.
        keyText = decodeString(keyText);
    }

    BigInteger encrypt(BigInteger input) {
        return input.modPow(this.exponent, this.modulus);
    }

    // Layout: 2-byte modulus length, 2-byte exponent length, modulus bytes, exponent bytes.
    void loadKey(byte[] input) throws EndtoEndException {
        if (input.length <= 4) throw new EndtoEndException();
        // Big-endian unsigned 16-bit size; the mask drops sign extension, so bytes 0x01,0x80 give
        // 384.
        int modulusSize = ((input[0] << 8) | (input[1] & 255)) & 65535;
        int exponentSize = ((input[2] << 8) | (input[3] & 255)) & 65535;
        // Bytes past both fields are ignored.
        if (input.length < modulusSize + 4 + exponentSize) throw new EndtoEndException();
        byte[] modulusBytes = new byte[modulusSize];
        byte[] exponentBytes = new byte[exponentSize];
        System.arraycopy(input, 4, modulusBytes, 0, modulusSize);
        System.arraycopy(input, modulusSize + 4, exponentBytes, 0, exponentSize);
        // Bytes are read as big-endian two's complement, so a high first bit makes the value
        // negative.
        this.modulus = new BigInteger(modulusBytes);
        this.exponent = new BigInteger(exponentBytes);
    }

    // XORs every character with a fixed mask.
    private static String decodeString(String str) {
        int length = str.length();
        char[] cArr = new char[length];
        for (int i = 0; i < length; i++) {
            cArr[i] = (char) (str.charAt(i) ^ 59689);
        }
        return new String(cArr);
    }
}
