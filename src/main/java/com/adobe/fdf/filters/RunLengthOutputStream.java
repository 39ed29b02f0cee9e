/*
 * Run-length encodes written bytes. Up to 128 pending bytes are held as a literal run in single,
 * or repeats of one byte are counted, and a run is emitted when the mode changes or the run
 * reaches 128. close flushes what is pending, adds the 0x80 end marker and closes the stream.
 */
package com.adobe.fdf.filters;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/* RunLength Encoding
 */
public class RunLengthOutputStream extends FilterOutputStream {
  private static final int ED = 0x80;  // end of data

  private boolean repeat;
  /**
   * In literal mode, count is the index of the last byte in single; in repeat mode, it is one less
   * than the number of repeats; it is -1 before the first byte.
   */
  private int count;
  private byte   repeatChar;
  private byte[] single;
  private long totalOut;

  public RunLengthOutputStream (OutputStream out, FilterParams p) {
    super (out);
    initOutput();
  }
  public RunLengthOutputStream (OutputStream out) {
    this(out, null);
  }

  private void initOutput() {
    this.count = -1; // Indicates sequence uninitialized
    this.single = new byte[128];
    totalOut = 0;
  }

  private void newSequence(int c) {
    this.repeat = false;
    this.count = 0;
    this.repeatChar = (byte)c;
    this.single[count] = (byte)c;
  }

  private void dumpRun(int upTo) throws IOException {
    if (upTo >= 0) {
      out.write(upTo);
      for (int ii = 0; ii <= upTo; ++ii)
	out.write(single[ii]&0xFF);
      totalOut += (upTo + 2);
    }
  }

  public void write(int b) throws IOException {
    if (count < 0) {
      newSequence(b);
    }
    else if (repeat) {
      if (((byte)b) == repeatChar  &&  count != 127) {
	++count;
      }
      else {
	// The decoder expands a length byte into 257 - byte copies, so count 2 (three copies) is
	// written as 254.
	out.write(0x100 - count);
	out.write(repeatChar&0xFF);
	totalOut += 2;
	newSequence(b);
      }
    }
    else { // non-repeat
      // A byte that matches the last two pending literals turns those three into a run; for
      // example, pending A B B followed by B writes A as a literal and starts a run of three. With
      // a full buffer, a single match starts a run of two.
      if (count > 0  &&
	  ((byte)b == single[count]) && ((byte)b == single[count-1])) {
	dumpRun(count - 2);
	newSequence(b);
	repeat = true;
	count = 2;
      }
      else if (count == 127  &&  ((byte)b == single[count])) {
	dumpRun(count - 1);
	newSequence(b);
	repeat = true;
	count = 1;
      }
      else if (count == 127) {
	dumpRun(count);
	newSequence(b);
      }
      else {
	single[++count] = (byte)b;
      }
    }
  }

  public void write(byte[] b, int off, int len) throws IOException {
    int l = b.length-off;
    if (l > len) {
      l = len;
    }
    while (l-- > 0) {
      write(b[off++]&0xFF);
    }
  }
  public void write(byte[] b) throws IOException {
    write(b, 0, b.length);
  }
  public void close() throws IOException {
    if (repeat) {
      out.write(0x100 - count);
      out.write(repeatChar);
      totalOut += 2;
    }
    else {
      dumpRun(count);
    }
    out.write(ED);
    ++totalOut;
    out.flush();
    out.close();
    super.close();
  }

  public long getTotalOut() {
    return totalOut;
  }
}
