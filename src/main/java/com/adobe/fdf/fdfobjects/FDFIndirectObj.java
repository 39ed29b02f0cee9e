package com.adobe.fdf.fdfobjects;

import java.util.Vector;

// Indirect FDFObjects reference (that is, *are*)
// a direct FDFObject in the FDC file store.
// They have to be resolved in that store by the containing FDC file.

public class FDFIndirectObj extends FDFReference { 
	/**
	 * Identity is the (refID, refGen, store) triple used by equals and hashCode.
	 */
	private int refID;
	private short refGen;
	
	FDFIndirectObj(int refID, short refGen, FDFObjStore store) { super(store);
		this.refID = refID;
		this.refGen = refGen; }

    /**
     * The copy has no store, so it resolves to FDFNull and is not equal to the original.
     */
    public FDFObj copy() {
        return new FDFIndirectObj(this.refID, this.refGen, null); }
        
    public void addMyReferencesToVector(Vector v) { v.add(this); }

    public int hashCode() { return refID ^ (refGen << 16) ^ (this.store == null ? 0 : this.store.hashCode()); }

    public boolean equals(Object obj) {
        if(!(obj instanceof FDFIndirectObj)) return false;
        FDFIndirectObj other = (FDFIndirectObj)obj;
        return this.refID == other.refID && this.refGen == other.refGen && this.store == other.store; }

    private FDFObj resolution;

    // Looks the object up in the store on first use and caches the result.
    public FDFObj resolveFromStore() {
        if (this.store == null) return FDFNull.getFDFNull();
        if (this.resolution == null) 
            this.resolution = store.getIndirectObjResolution(this);
        // A null lookup is not cached, so a later call asks the store again.
        if (this.resolution == null)
            return FDFNull.getFDFNull();
        else
            return this.resolution; }
        
    /**
     * Written as e.g. "12 0 R " with a trailing space.
     */
    public String toString() { return new StringBuffer().append(refID).append(" ").append(refGen).append(" R ").toString(); }

	/**
	 * @return Returns the refID.
	 */
	public int getRefID() {
		return refID;
	}

	/**
	 * @param refID The refID to set.
	 */
	public void setRefID(int refID) {
		// Changing refID or refGen changes hashCode, so avoid it while this object sits in a
		// hash-based collection.
		this.refID = refID;
	}

	/**
	 * @return Returns the refGen.
	 */
	public short getRefGen() {
		return refGen;
	}

	/**
	 * @param refGen The refGen to set.
	 */
	public void setRefGen(short refGen) {
		this.refGen = refGen;
	}
}
