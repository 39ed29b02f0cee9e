/*
 * fill expands run-length data from inBuf into outBuf. It stops when room runs low, when the 0x80
 * end marker appears, or when input ends early, in which case it records a format exception.
 */
package com.adobe.fdf.filters;

import java.io.InputStream;

/* Runlength Decode
 */
public class RunLengthInputStream extends DecodeInputStream {
  private static final int ED = 0x80;  // end of data

  private boolean repeat;
  private int count;
  private int repeatChar;

  public RunLengthInputStream (InputStream in, int inBlkSize, int outBlkSize, FilterParams p) {
    super(in, inBlkSize, outBlkSize, ED, p);
  }
  public RunLengthInputStream (InputStream in, FilterParams p) {
    super(in, ED, p);
  }
  public RunLengthInputStream (InputStream in) {
    this(in, null);
  }
  
  public void fill () {
    int c,t;

    // Keeps at least 128 bytes free, the most that one run can produce.
    while (outCount <= outBuf.length-ED &&
           !pendingEOF && pendingException==null ) {
      if (inCount <= inPos) {
        if ( !fillInputBuffer() ) {
          pendingException = new FilterDataFormatException("RunLength missing EOF");
          break;
        }
      }
      c = inBuf[inPos++]&0xFF;
      if (c == ED) {
        pendingEOF = true;
        break;
      } else if (c <= ED) {  // run of single chars
        // A length byte c from 0 to 127 copies the next c + 1 bytes literally, so c = 0 copies one
        // byte.
        for (t = c; t-->=0; ) {
          if (inCount <= inPos  &&!fillInputBuffer()) {
            pendingException = new FilterDataFormatException("RunLength no run char");
            return;
          }
          outBuf[outCount++] = inBuf[inPos++];
        }
      } else {              // run of repeated chars
        // Bytes 129 to 255 repeat the next byte 257 - c times: t = 256 - c and the loop runs t + 1
        // times, so 255 gives 2 copies and 129 gives 128.
        t = 0x100 - c;
        if (inCount <= inPos && !fillInputBuffer()) {
          pendingException = new FilterDataFormatException("RunLength no repeat char");
          break;
        }
        c = inBuf[inPos++]&0xFF;
        while (t-->=0) {
          outBuf[outCount++] = (byte)c;
        }
      }
    }

  }

}
