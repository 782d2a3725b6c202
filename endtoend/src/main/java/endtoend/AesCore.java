/*
 * Implements the AES round transformations and key schedule on a state held as a 4-row array of
 * 16-bit values, one column per 32-bit word. AesCipher calls expandKey once per message and then
 * the round steps per block, in the order encryption or decryption needs. Byte substitution and
 * field multiplication are delegated to an AesTables instance created with each AesCore, and the
 * S-boxes, shift offsets and round constants are read from static AesTables data.
 */
package endtoend;

class AesCore {
  /**
   * Supplies substitute and multiply for the round steps and the key schedule.
   */
  AesTables tables;

  AesCore () {
    tables = new AesTables ();
  }

  /**
   * XORs a round key and the current state
   *
   * @param  state     Current state
   * @param  round_key Round key
   * @param  block_size The block size, in 32-bit words
   */
  void xorState (short[][] state, short[][] round_key, short block_size) {
    int loop1, loop2;

    for (loop1 = 0; loop1 < 4; loop1++) {
      for (loop2 = 0; loop2 < block_size; loop2++) {
        state[loop1][loop2] ^= round_key[loop1][loop2];
      }
    }
  }

  /**
   * Rotates some given state of an array by some numbers
   * of elements to the left
   *
   * @param  array       Array to work on
   * @param  rotations   the number of elements to rotate
   * @param  offset      How far we should rotate
   */
  private void rotateWord (short[] array, int rotations, int offset) {
    int index;
    short first;

    // Each pass moves every element one place left and puts the former first element at the end,
    // over the first rotations elements.
    for (index = 0, first = array[index++]; index <= rotations - 1; index++) {
      array[index - 1] = array[index];
    }
    array[index - 1] = first;
    // Recursion repeats the single rotation, so offset n yields n rotations for any n of at least
    // 1.
    if (--offset > 0) {
      rotateWord (array, rotations, offset);
    }
    return;
  }

  /**
   * Row 0 is never moved; rows 1 to 3 are rotated by table offsets chosen by block size and by
   * inverse_cipher_flag (0 for encryption, 1 for decryption).
   */
  void shiftRows (
    short[][] state, short inverse_cipher_flag, short block_size) {
    int c1, c2, c3;

    /* Row offsets depend on the block size and the direction */
    c1 = AesTables.shiftOffsets [(block_size - 4) >> 1][1][inverse_cipher_flag];
    c2 = AesTables.shiftOffsets [(block_size - 4) >> 1][2][inverse_cipher_flag];
    c3 = AesTables.shiftOffsets [(block_size - 4) >> 1][3][inverse_cipher_flag];

    // For block_size 4 the table index (4 - 4) >> 1 is 0, and the modulo keeps each offset below
    // the row length.
    rotateWord (state[1], block_size, c1 % block_size);
    rotateWord (state[2], block_size, c2 % block_size);
    rotateWord (state[3], block_size, c3 % block_size);
  }

  /**
   * The S-box passed in sets the direction: AesTables.sbox for encryption, AesTables.inverseSbox
   * for decryption.
   */
  void subBytes (short[][] state, byte[] sbox, short block_size) {
    int loop;

    for (loop = 0; loop < block_size; loop++) {
      state[0][loop] = tables.substitute (sbox, state[0][loop]);
      state[1][loop] = tables.substitute (sbox, state[1][loop]);
      state[2][loop] = tables.substitute (sbox, state[2][loop]);
      state[3][loop] = tables.substitute (sbox, state[3][loop]);
    }
  }

  /**
   * Each output byte combines the whole column with coefficients 2, 3, 1, 1 rotated by row, using
   * field multiplication and XOR as addition.
   */
  void mixColumns (short[][] state, short block_size) {
    short[][] temp_state;
    int i, j;

    // A separate buffer is needed because every output byte reads four input bytes of its column;
    // writing in place would feed already changed values into later rows.
    temp_state = new short[4][block_size];

    for (i = 0; i < 4; i++) {
      for (j = 0; j < block_size; j++) {
        temp_state[i][j] = (short)
          (tables.multiply ((short) 2, state[i][j]) ^
           tables.multiply ((short) 3, state[(i + 1) % 4][j]) ^
           tables.multiply ((short) 1, state[(i + 2) % 4][j]) ^
           tables.multiply ((short) 1, state[(i + 3) % 4][j]));
      }
    }

    for (j = 0; j < block_size; j++) {
      state[0][j] = temp_state[0][j];
      state[1][j] = temp_state[1][j];
      state[2][j] = temp_state[2][j];
      state[3][j] = temp_state[3][j];
    }
  }

  /**
   * Same scheme as mixColumns with the inverse coefficients 14, 11, 13, 9, which undo it exactly.
   */
  void invMixColumns (short[][] state, short block_size) {
    short[][] temp_state;
    int i, j;

    temp_state = new short[4][block_size];

    for (i = 0; i < 4; i++) {
      for (j = 0; j < block_size; j++) {
        temp_state[i][j] = (short)
          (tables.multiply ((short) 14, state[i][j]) ^
           tables.multiply ((short) 11, state[(i + 1) % 4][j]) ^
           tables.multiply ((short) 13, state[(i + 2) % 4][j]) ^
           tables.multiply ((short) 9, state[(i + 3) % 4][j]));
      }
    }

    for (j = 0; j < block_size; j++) {
      state[0][j] = temp_state[0][j];
      state[1][j] = temp_state[1][j];
      state[2][j] = temp_state[2][j];
      state[3][j] = temp_state[3][j];
    }
  }

  /**
   * Produces (cipher_size + 1) * block_size words, where cipher_size is the round count; for a
   * 16-byte key that is 11 round keys of 4 words, 44 in all.
   */
  int expandKey (
    short[][] input_key, short[][][] expanded_key, short key_size,
    short block_size, short cipher_size) {
    int i, j, rcon_index, count;
    short[][] temp;

    rcon_index = count = 0;
    // temp holds the last key_size words produced and is updated in place each batch.
    temp = new short[4][key_size];

    /* Copy input key */
    for (i = 0; i < key_size; i++) {
      for (j = 0; j < 4; j++) {
        temp[j][i] = input_key[j][i];
      }
    }

    /* Fill expanded key with algorithm specific size */
    for (i = 0; i < key_size && count < (cipher_size + 1) * block_size; i++, count++) {
      for (j = 0; j < 4; j++) {
        // Word number count goes to round key count / block_size, column count % block_size.
        expanded_key[count / block_size][j][count % block_size] = temp[j][i];
      }
    }

    /* Expand state */
    while (count < (cipher_size + 1) * block_size) {
      for (i = 0; i < 4; i++) {
        // Reading row (i + 1) of the last word rotates it by one byte while it is substituted,
        // giving the schedule's rotate-and-substitute step for the first word of each batch.
        temp[i][0] ^= tables.substitute (AesTables.sbox, temp[(i + 1) % 4][key_size - 1]);
      }
      // Each batch uses the next round constant, applied to the top byte only.
      temp[0][0] ^= AesTables.rcon[rcon_index++];

      // Every later word is the XOR of the new word before it and the same word of the previous
      // batch.
      if (key_size != 8) {
        for (j = 1; j < key_size; j++) {
          for (i = 0; i < 4; i++) {
            temp[i][j] ^= temp[i][j - 1];
          }
        }
      }
      else {
        for (j = 1; j < key_size / 2; j++) {
          for (i = 0; i < 4; i++) {
            temp[i][j] ^= temp[i][j - 1];
          }
        }
        for (i = 0; i < 4; i++) {
          // For 8-word keys the fifth word also gets an S-box substitution of the word before it,
          // without rotation or round constant.
          temp[i][key_size / 2] ^= tables.substitute (AesTables.sbox, temp[i][key_size / 2 - 1]);
        }
        for (j = key_size / 2 + 1; j < key_size; j++) {
          for (i = 0; i < 4; i++) {
            temp[i][j] ^= temp[i][j - 1];
          }
        }
      }

      // The count limit stops the last batch early when the total is not a multiple of key_size.
      for (i = 0; i < key_size && count < (cipher_size + 1) * block_size; i++, count++) {
        for (j = 0; j < 4; j++) {
          expanded_key[count / block_size][j][count % block_size] = temp[j][i];
        }
      }
    }

    // Always returns 0; callers ignore the value.
    return (0);
  }
}
