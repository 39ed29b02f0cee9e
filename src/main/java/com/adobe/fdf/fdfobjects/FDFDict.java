/*
 * Stores an FDF dictionary as a key Vector that fixes output order, plus a HashMap from key to
 * value, optionally with raw stream bytes. put keeps a key's first position, and get returns the
 * shared FDFNull for absent keys. appendToByteArray writes the entries in key order, followed by
 * any stream section. getFilteredStream and getStreamLength read the stream through the Filter and
 * Length entries, with FDFFilter building the decode chain.
 */
package com.adobe.fdf.fdfobjects;

import com.adobe.fdf.exceptions.FDFBadFDFException;
import com.adobe.fdf.util.FDFByteArrayOutputStream;
import com.adobe.fdf.util.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class FDFDict extends FDFContainer {
    
    private static String stream_K = "stream";
    private static String endstream_K = "endstream";
    private static String Length_K = "Length";

    /**
     * copyHashMap and appendToByteArray call methods on the value of every listed key, so each
     * name here needs a map entry.
     */
    Vector keys;
    HashMap map;
    /**
     * Raw, still-encoded stream bytes; null means the dictionary has no stream.
     */
    byte[] stream;

    /**
     * Names and values pair by index, so values must be at least as long as names. A repeated name
     * keeps only its last value in the map.
     */
    public FDFDict(String[] names, FDFObj[] values, byte[] stream) { super();
        this.keys = new Vector(Arrays.asList(names));
        this.map = new HashMap();
        for (int i = 0; i < names.length; i++)
            this.map.put(names[i], values[i]);
        this.stream = stream; }

    /**
     * Shares the passed Vector and map without copying them; copy uses it to wrap parts that are
     * already copied.
     */
    private FDFDict(Vector names, HashMap map, byte[] stream) { super();
        this.keys = names;
        this.map = map;
        this.stream = stream; }

    public FDFDict(String[] names, FDFObj[] values){ this(names, values, null); }
    
    public FDFDict(String name, FDFObj value) { this( new String[] {name}, new FDFObj[] {value}); }
    
    public FDFDict() { this.map = new HashMap(); this.keys = new Vector(); }
    
    public FDFDict(int sizeHint) { this.map = new HashMap(sizeHint); this.keys = new Vector(sizeHint); }

    /**
     * Values are copied one by one, and the key list and stream bytes are cloned.
     */
    public FDFObj copy() {
        return new FDFDict((Vector)keys.clone(), copyHashMap(), (stream == null)? null: stream.clone()); }

    private HashMap copyHashMap() {
        int klen = keys.size();
        HashMap newMap = new HashMap(klen);
        for (int i = 0; i < klen; i++) {
            Object key = keys.get(i);
            newMap.put(key, ((FDFObj)map.get(key)).copy()); }
        return newMap; }

    public void addMyReferencesToVector(Vector v) {
        Iterator i = map.values().iterator();
        FDFObj nextObj;
        while (i.hasNext()) {
            nextObj = (FDFObj)i.next();
            nextObj.addMyReferencesToVector(v); } }

    public void attachStream(byte[] stream) { this.stream = stream; }

    public int type() { return FDFObjStore.Dict; }
    
    byte[] getStream() { return stream; }

    /**
     * Putting an existing key replaces its value but keeps its original output position.
     */
    public void put(String name, FDFObj value) {
        if ( ! keys.contains(name) )
            keys.add(name);
        map.put(name, value); }

    /**
     * When not direct, the value is registered in the store, and the dictionary holds an
     * FDFIndirectObj for the value's ID instead of the value itself.
     */
    public void put(String name, FDFObj value, boolean direct, FDFObjStore store) {
        if (direct)
            this.put(name, value);
        else {
            value.makeIndirect(store);
            // Generations have degenerated to 0 at this point.
            FDFIndirectObj result =
                store.getFDFIndirectObj(value.getID(), (short)0);
            this.put(name, result); } }

    public void removeKey(String name) {
        while (keys.remove(name));
        map.remove(name); }

    public boolean equals(Object o) {
        if(!(o instanceof FDFDict)) return false;
        FDFDict other = (FDFDict)o;
        // Only the key-to-value map is compared, so key order and stream bytes do not affect
        // equality.
        return other.map.equals(this.map); }

    public boolean hasKey(String key) { return map.containsKey(key); }

    private int hasAnyKey(String[] keys) {
        for (int i = 0; i < keys.length; i++)
            if (hasKey(keys[i])) return i;
        return -1; }
    
    public FDFObj get(String key) {
        FDFObj result = (FDFObj)map.get(key);
        return (result == null)? FDFNull.getFDFNull(): result; }
        
    /**
     * Returns the value of the first key, in array order, that is present. For example,
     * {"Filter","F"} prefers Filter when both exist.
     */
    public FDFObj get(String[] keys) {
        FDFObj result = null;
        int ix = hasAnyKey(keys);
        if (ix != -1) result = get(keys[ix]);
        return (result == null)? FDFNull.getFDFNull(): result; }

    public boolean contains(FDFObj obj) { return map.containsValue(obj); }

    public int size() { return map.size(); }

    public boolean hasStream() { return stream != null; }

    public byte[] getFilteredStream() throws FDFBadFDFException {
        if (this.stream == null) return null;
        // The decode chain comes from this dictionary's own Filter and DecodeParms entries; with
        // no filter, the bytes are read back unchanged.
        InputStream s = FDFFilter.applyDecodeFilters(FDFFilter.getFilterRules(this), new ByteArrayInputStream(this.stream));
        byte[] result = null;
        try { result = Util.readStreamIntoByteArray(s); }
        catch (IOException ioe) {
            throw new FDFBadFDFException("unable to decode stream " + ioe.getMessage()); }
        return result; }

    public FDFDict dictValue() { return this; }
    
    public void appendToByteArray(FDFByteArrayOutputStream stream) throws IOException {
        String key; FDFObj value; int len;
        // An indirect dictionary without a stream is written one entry per line, with << and >> on
        // lines of their own.
        boolean continuation = (isIndirect() && this.stream == null);
        String CR = Util.CRString();
        int width = 0;
        len = keys.size();
        stream.write("<< ").write((continuation)? CR: "");
        for (int ix = 0; ix < len; ix++) {
            key = (String)keys.get(ix);
            value = (FDFObj)map.get(key);
            if (value.isIndirect()) value = value.getReference();
            // true FDFNulls are elided from the output.  They're a no-op.
            if (value.type() == FDFObjStore.Null && !value.isIndirect())
                continue;
            key = "/" + key;
            int startSize = stream.size();
            stream.write(key).write(' ');
            stream.write(value);
            int endSize = stream.size();
            width = width + (endSize - startSize);
            // A break follows an entry once width passes 64, or always in continuation mode, but
            // never after the last entry. The last entry instead resets width to 0 before the
            // closing >>.
            if (width > 64 || continuation) {
                if (ix+1 < len) {
                    stream.write(CR);
                    width = 1; }
                else
                    width = 0; } }
        stream.write((continuation)? CR: "").write(">> ");
        if (this.stream != null) {
            // A line break goes before 'endstream' unless the data already ends with one.
            int slen = this.stream.length;
            // Data ending in \n gets no extra break, while data "abc" or empty data gets CR before
            // endstream.
            boolean stickyCR = slen == 0 ||
                ( this.stream[slen-1] != '\r' && this.stream[slen-1] != '\n'); 
            // The stream keyword is always followed by CR LF, whatever Util.CRString returns.
            stream.write(CR).write(stream_K).write("\r\n").write(this.stream);
            stream.write((stickyCR)? CR: "").write(endstream_K); } }
      
    /**
     * Attached bytes take precedence. Otherwise the Length entry must exist and be a direct,
     * non-negative Integer: /Length 0 returns 0, and /Length -1 throws.
     */
    public int getStreamLength() throws FDFBadFDFException {
        if (this.stream != null) return this.stream.length;
        if (this.hasKey(Length_K)) {
            FDFObj o = this.get(Length_K);
            int val;
            if ( ! o.isIndirect() && o.type() == FDFObjStore.Integer)  {
                if ((val = ((FDFInteger)o).integerValue()) < 0)
                    throw new FDFBadFDFException("stream length must be a positive integer");
                return val; }
            else
                throw new FDFBadFDFException("value of a Length key must be a direct Integer object"); }
        else
            throw new FDFBadFDFException("stream dictionary lacks a Length key"); } }
