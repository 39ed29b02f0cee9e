/*
 * Holds an FDF name as a String and writes it with a leading slash, escaping characters that
 * cannot appear literally.
 */
package com.adobe.fdf.fdfobjects;

import com.adobe.fdf.util.Util;

public class FDFName extends FDFObj {
    
    private String val;

    public FDFName(String val) {
        this.val = val; }
        
    public FDFObj copy() {
        return new FDFName(this.val); }
        
    public int type() { return FDFObjStore.Name; }

    public String nameValue() { return val; }

    public int hashCode() { return val.hashCode(); }

    public boolean equals(Object obj) {
        if(!(obj instanceof FDFName)) return false;
        FDFName other = (FDFName)obj;
        return other.val == this.val || (this.val != null && this.val.equals(other.val)); }

    public String toString() { return "/" + escaped(val) + " "; }

    /**
     * Each character outside 0x21-0x7e, and each '#' or '/', becomes '#' plus two hex digits of
     * its low byte, with i stepping past the inserted digits. For example, "A B" becomes "A#20B".
     */
    private String escaped(String s) {
        StringBuffer ss = new StringBuffer(s); char c; 
        for (int i = 0; i < ss.length(); i++) {
            c = ss.charAt(i);
            if (c < 0x21 || c > 0x7e || c == '#' || c == '/' ) {
                ss.replace(i++, i, "#");
                ss.insert(i++, Util.toHex( (c >> 4) & 0x0f ));
                ss.insert(i, Util.toHex(c & 0x0f)); } }
        return ss.toString(); } }
