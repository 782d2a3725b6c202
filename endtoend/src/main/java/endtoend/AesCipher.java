/*
 * Encrypts and decrypts byte arrays with an AES block cipher built on AesCore and AesTables,
 * wrapping the data in a frame that carries its length and a CRC32. encrypt pads the data, expands
 * the key once and then encrypts each 16-byte block in place, applying the block cipher
 * cipher_size times per block. decrypt runs the same steps in reverse and then checks the frame
 * trailer, returning null when the length or checksum does not fit. Keys must be 16, 24 or 32
 * bytes, and the block is always four 32-bit columns.
 */
package endtoend;

import java.util.zip.CRC32;

class AesCipher {
  // Cipher block length, in bytes
  private static final short blockSize = 16;

  /**
   * Fills the state column by column: byte i goes to row i % rows, column i / rows, so with rows 4
   * byte 5 lands at row 1, column 1; the mask keeps each value in 0..255.
   */
  private static void bytesToState (
    byte[] input, short state[][], int rows, int columns) {
    for (int index = 0; index < rows * columns; index++) {
      state[index % rows][index / rows] = (short) (input[index] & 0xFF);
    }
  }

  private static void stateToBytes (
    byte[] input, short state[][], int rows, int columns) {
    for (int index = 0; index < rows * columns; index++) {
      input[index] = (byte) (state[index % rows][index / rows] & 0xFF);
    }
  }
  /**
   * Same column-major layout as bytesToState, but reads rows * columns bytes starting at offset,
   * so one call loads exactly one 16-byte block.
   */
  private static void blockToState (
    byte[] block, int offset, short state[][], int rows, int columns) {
    int index;

    for (index = 0; index < rows * columns; index++) {
      state[index % rows][index / rows] = (short) (block[index + offset] & 0xFF);
    }
  }

  private static void stateToBlock (
    byte[] block, int offset, short state[][], int rows, int columns) {
    int index;

    for (index = 0; index < rows * columns; index++) {
        block[index + offset] = (byte) (state[index % rows][index / rows] & 0xFF);
    }
  }

  /**
   * Each byte is printed without zero padding and followed by a space, so 0x0A appears as "a " and
   * the output is not fixed-width.
   */
  static String toHex (byte[] input) {
    int loop;
    StringBuffer buffer;

    buffer = new StringBuffer ();

    for (loop = 0; loop < input.length; loop++) {
      buffer.append (Integer.toHexString (((int) input[loop]) & 0xFF));
      buffer.append (' ');
    }

    return (buffer.toString ());
  }


  /* Pads the input to whole blocks and appends its length and CRC32 */
  private static byte[] encodeFrame (byte[] input) {
    int pad;
    int j, k;
    byte[] b;
    CRC32 crc;
    byte[] output;

    pad = 0;

    // The 8 extra bytes are the trailer: 4 for the length and 4 for the CRC32.
    j = input.length + 8;

    b = new byte[8];

    // Example: a 5-byte input gives j = 13 and pad = 3, so the output is 16 bytes; an 8-byte input
    // gives pad = 0; an empty input gives pad = 8.
    if (j % AesCipher.blockSize != 0) {
      pad = AesCipher.blockSize - j % AesCipher.blockSize;
    }

    output = new byte[input.length + pad + 8];

    // Length stored big-endian in the first four trailer bytes.
    b[0] = (byte) ((input.length >> 24) & 0x00FF);
    b[1] = (byte) ((input.length >> 16) & 0x00FF);
    b[2] = (byte) ((input.length >> 8) & 0x00FF);
    b[3] = (byte) (input.length & 0x00FF);
    crc = new CRC32 ();
    crc.update (input);
    // The CRC covers only the original input, not the padding, so decodeFrame can recompute it
    // over the first length bytes alone.
    k = (int) crc.getValue ();
    b[4] = (byte) ((k >> 24) & 0x00FF);
    b[5] = (byte) ((k >> 16) & 0x00FF);
    b[6] = (byte) ((k >> 8) & 0x00FF);
    b[7] = (byte) (k & 0x00FF);

    System.arraycopy (input, 0, output, 0, input.length);
    // Padding is filled with the leading input bytes; when the input is shorter than the pad, or
    // empty, the remaining pad bytes stay zero.
    System.arraycopy (input, 0, output, input.length, Math.min (pad, input.length));
    System.arraycopy (b, 0, output, input.length + pad, 8);

    return (output);
  }

  /* Strips the trailer; null if its length does not fit or the CRC32 does not match */
  private static byte[] decodeFrame (byte[] input) {
    int j, k;
    CRC32 crc;
    byte[] b;

    // Rebuilds the big-endian length and CRC from the last 8 bytes; the caller must pass at least
    // 8 bytes, which decrypt ensures by requiring whole nonempty blocks.
    j =  input[input.length - 8] & 0xFF;
    j = (j << 8) | (input[input.length - 7] & 0xFF);
    j = (j << 8) | (input[input.length - 6] & 0xFF);
    j = (j << 8) | (input[input.length - 5] & 0xFF);

    k =  input[input.length - 4] & 0xFF;
    k = (k << 8) | (input[input.length - 3] & 0xFF);
    k = (k << 8) | (input[input.length - 2] & 0xFF);
    k = (k << 8) | (input[input.length - 1] & 0xFF);

    // Rejects a length that would reach into the trailer or is negative, so a wrong key or
    // corrupted data returns null instead of throwing on the copy.
    if ((j < 0) || (j > input.length - 8)) {
      return (null);
    }

    b = new byte[j];

    System.arraycopy (input, 0, b, 0, j);
    crc = new CRC32 ();
    crc.reset ();
    crc.update (b);

    // The CRC is compared as a 32-bit int, matching the truncating cast encodeFrame used when it
    // stored it.
    if ((int) crc.getValue () != k) {
      b = null;
    }
    input = null;
    return (b);
  }

  private static String keyLengthError = "";
  private static String blockLengthError = "";

  static {
    AesCipher.keyLengthError   = AesCipher.decode (AesCipher.keyLengthError);
    AesCipher.blockLengthError = AesCipher.decode (AesCipher.blockLengthError);
  }

  /**
   * XORs every char with a fixed constant, so applying it twice gives back the original string.
   */
  private static String decode (String ciphertext) {
    int length = ciphertext.length ();
    char[] plaintext = new char[length];
    for (int loop = 0; loop < length; loop++) {
      plaintext[loop] = (char) (((int) ciphertext.charAt (loop)) ^ 0x00000e7d);
    }
    return (new String (plaintext));
  }

  /**
   * Returns a new framed and encrypted array, or null after printing a message when the key length
   * is not 16, 24 or 32; cipher_size is how many times each block goes through encryptBlock.
   */
  static byte[] encrypt (byte[] plaintext, byte[] input_key, int cipher_size) {
    short[][][] expanded_key;
    short[][] state, key;
    short key_size;
    short block_size;
    int blocks_to_encrypt;
    AesCore core;
    int loop;

    /* Key setup */
    core = new AesCore ();
    if ((input_key.length != 16) &&
        (input_key.length != 24) &&
        (input_key.length != 32)) {
      System.out.println (AesCipher.keyLengthError);
      return (null);
    }

    // Key length in 32-bit words: 4, 6 or 8.
    key_size = (short) (input_key.length / 4);
    key = new short[4][key_size];
    bytesToState (input_key, key, 4, key_size);

    /* Block setup */
    block_size = 4;
    // Framing first guarantees a whole number of blocks, so the loop below never reads past the
    // end.
    plaintext = encodeFrame (plaintext);

    /* Key expansion */
    expanded_key = new short[(key_size > block_size ? key_size : block_size) + 6 + 1][4][block_size];
    // The array has max(key words, 4) + 7 round keys, so the last index is the round count: 10, 12
    // or 14 for 16-, 24- or 32-byte keys.
    core.expandKey (key, expanded_key, key_size, block_size, (short) (expanded_key.length - 1));

    state = new short[4][block_size];
    blocks_to_encrypt = plaintext.length / AesCipher.blockSize;
    loop = 0;

    // Blocks are encrypted independently, each with the same expanded key, and written back into
    // the same array.
    while (blocks_to_encrypt-- > 0) {
      blockToState (plaintext, loop, state, 4, block_size);
      for (int nesting = 0; nesting < cipher_size; nesting++) {
        encryptBlock (
          state, expanded_key, block_size, (short) (expanded_key.length - 1));
      }
      stateToBlock (plaintext, loop, state, 4, block_size);
      loop += AesCipher.blockSize;
    }

    return (plaintext);
  }

  /**
   * Overwrites the ciphertext array in place with decrypted bytes, then strips the frame; returns
   * null for an empty or non-block-aligned input, a bad key length, or a failed frame check.
   */
  static byte[] decrypt (byte[] ciphertext, byte[] input_key, int cipher_size) {
    short[][][] expanded_key;
    short[][] state, key;
    short key_size;
    short block_size;
    int blocks_to_decrypt;
    AesCore core;
    int loop;

    /* Preliminary check */
    if ((ciphertext.length == 0) || (ciphertext.length % AesCipher.blockSize != 0)) {
      System.out.println (AesCipher.blockLengthError);
      return (null);
    }

    /* Key setup */
    core = new AesCore ();
    if ((input_key.length != 16) &&
        (input_key.length != 24) &&
        (input_key.length != 32)) {
      System.out.println (AesCipher.keyLengthError);
      return (null);
    }

    key_size = (short) (input_key.length / 4);
    key = new short[4][key_size];
    bytesToState (input_key, key, 4, key_size);

    /* Block setup */
    block_size = 4;

    /* Key expansion */
    expanded_key = new short[(key_size > block_size ? key_size : block_size) + 6 + 1][4][block_size];
    core.expandKey (key, expanded_key, key_size, block_size, (short) (expanded_key.length - 1));

    state = new short[4][block_size];
    blocks_to_decrypt = ciphertext.length / AesCipher.blockSize;
    loop = 0;

    while (blocks_to_decrypt-- > 0) {
      blockToState (ciphertext, loop, state, 4, block_size);
      // cipher_size must equal the value used by encrypt so that every block layer is removed.
      for (int nesting = 0; nesting < cipher_size; nesting++) {
        decryptBlock (
          state, expanded_key, block_size, (short) (expanded_key.length - 1));
      }
      stateToBlock (ciphertext, loop, state, 4, block_size);
      loop += AesCipher.blockSize;
    }

    // A wrong key makes the trailer random, and decodeFrame then almost always returns null rather
    // than garbage.
    return (decodeFrame (ciphertext));
  }

  /**
   * Standard round order: initial key XOR, rounds - 1 full rounds, and a last round that leaves
   * out MixColumns.
   */
  private static void encryptBlock (
    short[][] state, short[][][] expanded_key, short block_size, short rounds) {
    AesCore core;

    core = new AesCore ();

    core.xorState (state, expanded_key[0], block_size);
    for (int round = 1; round < rounds; round++) {
      core.subBytes (state, AesTables.sbox, block_size);
      core.shiftRows (state, (short) 0, block_size);
      core.mixColumns (state, block_size);
      core.xorState (state, expanded_key[round], block_size);
    }
    core.subBytes (state, AesTables.sbox, block_size);
    core.shiftRows (state, (short) 0, block_size);
    core.xorState (state, expanded_key[rounds], block_size);
  }

  /**
   * Runs encryptBlock backwards: round keys from last to first, inverse S-box, right shifts via
   * flag 1, and inverse MixColumns in every round but the outer two.
   */
  private static void decryptBlock (
    short[][] state, short[][][] expanded_key, short block_size, short rounds) {
    AesCore core;

    core = new AesCore ();

    core.xorState (state, expanded_key[rounds], block_size);
    core.subBytes (state, AesTables.inverseSbox, block_size);
    core.shiftRows (state, (short) 1, block_size);
    for (int round = rounds - 1; round > 0; round--) {
      core.xorState (state, expanded_key[round], block_size);
      core.invMixColumns (state, block_size);
      core.subBytes (state, AesTables.inverseSbox, block_size);
      core.shiftRows (state, (short) 1, block_size);
    }
    core.xorState (state, expanded_key[0], block_size);
  }
}
