package com.adobe.fdf.fdfobjects;

/**
 * Represents an FDF boolean with two shared instances, reachable only through getFDFBoolean
 * because the constructor is private. copy returns that same instance.
 */
public class FDFBoolean extends FDFObj {
        
    private boolean val;

    private static FDFBoolean gTrueFDFBoolean = new FDFBoolean(true);
    private static FDFBoolean gFalseFDFBoolean = new FDFBoolean(false);

    public static FDFBoolean getFDFBoolean(boolean val) {
        return val? gTrueFDFBoolean: gFalseFDFBoolean; }

    private FDFBoolean(boolean val) {
        this.val = val; }
    
    public FDFObj copy() {
        return getFDFBoolean(val); }

    public int type() { return FDFObjStore.Boolean; }

    public boolean booleanValue() { return val; }

    public int hashCode() { return (val)? 1: 0; }

    public boolean equals(Object obj) {
        if(!(obj instanceof FDFBoolean)) return false;
        FDFBoolean other = (FDFBoolean)obj;
        return other.val == val;
    }

    /**
     * The keyword ends with a trailing space, like the toString output of the other FDF value
     * types.
     */
    public String toString() { return (val)? "true ": "false "; } }
