/*
 * Computes MD5 digests incrementally. Input bytes are packed little-endian into the 16-word block
 * in, and each completed 64-byte block is folded into the four chaining words in buf by transform.
 * engineDigest pads the message, appends its bit length, serializes buf and then resets, so one
 * instance can hash one message after another. nBytes gives both the position inside the current
 * block and the final length.
 */
package com.adobe.fdf.filters;

public class MD5 implements Cloneable {
  private int[] in;
  private int[] buf;
  private int[] work;
  private int nBytes;
  private static final char[] hexTable;
  /**
   * Tables for the 64 steps of transform: for step j, addTab gives the constant that is added,
   * permTab the word of in that is mixed in, and shiftTab the left-rotation amount.
   */
  private static final int[] addTab;
  private static final byte[] permTab;
  private static final byte[] shiftTab;
  private static final byte[] padding;

  static {
    hexTable = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    addTab = new int[]{-680876936, -389564586, 606105819, -1044525330, -176418897, 1200080426, -1473231341, -45705983, 1770035416, -1958414417, -42063, -1990404162, 1804603682, -40341101, -1502002290, 1236535329, -165796510, -1069501632, 643717713, -373897302, -701558691, 38016083, -660478335, -405537848, 568446438, -1019803690, -187363961, 1163531501, -1444681467, -51403784, 1735328473, -1926607734, -378558, -2022574463, 1839030562, -35309556, -1530992060, 1272893353, -155497632, -1094730640, 681279174, -358537222, -722521979, 76029189, -640364487, -421815835, 530742520, -995338651, -198630844, 1126891415, -1416354905, -57434055, 1700485571, -1894986606, -1051523, -2054922799, 1873313359, -30611744, -1560198380, 1309151649, -145523070, -1120210379, 718787259, -343485551};

    permTab = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 1, 6, 11, 0, 5, 10, 15, 4, 9, 14, 3, 8, 13, 2, 7, 12, 5, 8, 11, 14, 1, 4, 7, 10, 13, 0, 3, 6, 9, 12, 15, 2, 0, 7, 14, 5, 12, 3, 10, 1, 8, 15, 6, 13, 4, 11, 2, 9};

    shiftTab = new byte[]{7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20, 4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23, 6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21};

    padding = new byte[64];
    padding[0] = -128;
  }

  public void reset() {
    this.engineReset();
  }

  public void update(byte[] b, int offset, int length) {
    this.engineUpdate(b, offset, length);
  }

  public void update(byte[] input) {
    this.engineUpdate(input, 0, input.length);
  }

  public void update(byte input) {
    this.engineUpdate(input);
  }

  public byte[] digest() {
    return this.engineDigest();
  }

  public byte[] digest(byte[] input) {
    this.update(input);
    return this.engineDigest();
  }

  /**
   * Writes upper-case hex, high nibble first, two characters per byte, so {0x0F, -1} gives 0FFF.
   * The & 15 drops the sign bits that a negative byte carries into >>>.
   */
  public static String toString(byte[] b) {
    if (b == null) {
      return "null";
    } else {
      char[] c = new char[b.length << 1];
      int i = b.length;

      while (i-- > 0) {
        c[i << 1] = hexTable[b[i] >>> 4 & 15];
        c[(i << 1) + 1] = hexTable[b[i] & 15];
      }

      return new String(c, 0, c.length);
    }
  }

  public static boolean isEqual(byte[] digestA, byte[] digestB) {
    if (digestA == digestB) {
      return true;
    } else if (digestA != null && digestB != null && digestA.length == digestB.length) {
      int i = digestA.length;

      do {
        if (i-- <= 0) {
          return true;
        }
      } while (digestA[i] == digestB[i]);

      return false;
    } else {
      return false;
    }
  }

  /**
   * Needs a complete block in in. It runs four rounds of 16 steps on a copy of the chaining words,
   * then adds the result into buf.
   */
  private void transform() {
    System.arraycopy(this.buf, 0, this.work, 0, this.buf.length);

    for (int r = 0; r < 4; ++r) {
      int e = r << 4;
      int e2 = e + 16;

      for (int j = e; j < e2; ++j) {
        // k cycles 0, 3, 2, 1, so each step rewrites one working word and reads the other three in
        // rotating order; for example, j = 1 gives k = 3, with x, y and zz taken from words 0, 1
        // and 2.
        int k = -j & 3;
        int x = this.work[k + 1 & 3];
        int y = this.work[k + 2 & 3];
        int zz = this.work[k + 3 & 3];
        byte off = shiftTab[j];
        int m;
        switch (r) {
          case 0:
            m = x & y | ~x & zz;
            break;
          case 1:
            m = x & zz | y & ~zz;
            break;
          case 2:
            m = x ^ y ^ zz;
            break;
          default:
            m = y ^ (x | ~zz);
        }

        m += this.in[permTab[j]] + addTab[j] + this.work[k];
        this.work[k] = (m << off | m >>> 32 - off) + x;
      }
    }

    for (int r = 0; r < 4; ++r) {
      this.buf[r] += this.work[r];
    }

  }

  public String getAlgorithm() {
    return "MD5";
  }

  public final synchronized void engineReset() {
    this.nBytes = 0;
    this.buf[0] = 1732584193;
    this.buf[1] = -271733879;
    this.buf[2] = -1732584194;
    this.buf[3] = 271733878;
  }

  public MD5() {
    this.in = new int[16];
    this.buf = new int[4];
    this.work = new int[this.buf.length];
    this.nBytes = 0;
    this.reset();
  }

  public final synchronized void engineUpdate(byte b) {
    // Each byte enters at the top of its word and pushes earlier bytes down, so bytes 01 02 03 04
    // end up as 0x04030201.
    int off = this.nBytes++ & 63;
    int s = off >>> 2;
    this.in[s] = this.in[s] >>> 8 | (b & 255) << 24;
    if (off == 63) {
      this.transform();
    }

  }

  /**
   * Takes input in chunks that never cross a block boundary. Aligned chunks are packed a word at a
   * time after rounding down to a multiple of four. Misaligned bytes go in one at a time, and a
   * run longer than 12 is cut to reach the next word boundary; for example, l = 5 with 59 bytes
   * left takes 3 bytes.
   */
  public final synchronized void engineUpdate(byte[] b, int inOff, int inLen) {
    while (inLen > 0) {
      int l = this.nBytes & 63;
      int length = Math.min(inLen, 64 - l);
      int a = inOff - l;
      if ((l & 3) == 0 && length >= 4) {
        length &= -4;
        int x = l + length;

        for (int bb = l; bb < x; bb += 4) {
          this.in[bb >> 2] = b[a + bb] & 255 | (b[a + bb + 1] & 255) << 8 | (b[a + bb + 2] & 255) << 16 | (b[a + bb + 3] & 255) << 24;
        }
      } else {
        if (length > 12) {
          length = 4 - (l & 3);
        }

        int x = l + length;

        for (int bb = l; bb < x; ++bb) {
          this.in[bb >> 2] = this.in[bb >> 2] >>> 8 | (b[a + bb] & 255) << 24;
        }
      }

      inLen -= length;
      this.nBytes += length;
      inOff = a + (l + length);
      if ((this.nBytes & 63) == 0) {
        this.transform();
      }
    }

  }

  /**
   * Pads until the block position is 56, spilling into an extra block when needed: n = 10 adds 46
   * bytes, and n = 60 adds 60. Words 14 and 15 then take the bit length, low word first, computed
   * from the count saved before padding.
   */
  public final synchronized byte[] engineDigest() {
    int ll = this.nBytes;
    int n = this.nBytes & 63;
    int leftpad = (n < 56 ? 56 : 120) - n;
    this.engineUpdate(padding, 0, leftpad);
    this.in[14] = ll << 3;
    this.in[15] = ll >>> 29;
    this.transform();
    byte[] dig = new byte[16];

    for (int i = 0; i < 16; ++i) {
      dig[i] = (byte) (this.buf[i >> 2] >>> ((i & 3) << 3) & 255);
    }

    this.engineReset();
    return dig;
  }

  /**
   * The copy keeps the partial block, the chaining words and the count, so it can finish the same
   * message on its own; work is scratch and gets a new array.
   */
  public synchronized Object clone() {
    try {
      MD5 cpy = (MD5) super.clone();
      cpy.in = this.in.clone();
      cpy.buf = this.buf.clone();
      cpy.work = new int[this.work.length];
      return cpy;
    } catch (CloneNotSupportedException e) {
      throw new InternalError();
    }
  }
}
