/*
 * Holds an ordered list of FDF objects in a Vector and writes it out in bracket syntax. Reads
 * return the shared FDFNull for absent slots instead of Java null, and put pads any gap with
 * FDFNull. copy and reference collection walk every element in order.
 */
package com.adobe.fdf.fdfobjects;

import com.adobe.fdf.util.FDFByteArrayOutputStream;
import com.adobe.fdf.util.Util;

import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

public class FDFArray extends FDFContainer {
    
    /**
     * The Vector is untyped, so each read casts its element back to FDFObj.
     */
    private Vector elements;

    public FDFArray(FDFObj[] elements) { super();
        this.elements = new Vector(Arrays.asList(elements)); }

    public FDFArray(int sizeHint) { this.elements = new Vector(sizeHint); }

    /**
     * Keeps the given Vector itself, so later changes made through either reference are seen by
     * both.
     */
    public FDFArray(Vector elements) { this.elements = elements; }

    public FDFArray(){ this.elements = new Vector(); }

    /**
     * Makes a deep copy: each element's own copy() result goes into a new Vector of the same size.
     */
    public FDFObj copy() {
        int elen = elements.size();
        Vector acopy = new Vector(elen);
        for (int i = 0; i < elen; i++)
            acopy.add( ((FDFObj)elements.get(i)).copy());
        return new FDFArray(acopy); }

    public void addMyReferencesToVector(Vector v) {
        int elen = elements.size();
        for (int i = 0; i < elen; i++)
            ((FDFObj)elements.get(i)).addMyReferencesToVector(v); }
            
    public int type() { return FDFObjStore.Array; }
    
    public FDFObj[] elements() { return (FDFObj[])elements.toArray(new FDFObj[0]); }
    
    /**
     * An index below 0 or at or past size(), or a stored Java null, yields the shared FDFNull.
     */
    public FDFObj get(int ix) {
        FDFObj result = null;
        if (ix >= 0 && ix < elements.size()) result = (FDFObj)elements.get(ix);
        return (result == null)? FDFNull.getFDFNull(): result; }

    public void put(FDFObj anObject) { elements.add(anObject); }

    /**
     * An index past the end pads with nulls, so put(x, 10) on a 3-element array lands at index 10.
     */
    public void put(FDFObj anObject, int ix) {
        while (elements.size() < ix)
            elements.add(FDFNull.getFDFNull());
        if (ix < elements.size())
            elements.setElementAt(anObject,ix);
        else
            elements.add(anObject); }

    public boolean contains(FDFObj obj) { return elements.contains(obj); }

    public int indexOf(FDFObj obj) { return elements.indexOf(obj); }

    public int size() { return elements.size(); }

    public int hashCode() { return elements.hashCode(); }

    public boolean equals(Object obj) {
        if(!(obj instanceof FDFArray)) return false;
        FDFArray other = (FDFArray)obj;
        return elements.equals(other.elements); }

    public FDFArray arrayValue() { return this; }

    public void appendToByteArray(FDFByteArrayOutputStream stream) throws IOException {
        // Line breaks are inserted once a line grows past 64 characters.
        String CR = Util.CRString();
        int width = 0;
        // An indirect array opens and closes on lines of its own; a direct array stays inline and
        // ends with "] ".
        stream.write("[ ").write(this.isIndirect()? CR: "");
        for (int ix = 0; ix < elements.size(); ix++) {
            FDFObj kid = (FDFObj)elements.get(ix);
            // An indirect element is written as its reference, not as its contents.
            if (kid.isIndirect()) kid = kid.getReference();
            int startSize = stream.size();
            stream.write(kid);
            int endSize = stream.size();
            width = width + (endSize - startSize);
            if (width > 64) {
                stream.write(CR);
                // Width restarts at 1 after a break. For example, elements of 30 and 40 bytes
                // bring it to 70, so a break follows the second.
                width = 1; } }
        if (this.isIndirect())
            stream.write(CR).write(']');
        else {
            stream.write(']');
            stream.write(' '); } } }
