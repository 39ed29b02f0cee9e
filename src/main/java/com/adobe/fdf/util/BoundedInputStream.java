package com.adobe.fdf.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * BoundedInputStream is a class that acts like an input stream
 * except for limiting the string of bytes from the underlying
 * input stream to a designated maximum value. It keeps filters
 * from consuming more data than is present on input.
 */

 public class BoundedInputStream extends InputStream{

   private int maxBytesToRead;
   private int bytesRead;
   private InputStream in;

/**
 * Creates a new BoundedInputStream wrapping an underlying
 * input stream, with a fixed limit.
 * @param inputStream the underlying input stream.
 * @param limit upper limit of the number of bytes returned.
 */

  public BoundedInputStream(InputStream inputStream, int limit) {
      maxBytesToRead = limit;
      in = inputStream;
      bytesRead = 0;
  }

/**
 * Returns the next byte on the underlying stream, unless
 * the limit is reached.
 * @return integer value representing the next byte, or -1.
 * @throws IOException - if I/O error occur.
 */

  public int read() throws IOException {
      // The count rises before the check, so exactly limit bytes are returned and the next call
      // throws EOFException instead of returning -1. With limit 0 the first read throws. A -1 from
      // the underlying stream still counts.
      if(++bytesRead > maxBytesToRead)
	  throw new EOFException();
      return(in.read());
  }

/**
 * Return the number of bytes that can be read without blocking.
 * @return an estimate of the number of bytes available.
 */
   public int available(){
      int avail;

      avail = maxBytesToRead - bytesRead;
      try{
	 // An IOException from the underlying stream is ignored, and the remaining budget alone is
	 // returned.
	 avail = Math.min(avail,in.available());
      }
      catch (IOException e){}
      return avail;
   }

}
