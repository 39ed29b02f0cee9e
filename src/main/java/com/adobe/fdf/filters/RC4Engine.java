/*
 * RC4 stream cipher. The constructor turns a key into a 256-byte permutation. Each cipher call
 * advances that permutation and two indices to produce keystream bytes that are XORed into the
 * data, so one call both encrypts and decrypts, and later calls continue the stream.
 */
package com.adobe.fdf.filters;

public class RC4Engine implements Cloneable
{
  private byte[] permutation = new byte[256];

  private short index1 = 0;
  private short index2 = 0;

  public RC4Engine( byte[] key, int offset, int length )
  {
    int n;
    byte temp;

    for ( n = 0; n < 256; n++ )
      permutation[n] = (byte)n;

    for ( n = 0; n < 256; n++ )
    {
      temp = permutation[n];

      // Masking with 0xFF keeps the sum in 0..255 even for negative key bytes. The key index wraps
      // after length bytes.
      index2 = (short)((key[offset+index1] + temp + index2) & 0xFF);

      permutation[n] = permutation[index2];
      permutation[index2] = temp;

      if ( ++index1 >= length )
        index1 = 0;
    }

    index1 = 0;
    index2 = 0;
  }

  private RC4Engine( byte[] permutation )
  {
    this.permutation = permutation.clone();
    this.index1 = 0;
    this.index2 = 0;
  }

  /**
   * The copy gets the current permutation with both indices reset to zero, so only a clone taken
   * before any cipher call repeats the original's keystream.
   */
  public Object clone()
  {
    return new RC4Engine( permutation );
  }

  public synchronized void cipher( byte[] input, 
                                   int inOffset, 
                                   byte[] output, 
                                   int outOffset, 
                                   int length )
  {
    byte temp;

    while ( length-- > 0 )
    {
      index1 = (short)((index1 + 1) & 0xFF);

      temp = permutation[index1];
      index2 = (short)((index2 + temp) & 0xFF);
      permutation[index1] = permutation[index2];
      permutation[index2] = temp;

      output[outOffset++] = (byte)( input[inOffset++]
                           ^ permutation[(permutation[index1]+temp)&0xFF] );
    }

  }

  public void cipher( byte[] input, byte[] output, int length )
  {
    cipher( input, 0, output, 0, length );
  }

  public void cipher( byte[] input, byte[] output )
  {
    cipher( input, 0, output, 0, input.length );
  }
  
}
