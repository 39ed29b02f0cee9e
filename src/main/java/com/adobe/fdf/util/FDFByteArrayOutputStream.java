package com.adobe.fdf.util;

import com.adobe.fdf.fdfobjects.FDFObj;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Subclass of java.io.ByteArrayOutputStream that allows method chaining
 * for appendToByteArray calls.
 */
public class FDFByteArrayOutputStream extends ByteArrayOutputStream {

   /**
    * Creates a new byte array output stream.
    * The buffer capacity is initially 32 bytes, though its size increases automatically if necessary.
    */
    public FDFByteArrayOutputStream (){
       super();
    }

   /**
    * Creates a new byte array output stream.
    * The buffer capacity is initially as specified by size, though its size increases automatically if necessary.
    */
    public FDFByteArrayOutputStream (int size){
       super(size);
    }

   /**
    * Writes the specified string using Util.rawBytesFromString.
    * Returns itself to allow method chaining.
    * @param value the string to write
    * @return the byte array output stream
    */
    public FDFByteArrayOutputStream write (String value){
       // Bytes come from Util.rawBytesFromString, not a charset encoder. Returning this allows
       // chains such as out.write("a").write(obj).
       byte[] ba = Util.rawBytesFromString(value);
       this.write (ba, 0, ba.length);
       return this;
    }

   /**
    * Writes an FDFObj to the byte array output stream.
    * Returns itself to allow method chaining.
    * @param obj the object to write
    * @return the byte array output stream
    * @throws IOException if the object cannot be written
    */
    public FDFByteArrayOutputStream write (FDFObj obj) 
    throws IOException{
       // The object appends its own bytes to this buffer; an IOException from it passes to the
       // caller.
       obj.appendToByteArray (this);
       return this;
    }
}
