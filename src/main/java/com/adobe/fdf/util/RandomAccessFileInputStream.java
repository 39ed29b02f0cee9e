package com.adobe.fdf.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * RandomAccessFileInputStream is a class that allows the model
 * to treat a random access file as it would an input stream.
 */
public class RandomAccessFileInputStream extends InputStream {

   private RandomAccessFile file;
   /**The last marked position in the RandomAccessFile stream. It is used to roll back the read
    *position to a certain point. There is only one such reference point
    *in this implementation and any effort to roll back to a point
    *other than the last reference point will be unsuccessful.  */
   long markedPos;
   
   /**
    * Constructs a new RandomAccessFileStream using the supplied
    * filename. The file is opened in readonly mode.
    * @param filename the file to open.
    * @throws FileNotFoundException if the file does not exist.
    */
   public RandomAccessFileInputStream(String filename)
   throws FileNotFoundException{
      file = new RandomAccessFile(filename,"r");
      // No mark has been set yet.
      markedPos = -1;
   }
   
   
   /** 
    * Returns the number of remaining bytes, calculated by subtracting
    * the current file pointer from the length of the file.
    * @return the number of remaining bytes, or 0 if the end of the file has been reached.
    * @throws IOException if there is an error querying the file pointer.
    */
   public int available() throws IOException{
      return (int)(file.length() - file.getFilePointer());
   }
   
   /** 
    * Reads the next byte of data from this file input stream.
    * @return the next byte of data, or -1 if reached the end of the file.
    * @throws IOException if there is an error in reading the stream.
    */
   public int read() throws IOException{
      return file.read();
   }
   
   /** 
    * Reads up to <code>len</code> bytes from this file input stream into the
    * array <code>b</code>, starting at offset <code>off</code> in the array.
    * @param b the buffer into which the data are read.
    * @param off the start offset of the data.
    * @param len the maximum number of bytes read.
    * @return the total number of bytes read into the buffer, or -1 if there is no more data.
    * @throws IOException if an I/O error occurs.
    */
   public int read(byte b[], int off, int len) throws IOException{
       return file.read(b, off, len);
   }
   
   /** 
    * Reads bytes from this file input stream into the array b.
    * Same as read(b, 0, b.length).
    * @param b the buffer into which the data are read.
    * @return the total number of bytes read into the buffer, or -1 if there is no more data.
    * @throws IOException.
    */
   public int read(byte b[]) throws IOException{
      return file.read(b);
   }
   
   /**
    * Closes the file and releases it.
    * @throws IOException if an I/O error occurs.
    */
   public void close() throws IOException {
      file.close();
   }

   /** 
    * Overides method inherited from InputStream.
    * @return true. Although mark and reset methods are defined in this class, they are 
    * not as versatile as the mark, reset and markSupport methods defined in the InputStream class.
    */
   public boolean markSupported() {
      return true;
   }
   
   /**
    * Overrides reset method of super class.
    * Repositions this stream to the position at the time the mark method was last called on it.
    * @throws IOException if mark has not been called.
    */
   public void reset() throws IOException {
      // Without a prior mark this throws. The mark is kept after reset, so reset can be repeated
      // to return to the same place.
      if (markedPos >= 0){
         file.seek(markedPos);
      }
      else
      {
      throw new IOException();
      }
   }
      
   /**
    * The read limit is ignored because the file can seek back any distance. If the pointer cannot
    * be read, the mark falls back to 0, so a later reset rewinds to the start of the file.
    */
   public void mark(int ignore){
      try {
      markedPos = file.getFilePointer();
      } catch(IOException e) {
      markedPos = 0;
      }
   }

   /**
    * Sets the file-pointer offset, measured from the beginning of this
    * file, at which the next read occurs.  The offset may be
    * set beyond the end of the file.
    * @param pos the offset position, measured in bytes from the beginning of the file, at
    * which to set the file pointer.  
    * @throws IOException if pos is less than
    * <code>0</code> or if an I/O error occurs.  
    */
    public void seek(long pos) throws IOException
    {
        file.seek(pos);
    }

/**
 * The method findString is a convenience wrapper for the findBytes method
 * described below. 
 * Arguments and return values are the same as those for findBytes, except
 * that the first parameter is a string converted with Util.rawBytesFromString.
 */

   public int findString(String toFind, int start, int end, boolean reverse,
			int limit) 
			throws IOException {
      // Same byte conversion as FDFByteArrayOutputStream.write(String), so strings written that
      // way match byte for byte.
      byte[] tf = Util.rawBytesFromString(toFind);
      return findBytes(tf, start, end, reverse, limit);
   }

/**
 *  Searches the file backward from <code>start</code> for the last occurrence
 *  of the array toFind. The file pointer is left unchanged.
 *
 * @param toFind array of bytes to find.
 * @param start where to start the search; a value of -1 means start at the
 * end of the file.
 * @param end limits the number of bytes searched; a value of -1 means no limit.
 * @param reverse if true, no search is done and -1 is returned.
 * @param limit maximum number of bytes to page in at a time (a value of -1
 * implies the default).
 * @return the position at which the array toFind has been found, or -1.
 * @throws IOException if an I/O error occurs.
 */
 
   public int findBytes(byte[] toFind, int start, int end, boolean reverse,
			int limit) 
			throws IOException {
      final int DEFAULT_LIMIT = 1024;
      int result = -1;
      int maxBytesToRead = DEFAULT_LIMIT;

      // -1 selects 1024 bytes per read.
      if(limit != -1)
         maxBytesToRead = limit;

      // Ensure the limit is at least as big as the search string.
      maxBytesToRead = Math.max(toFind.length, maxBytesToRead);
      
      // Only reverse == false searches, and that search runs backward; reverse == true returns -1
      // without reading. A start of -1 means the end of the file.
      if(!reverse){
         if(start == -1)
      	    start = (int) file.length();
         result = findBytesBackward(toFind, start, end, maxBytesToRead);
      }
      return result;
   }

/**
*  Searches the file backward from the given position for a byte string
*  and returns the position of the closest match, or -1.
*/

private int findBytesBackward(byte[] toFind, int start, int end,
      int maxBytesToRead) throws IOException {
   // Read chunks of data preceding the given offset. The end of buf keeps
   // the first bytes of the previous chunk, so that matches crossing
   // chunk borders are found too.

   int searchSize = toFind.length;
   long fileLength = this.file.length();

   // On the first read there is no carried-over data, so the
   // crossing check is only done on subsequent reads.
   boolean noCrossingCheck = true;

   // Number of bytes still to be searched
   int targetRead;
   // end caps how many bytes before start are searched; start 3000 and end 500 search only 500
   // bytes. With -1, every byte before start is in range.
   if (end == -1)
      targetRead = start;
   else
      targetRead = Math.min(start, end);
   
   // Room for one read plus searchSize - 1 spare bytes; a 5-byte pattern, limit 1024 and start
   // 3000 give 1028 bytes.
   byte buf[] = new byte[Math.min(targetRead, maxBytesToRead) + searchSize - 1];
   int bufSize = buf.length;

   // Non-inclusive right offset
   int endOffset = constrainInt(start, 0, (int) fileLength);

   // outer loop - fill buf with possible data and act on it
   while (targetRead > 0){

      // go back and read 
      int targetBytesThisRead = Math.min(targetRead, maxBytesToRead);
      // The read data is placed so it ends just before the last searchSize - 1 slots of buf,
      // whether or not the read is full size.
      getBytes(endOffset - targetBytesThisRead, targetBytesThisRead, buf, 
          bufSize - targetBytesThisRead - searchSize + 1);

      // inner loop - search for and process matches
      for (int matchOffset;;) {
         matchOffset = locateBytes(buf, bufSize - targetBytesThisRead - searchSize + 1, 
        		 targetBytesThisRead
				    + (noCrossingCheck ? 0 : searchSize - 1), toFind, 
				    false);

        if (matchOffset != -1){//the toFind array is found.
        // buf[k] holds the file byte at endOffset - bufSize + searchSize - 1 + k. With endOffset
        // 3000, bufSize 1028 and searchSize 5, buf[0] is offset 1976.
        return endOffset
				- bufSize
				+ (searchSize - 1) + matchOffset;
     }
     else{//the toFind array is not found.
        	// Shift over stuff at the start of buf in order to catch substrings
        	// that break across reads.
        	System.arraycopy(buf, 0, buf,
        			bufSize - searchSize + 1, searchSize - 1);
   	 
        }
        break;
     }   
    targetRead -= targetBytesThisRead;
    endOffset -= maxBytesToRead;
    noCrossingCheck = false;
   }
   return(-1);
}


   /**
    * The lower bound is applied first, so if lowerBound exceeds upperBound the result is
    * upperBound. (5000, 0, 3000) gives 3000.
    */
   private static int constrainInt(int value, int lowerBound, int upperBound){
      if (value < lowerBound) value = lowerBound;
      if (value > upperBound) value = upperBound;
      return value;
   }

/**
* This method reads a certain string of bytes from a given offset,
* leaving the file pointer unchanged.
*/


   private void getBytes(int startOffset, int readSize, byte[] buf,
   int bufOffset) throws IOException {
      // Uses the single mark, so any mark a caller set is replaced by the pointer at this call;
      // reset then restores the file pointer.
      mark(0);
      seek(startOffset);
      read(buf, bufOffset, readSize);
      reset();
   }

/**
 * This method is for finding the certain substring out of the string of bytes of the
 * buffer.
 * @param buf the bufferred string of bytes to search for substring.
 * @param bufStart where to search the substring.
 * @param matchLimit where to stop searching for the substring.
 * @param matchString the substring to find.
 * @param forward if true, start search from front,
 * otherwise, from back.
 **/

   private static int locateBytes(byte[] buf, int bufStart, int matchLimit,
      byte[] matchString, boolean forward) {

      int searchSize = matchString.length;

      // Returns an index into buf (bufStart + i). Both check start positions 0 to matchLimit -
      // searchSize, so a match lies within the matchLimit bytes; forward finds the lowest,
      // backward the highest, the match closest to the end.
      if (forward) {
    	  for (int i = 0; i < matchLimit - searchSize + 1; ++i) {
    		  if (equalBytes(buf, bufStart + i, matchString, 0, searchSize))
                 return bufStart + i;
    	  }
      } else {
    	  for (int i = matchLimit - searchSize; i >= 0; --i) {
    		  if (equalBytes(buf, bufStart + i, matchString, 0, searchSize))
                 return bufStart + i;
    	  }
      }
      return(-1);
   }

   private static boolean equalBytes(byte[] buf1, int startOffset1,
   byte[] buf2, int startOffset2, int nBytes) {
      // Indexes are not range checked here; a span past either array's end throws
      // ArrayIndexOutOfBoundsException.
      for (int i = 0; i < nBytes; i++)
         if (buf1[startOffset1 + i] != buf2[startOffset2 + i])
            return false;
      return true;
   }
}
