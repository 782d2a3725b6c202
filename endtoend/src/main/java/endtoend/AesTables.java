package endtoend;

/* Rijndael's S-boxes, round constants and row offsets, and its product in GF(2^8) */
class AesTables {
  static final byte[] sbox = new byte[256];
  static final byte[] inverseSbox = new byte[256];

  static final short[] rcon = {
    0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, 0x80, 0x1b, 0x36
  };

  /* Left rotation of each row, for blocks of 4, 6 and 8 words: { cipher, inverse cipher } */
  static final short[][][] shiftOffsets = {
    { {0, 0}, {1, 3}, {2, 2}, {3, 1} },
    { {0, 0}, {1, 5}, {2, 4}, {3, 3} },
    { {0, 0}, {1, 7}, {3, 5}, {4, 4} }
  };

  static {
    AesTables tables;
    int inverse, value;

    tables = new AesTables ();

    for (int loop = 0; loop < 256; loop++) {
      /* Multiplicative inverse, 0 for 0 */
      inverse = 0;
      if (loop != 0) {
        for (inverse = 1; tables.multiply ((short) loop, (short) inverse) != 1; inverse++);
      }

      /* Affine transform */
      value = inverse ^ 0x63;
      for (int bit = 1; bit <= 4; bit++) {
        value ^= ((inverse << bit) | (inverse >> (8 - bit))) & 0xFF;
      }

      AesTables.sbox[loop] = (byte) value;
      AesTables.inverseSbox[value] = (byte) loop;
    }
  }

  short substitute (byte[] table, short value) {
    return ((short) (table[value & 0xFF] & 0xFF));
  }

  short multiply (short a, short b) {
    int product, factor;

    product = 0;
    factor = a & 0xFF;

    for (int loop = b & 0xFF; loop != 0; loop >>= 1) {
      if ((loop & 1) != 0) {
        product ^= factor;
      }
      factor <<= 1;
      if ((factor & 0x100) != 0) {
        factor ^= 0x11B;
      }
    }

    return ((short) product);
  }
}
