/*
 * Single shared FDF null value; copy returns it, and equals treats any FDFNull as equal.
 */
package com.adobe.fdf.fdfobjects;

public class FDFNull extends FDFObj {
        
    static FDFNull gFDFNull = new FDFNull();

    public static FDFNull getFDFNull() { return gFDFNull; }

    private FDFNull() {}
    
    public FDFObj copy() { return gFDFNull; }
    
    public String toString() { return "null "; }

    public boolean equals(Object obj) { return obj instanceof FDFNull; }
    
    public int type() { return FDFObjStore.Null; } }
