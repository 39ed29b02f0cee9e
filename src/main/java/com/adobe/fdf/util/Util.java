package com.adobe.fdf.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Static helpers shared by the writers and readers: the line ends of a written FDF or PDF, and
 * strings that hold one byte per char.
 */
public class Util {

    /**
     * The line end used all through a written FDF or PDF.
     */
    public static String CRString() { return "\r"; }

    /**
     * The two-byte line end that closes an xref entry, so that each entry is 20 bytes.
     */
    public static String CR2String() { return "\r\n"; }

    /**
     * The line end after the binary-marker comment.
     */
    public static String EOLString() { return "\r\n"; }

    /**
     * One byte per char, its low 8 bits.
     */
    public static byte[] rawBytesFromString(String s) {
        byte[] result = new byte[s.length()];
        for (int i = 0; i < result.length; i++)
            result[i] = (byte)s.charAt(i);
        return result; }

    public static String stringFromRawBytes(byte[] b) {
        return stringFromRawBytes(b, 0, b.length); }

    /**
     * One char per byte, 0 to 255.
     */
    public static String stringFromRawBytes(byte[] b, int offset, int length) {
        // ISO-8859-1 maps each byte to the char of the same value, so rawBytesFromString gives
        // these bytes back.
        return new String(b, offset, length, StandardCharsets.ISO_8859_1); }

    /**
     * The upper-case hex digit of 0 to 15.
     */
    public static char toHex(int nybble) {
        // For example, 10 gives 'A'. Values outside 0 to 15 make charAt throw
        // StringIndexOutOfBoundsException.
        return "0123456789ABCDEF".charAt(nybble); }

    /**
     * The text of a string in the default code page, read with ISO8859_1 as
     * FDFString.StringToFDFBytes writes it.
     */
    public static String native2PDFDoc(byte[] b) {
        return stringFromRawBytes(b); }

    /**
     * Reads the stream to its end. An EOFException ends the data too, as BoundedInputStream
     * throws on the read after its limit; any other IOException passes to the caller.
     */
    public static byte[] readStreamIntoByteArray(InputStream in) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Bytes read before an EOFException stay in the result.
        try {
            for (int n; (n = in.read(buf)) != -1; )
                result.write(buf, 0, n); }
        catch (EOFException e) { }
        return result.toByteArray(); } }
