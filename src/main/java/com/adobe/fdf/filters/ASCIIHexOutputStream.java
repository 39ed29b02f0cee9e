/*
 * Encodes each byte as two uppercase hex digits, starting a new CRLF line before any pair that
 * would pass column 64; close appends the '>' end marker and closes the sink.
 */
package com.adobe.fdf.filters;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ASCIIHexOutputStream extends FilterOutputStream {
  private int NEWLINE_EVERY = 64;
  private int lineLength;
  private byte toHex[];
  private long totalOut;

  public ASCIIHexOutputStream(OutputStream o, FilterParams p) {
    super(o);
    initOutput();
  }

  public ASCIIHexOutputStream(OutputStream o) {
    this(o, null);
  }

  private void initOutput() {
    // Because lineLength starts at the limit, the first write emits a CRLF before any digits.
    lineLength = NEWLINE_EVERY;
    totalOut = 0;
    toHex = new byte[16];
    for (int i=0; i<10; i++) toHex[i] = (byte)('0'+i);
    for (int i=10; i<16; i++) toHex[i] = (byte)('A'+(i-10));
  }


  private void putEOL() throws IOException {
          out.write('\r');
          out.write('\n');
          lineLength = 0;
          totalOut += 2;
  }

  public void write(int b) throws IOException {
        if (lineLength > NEWLINE_EVERY - 2)  putEOL();
        // Writes the high nybble first, so 0x3C becomes "3C"; masking means only the low eight
        // bits of b count.
        out.write(toHex[0xf&(b>>>4)]);
        out.write(toHex[0xf&b]);
        lineLength += 2;  totalOut += 2;
  }

  public void write(byte b[], int off, int len) throws IOException {
      // Writes at most len bytes and never runs past the end of b; a negative len writes nothing.
      int lim = b.length - off; // how many they say they have, how many we take
      if (lim > len) lim = len;  // choose the smallest
      while(lim-->0) write(b[off++]&0xff);
    }
	
  public void write(byte b[]) throws IOException {
      write(b, 0, b.length);
    }

  public void close() throws IOException { 
    out.write('>');
    totalOut += 1;
    out.flush();
    out.close();
    super.close();
  }

  public long getTotalOut() { return totalOut; }
}
