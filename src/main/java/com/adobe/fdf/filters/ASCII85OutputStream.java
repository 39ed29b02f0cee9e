/*
 * Encodes bytes as ASCII85 text. write packs each group of four bytes into a big-endian value and
 * emits five base-85 digits offset from '!', or a single 'z' when all four bytes are zero. put1
 * starts a CRLF line before any character that would pass column 64. close writes out a partial
 * group, appends "~>" and closes the sink.
 */
package com.adobe.fdf.filters;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ASCII85OutputStream extends FilterOutputStream {
    // attributes
    private int NEWLINE_EVERY = 64;
    /**
     * value holds the current group; nShift is the shift for the next byte, stepping 24, 16, 8, 0,
     * and goes back to 24 after each full group.
     */
    private long value;
    private int nShift;
    private int lineLength;
    /**
     * Counts every byte sent to out, including line breaks and the "~>" trailer.
     */
    private long totalOut;

    public ASCII85OutputStream(OutputStream d, FilterParams p) {
      super(d);
      initOutput();
    }

    public ASCII85OutputStream(OutputStream d) {
      this(d, null);
    }

    private void initOutput() {
      // Starting at the limit makes the first put1 emit a CRLF, so output begins with a line
      // break.
      lineLength = NEWLINE_EVERY;
      nShift = 24;
      value = 0;
      totalOut = 0;
    }

    private void putEOL() throws IOException {
      out.write((byte)'\r');
      out.write((byte)'\n');
      lineLength = 0;
      totalOut += 2;
    }

    private void put1(int c) throws IOException {
      if (lineLength > NEWLINE_EVERY - 1)  putEOL();
      out.write((byte)c);
      lineLength++;
      totalOut += 1;
  }

    public void write(int b) throws IOException {
      value += ((long)(b&0xff)) << nShift;
      nShift -= 8;
      if (nShift < 0) {  // buffer full
          if (value == 0) put1('z');
          else {
            // Dividing by 85*85 first keeps each quotient within int range; for bytes 0,0,0,1 the
            // value is 1, which gives t1=0, t0=1 and digits 0,0,0,0,1.
            int t1 = (int)(value / (85*85) );
            int t0 = (int)( value - ( t1*(85*85) ) );
	    int b0 = t1 / (85*85);
	    t1 -= (b0*(85*85));
	    int b1 = t1 / (85);
	    int b2 = t1 - (b1*(85));
	    int b3 = t0 / (85);
	    int b4 = t0 - (b3*(85));
	    put1('!'+ b0);
	    put1('!'+ b1);
	    put1('!'+ b2);
	    put1('!'+ b3);
	    put1('!'+ b4);
	    value = 0;
            }
          nShift = 24; 
      }
    }

    public void write(byte b[], int off, int len) throws IOException {
      int lim = b.length - off;  // how many does he want, how many can we give?
      if (lim > len) lim = len;  // lim is the minimum
      while(lim-->0) write(b[off++]&0xff);
    }
     
    public void write(byte b[]) throws IOException {
      write(b, 0, b.length);
    }
    
    public void close() throws IOException {
      // write tilde/gt return
      if (nShift < 24 && nShift >=0) { // there were remnants, empty the buffer
        int t1 = (int)(value / (85*85) );
        int t0 = (int)( value - ( t1*(85*85) ) );
        int b0 = t1 / (85*85);
        t1 -= (b0*(85*85));
        int b1 = t1 / (85);
        int b2 = t1 - (b1*(85));
        int b3 = t0 / (85);
        int b4 = t0 - (b3*(85));
        switch (nShift) {
          case 16: put1('!'+ b0); put1('!'+b1); break;
          case 8: put1('!'+ b0); put1('!'+b1);
                  put1('!'+ b2); break;
          case 0: put1('!'+ b0); put1('!'+b1);
                  put1('!'+ b2); put1('!'+b3);
                  break;
        } // inner switch
      } // outer if
      // Breaks the line first if "~>" would not fit within 64 columns.
      if (lineLength > NEWLINE_EVERY - 2) putEOL();             
      out.write((byte)'~');
      out.write((byte)'>');
      totalOut += 2;
      out.flush();
      out.close();
      super.close();
    } // close

    public long getTotalOut() { return totalOut; }
}
