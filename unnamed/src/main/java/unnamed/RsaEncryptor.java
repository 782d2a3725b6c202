package unnamed;

import endtoend.EndtoEndException;

import java.math.BigInteger;

class RsaEncryptor {
    private BigInteger modulus = new BigInteger(keyText);
    private BigInteger e = new BigInteger(keyText);
    private static String keyText = "";

    static {
        keyText = decodeString(keyText);
    }

    BigInteger encrypt(BigInteger bigInteger) {
        return bigInteger.modPow(this.e, this.modulus);
    }

    // Layout: 2-byte modulus length, 2-byte exponent length, modulus bytes, exponent bytes.
    void loadKey(byte[] bArr) throws EndtoEndException {
        if (bArr.length <= 4) throw new EndtoEndException();
        int i = ((bArr[0] << 8) | (bArr[1] & 255)) & 65535;
        int i2 = ((bArr[2] << 8) | (bArr[3] & 255)) & 65535;
        if (bArr.length < i + 4 + i2) throw new EndtoEndException();
        byte[] bArr2 = new byte[i];
        byte[] bArr3 = new byte[i2];
        System.arraycopy(bArr, 4, bArr2, 0, i);
        System.arraycopy(bArr, i + 4, bArr3, 0, i2);
        this.modulus = new BigInteger(bArr2);
        this.e = new BigInteger(bArr3);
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
