package com.adobe.fdf.filters;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decoded bytes wait in outBuf from outPos to outCount. Subclasses implement fill() to append to
 * outBuf from inBuf between inPos and inCount.
 */
public abstract class DecodeInputStream extends FilterInputStream {
  protected boolean
    useInMark = false;  // should fillInputBuffer try to "mark" the input stream?
  protected byte[] 
    inBuf = null,   // raw input material
    outBuf = null;  // decoded material
  protected int 
    inCount = 0,    // end of valid data in inBuf
    inPos = 0,      // where we are in inBuf
    outCount = 0,   // how much of outBuf is occupied
    outPos = 0, 	// where we are in outBuf
    outHeadroom = 0,// how much room do we need to decode entities?
    markPos = -1,	// where is mark, -1 for invalid
    markLimit = 0;  // how long is this mark good for
  protected FilterParams diparams = null;
  protected IOException pendingException = null;
  protected boolean
    avoidOverrun = false,  // should we prevent overrunning end of input stream
    closeSource = true,  // do we really want to close the stream underneath?
    pendingEOF = false;  // input is exhausted, remaining output still to be returned

  public DecodeInputStream(InputStream s, int i, int o, int h, FilterParams p) {
    super(s);
    if (p == null) p = new FilterParams(); // we promise the derived classes this
    diparams = p;
    outHeadroom = h;
    // The h extra bytes let fill finish a whole group after its room check; the additional byte is
    // kept as well.
    outBuf = new byte[o+h+1];
    // When chained, inBuf aliases the source's outBuf and is refreshed from it on every
    // fillInputBuffer.
    if (s instanceof DecodeInputStream) {
      // if source stream is also a DecodeInputStream we will share it's
      // output
      inBuf = ((DecodeInputStream)s).outBuf;
      useInMark = false;
    }
    else {
      if (avoidOverrun) { // only turn on option if input stream supports marks
        useInMark = s.markSupported();
        inBuf = new byte[useInMark ? i : 1];
      }
      else inBuf = new byte[i];
    }
  }

  public DecodeInputStream(InputStream s, int h, FilterParams p) {
        this( s, 2048, 2048, h, p);
  }

  public DecodeInputStream(InputStream s, FilterParams p) {
        this( s, 2048, 2048, 128, p);
  }

  public DecodeInputStream(InputStream s) {
        this (s, null);
  }

  public abstract void fill();

  protected void doFill() {
    if (pendingEOF) return; // fill is controlled from in here
    if (pendingException != null) return;
    makeBufferSpace();
    fill();
  }

  protected boolean fillInputBuffer() {
    // when the source is another DecodeInputStream, requests are passed
    // up the filter stack and its output buffer is shared
    if (inCount <= inPos) {
      // Once end of data or an error is recorded, the source is not read again.
      if (pendingEOF) return false; // avoid re-tripping the underlying
      if (pendingException != null) return false; // stream any more
      if (useInMark) in.mark(inBuf.length); // might be reset if short buffer
      try {
        if (in instanceof DecodeInputStream) {
          DecodeInputStream in2 = (DecodeInputStream) in;
          // Handing back the read position lets the upstream stream reuse its buffer from there
          // before refilling.
          in2.outPos = inPos;
          in2.doFill();
          inBuf = in2.outBuf;
          inPos = in2.outPos;
          inCount = in2.outCount;
        }
        else {
          inPos = 0; 
          // At end of stream read returns -1, so inCount <= inPos and false is returned below.
          inCount = in.read(inBuf, inPos, inBuf.length);
        }
      } catch (IOException e) {
        pendingException = e; return false;
      }
      if (inCount <= inPos) return false;  // may be little useful stuff in buffer
    } /* if */
  return true;
  }

  /**
   * With no mark, consumed output is discarded. With a mark, data before it is shifted to the
   * front, or the buffer grows toward markLimit plus headroom plus one.
   */
  protected void makeBufferSpace() {
    // mostly concerned with NOT overrunning end of output buffer
    // will especially try to preserve any mark if it can do so,
    // growing the buffer up to the mark limit
    // never checks for overrunning input
    while (markPos >= 0  && outBuf.length <= outPos+outHeadroom) {
      if (markPos > 0) {
	// take drop anything before the mark
	outPos -= markPos;
	System.arraycopy(outBuf, markPos, outBuf, 0, outPos);
	markPos = 0; 
      }
      else {
	// try to grow Buffer (ensure 1 byte wrap hack for hex decoder)
        int  segLen = markLimit + outHeadroom + 1;
        // If the mark limit already fits, the mark is dropped rather than grown for, and the loop
        // ends.
        if (segLen <= outBuf.length) markPos = -1;
        else {
	    // The buffer doubles, less headroom plus one, capped at segLen; 2053 with h = 4 grows to
	    // 4101.
	    int newLen = (2*outBuf.length) -(outHeadroom+1);
	    if (segLen < newLen) newLen = segLen;
	    byte[] newBuf = new byte[newLen];
	    System.arraycopy(outBuf, 0, newBuf, 0, outPos);
	    outBuf = newBuf;
	  }
      } /* if / else */
    } /* while */
    // Output restarts at outPos, and any bytes between outPos and the old outCount are dropped.
    if (markPos < 0) { outPos = 0; }
    outCount = outPos;
  }

  /**
   * Returns -1 both at end and when an error is pending; this method does not throw.
   */
  public synchronized int read() {
    if (outCount <= outPos) {
      doFill();
      if (outCount <= outPos) return -1;
    }
    return outBuf[outPos++]&0xff;
  }

  public synchronized int read(byte b[], int off, int len) throws IOException {
    // A null array turns the call into skipping len bytes.
    if (b == null) return (int)skip(len);
    // Zero or negative len is returned unchanged without reading.
    if (len <= 0) return len;
    if (outCount <= outPos) {
      doFill();
      if (outCount <= outPos) {
        if (pendingException == null) return -1;
        throw pendingException;
      }
    }
    // Returns only what is buffered after at most one fill, so fewer than len bytes may come back.
    int lim = outCount - outPos;
    if (len > lim) len = lim;
    System.arraycopy(outBuf, outPos, b, off, len);
    outPos += len;
    return len;
  }

  public synchronized long skip(long n) throws IOException {
    if (n <= 0) return n;
    if (outCount <= outPos) {
      doFill();
      if (outCount <= outPos) {
        // At end this returns -1 rather than 0; releaseUnconsumedInput relies on that.
        if (pendingException == null) return -1;
       	throw pendingException;
      }
    }
    int lim = outCount - outPos;
    if (n > lim) n = lim;
    outPos += n;
    return n;
  }

  public synchronized int available() {
    if (outCount <= outPos) doFill();
    return outCount - outPos;
  }

  public synchronized void mark(int marklimit) {
    markLimit = marklimit;
    // The mark is a position in outBuf. makeBufferSpace keeps it across refills up to markLimit.
    markPos = outPos;
  }

  public synchronized void reset() throws IOException {
    // makeBufferSpace sets markPos to -1 when it drops a mark.
    if (markPos < 0) throw new IOException("DecodeInput reset to invalid mark");
    outPos = markPos;
  }

  public boolean markSupported() {
    return true;
  }

  public synchronized void releaseUnconsumedInput() {
    try {
      do {
	// Drains decoded output until skip reports end or an error is recorded.
	if (skip(Long.MAX_VALUE) < 0) pendingEOF = true;
      } while (!pendingEOF && pendingException == null);
      if (useInMark) {
	// if we are careful with underlying in.mark() then
        // this will ensure we stop with unconsumed input in inBuf
	if (inPos < inCount) { in.reset(); in.skip(inPos); in.mark(0);  }
      }
    }
    catch (IOException e) {
      if (pendingException == null) pendingException = e;
    }
    inCount = 0;
    inPos = 0;
  }

  public void close() throws IOException {
    // With closeSource false the underlying stream stays open.
    if (avoidOverrun) releaseUnconsumedInput();
    if (closeSource) super.close();
  }

}
