/*
 * Holds a PDF string as raw bytes and converts them to and from Java Strings and the literal or
 * hex syntax. StringToFDFBytes picks Latin-1 or UnicodeBig, and FDFBytesToString recognises the FE
 * FF mark that UnicodeBig writes before falling back to a code page. The decoded String is cached
 * with the code page it came from. appendToByteArray writes escaped bytes in parentheses, or hex
 * digits in angle brackets when isHex is set.
 */
package com.adobe.fdf.fdfobjects;

import com.adobe.fdf.util.FDFByteArrayOutputStream;
import com.adobe.fdf.util.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class FDFString extends FDFObj {
	public static final int CP_PDFDOCENCODING = 0;
	public static final int CP_UNICODE = 1;
	public static final int CP_JAPANESE = 2;
	public static final int CP_SIMPLIFIED_CHINESE = 3;
	public static final int CP_TRADITIONAL_CHINESE = 4;
	public static final int CP_KOREAN = 5;
	// CP_PDFDOCENCODING is implemented with "ISO8859_1".
	public static final String []  canonicalEncodingNames = {"ISO8859_1", "UnicodeBig", "SJIS", "GBK", "Cp950", "Cp949"};
    private static final byte kFF = (byte) 0xff;
	private static final byte kFE = (byte) 0xfe;
    private byte []val;
    private String stringVal;
    private int stringValEnc;
    private boolean isHex;

    public FDFString(byte []v, boolean isHex) { 
        val = v;
        this.isHex = isHex;
    }

    public FDFString(String str) { 
       val = StringToFDFBytes(str);
    }

    public FDFObj copy() {
    	// The byte array is cloned so the copy and the original share no contents; the cached
    	// String is not carried over.
    	return new FDFString(val.clone(),isHex);
    }

    public static byte[] StringToFDFBytes(String str) {
        boolean isNative = true;
        int len = str.length();
        for (int i=0;i<len;i++) {
        	if (str.charAt(i) > 0xff) {
        		isNative = false;
        		break;
        	}
        }
        // Any character above 0xff selects UnicodeBig, which in Java prefixes the FE FF byte-order
        // mark. An empty string stays on ISO8859_1 and gives an empty array.
        final int cp = isNative ? CP_PDFDOCENCODING : CP_UNICODE;
        
		try {
			return str.getBytes(canonicalEncodingNames[cp]);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
    }

    @Override
	public int type() { 
        return FDFObjStore.String;
    }

    @Override
	public int hashCode() { 
        return Arrays.hashCode(val);
    }

    public void makeHex() {
    	isHex = true;
    }
     
    public byte[] bytesValue() { 
        return val;
    }

    @Override
	public boolean equals(Object obj) { 
        // Equality is by byte content only; the hex flag is ignored, matching hashCode.
        if (!(obj instanceof FDFString))
           return false;
        
        byte[] v  = ((FDFString)obj).bytesValue();
        if (v.length != val.length)
           return false;
        for (int i=0;i<val.length;i++) 
            if (val[i] != v[i])
               return false;
        return true;
    }
    
	private String FDFBytesToString(int code_page) {
        byte b0 = 0; 
        byte b1 = 0;
        
        if (val.length > 0) b0 = val[0];
        if (val.length > 1) b1 = val[1];
        
        StringBuffer buf = null;
        
		// UTF-16BE with byte order mark; embedded language escape sequences are stripped
		if ((b0 == kFE) && (b1 == kFF))
			{
				buf = new StringBuffer((val.length-2)/2);
				for (int i=2; i+1<val.length; i+=2)
				{
					// Each byte pair after the mark is one big-endian UTF-16 unit. The low byte is
					// masked so its sign bits do not spill into the result, and an odd trailing
					// byte is dropped by the i+1 bound.
					int b = (val[i] << 8) | (val[i+1] & 0x00FF);
					buf.append((char) b);
				}	
				for(int i=0; i<buf.length()-5; i++)
				{
					// A run of ESC, two lowercase letters, two uppercase letters and ESC is
					// removed by shifting the rest of the buffer left by six characters and
					// truncating it.
					if((buf.charAt(i)==0x1B) && (buf.charAt(i+5)==0x1B))
					{
						char next = buf.charAt(i+1);
						if((next>='a' && next<='z'))
						{
							char next2 = buf.charAt(i+2);
							if((next2>='a' && next2<='z'))
							{
								char next3 = buf.charAt(i+3);
								if((next3>='A' && next3<='Z'))
								{
									char next4 = buf.charAt(i+4);
									if((next4>='A' && next4<='Z'))
									{
										for(int j=i+6; j<buf.length(); j++)
											buf.setCharAt(j-6, buf.charAt(j));
										
										buf.setLength(buf.length()-6);										
									}									
								}
							}
						}
					}
				}
				return buf.toString();
			}

		
		// Without the mark, an encoding name the JVM rejects falls back to the same
		// Util.native2PDFDoc conversion used for CP_PDFDOCENCODING.
		if (code_page == CP_PDFDOCENCODING) {
            return Util.native2PDFDoc(val);
        } else {
			try {
				return new String(val, canonicalEncodingNames[code_page]);
			} catch (UnsupportedEncodingException e) {
				return Util.native2PDFDoc(val);
			}
        }
    }
    

    private String createHexString() {
    	StringBuffer buf = new StringBuffer(val.length*2);
        for (int i=0;i<val.length;i++) {
            int val_i = val[i];
            // Bytes are signed, so 256 is added to reach 0..255; for example, 0xE9 becomes 233 and
            // is written as the digits for 14 and 9.
            if (val_i < 0) val_i += 256;
            buf.append(Util.toHex(val_i/16));
            buf.append(Util.toHex(val_i%16));
        }
        return buf.toString();
    }
    
    public void appendToByteArray(FDFByteArrayOutputStream output_buf) 
    throws IOException
    {
        if (!isHex) {
        	output_buf.write('(');
            writeEscapedBytes(output_buf);
            output_buf.write(')');
        } else {
        	output_buf.write('<');
        	output_buf.write(createHexString());
        	output_buf.write('>');
        }
    }
    
    public String stringValue(int encNdx) {
    	// Only one decoded form is cached, so alternating between code pages decodes again on
    	// every call.
    	if (stringVal == null || stringValEnc != encNdx) {
	        stringVal = FDFBytesToString(encNdx);
	        stringValEnc = encNdx;
    	}
        return stringVal;
    }

    @Override
	public String stringValue() {
    	return stringValue(CP_PDFDOCENCODING);
    }

    /* special characters are n r t b f ( ) \ */
    private void writeEscapedBytes(FDFByteArrayOutputStream byte_buf) {
    	int max_line_len = 72;
        int line_len_begin = 0;
        int i = 0;
        int numBytes = val.length;
        byte b;

        
        while (i < numBytes) {
            b = val[i++];
            switch (b)
            {
            case '(':
            	byte_buf.write((byte) '\\');
            	byte_buf.write((byte) '(');
                break;
            case ')':
            	byte_buf.write((byte) '\\');
            	byte_buf.write((byte) ')');
                break;
            case (byte) '\\':
            	byte_buf.write((byte) '\\');
            	byte_buf.write((byte) '\\');
                break;
            case  0x8:    // backspace
            	byte_buf.write((byte) '\\');
            	byte_buf.write((byte) 'b');
                break;
            case 0x0C:    // formfeed
            	byte_buf.write((byte) '\\');
            	byte_buf.write((byte) 'f');
                break;
            case 0x09:   // tab
            	byte_buf.write((byte) '\\');
            	byte_buf.write((byte) 't');
                break;
            case 0x0A:  // linfeed
            	byte_buf.write((byte) '\\');
            	byte_buf.write((byte) 'n');
                break;
            case 0x0D:  // carriage return
            	byte_buf.write((byte) '\\');
            	byte_buf.write((byte) 'r');
                break;
            default:
                // Bytes 1..127 not handled above go out unchanged. Zero and bytes with the top bit
                // set become a three-digit octal escape; for example, 0xE9 gives \351 from
                // (b>>6)&3=3, (b>>3)&7=5 and b&7=1.
                if ( (b< 128) && (b>0) ) {    // we know this isn't -ve
                	byte_buf.write(b);
                	line_len_begin--;
                }
                else {
                	byte_buf.write((byte) '\\');
                	byte_buf.write((byte) ('0' + ((b >> 6) & 3)));
                	byte_buf.write((byte) ('0' + ((b >> 3) & 7)));
                	byte_buf.write((byte) ('0' + (b & 7)));
                    line_len_begin+=2;
                }
                break;
            }
            // With the adjustments above, line_len_begin counts emitted characters: 1 for a plain
            // byte, 2 for a two-character escape and 4 for an octal one.
            line_len_begin+=2;
            // After 72 characters, a backslash and Util.CRString() are written and counting
            // restarts, which splits long strings over several lines.
            if (line_len_begin >= max_line_len) {
            	byte_buf.write((byte) '\\');
            	byte_buf.write(Util.CRString());
                line_len_begin = 0;
            }
        }
    }    
}
