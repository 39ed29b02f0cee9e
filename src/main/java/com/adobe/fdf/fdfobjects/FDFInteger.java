/*
 * Wraps a Java int as an FDF integer; copy makes a new instance, and floatValue and doubleValue
 * widen the same value.
 */
package com.adobe.fdf.fdfobjects;

public class FDFInteger extends FDFNumber {
        
    private int val;

    public FDFInteger(int val) {
        this.val = val; }
        
    public FDFObj copy() {
        return new FDFInteger(this.val); }
        
    public int type() { return FDFObjStore.Integer; }

    public int integerValue() { return val; }

    public float floatValue() { return val; }

    public double doubleValue() { return val; }

    public int hashCode() { return val; }

    /**
     * Only another FDFInteger can match, so an FDFInteger never equals a different FDFNumber
     * subtype holding the same value.
     */
    public boolean equals(Object obj) {
        if(!(obj instanceof FDFInteger)) return false;
        FDFInteger other = (FDFInteger)obj;
        return other.val == this.val; }

    public String toString() { return Integer.toString(val) + " "; } }
