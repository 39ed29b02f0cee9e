/*
 * Holds the objects of one FDF document: indirect objects by ID, a table sharing one reference
 * object per ID and generation, and the trailer, root and /FDF dictionaries. Built from a stream,
 * it peeks the header, lets FDFObjParser read every object to end of input while the parser
 * records indirect objects and the trailer back here, then resolves /Root and its /FDF entry.
 * Other constructors build a skeleton or serve a PDFObjMap instead.
 */
package com.adobe.fdf.fdfobjects;

import com.adobe.fdf.exceptions.FDFBadFDFException;
import com.adobe.fdf.exceptions.FDFBadPDFException;
import com.adobe.fdf.exceptions.FDFFileSysErrException;
import com.adobe.fdf.util.Tokenizer;
import com.adobe.fdf.util.UnexpectedTypeException;
import com.adobe.fdf.util.Util;

import java.io.InputStream;
import java.util.HashMap;

public class FDFObjStore {
	public static final int Null = 0, Boolean = 1, Integer = 2, Real = 3, String = 4, Name = 5,
	Dict = 6, Array = 7, Reference = 8;

	private InputStream stm;
	private HashMap referenceTable;
	private int maxKnownID;
	private Tokenizer t;
	private FDFObjParser parser;
	private String header;

	private FDFDict fdfDict, rootDict,trailerDict;

	private HashMap idToObjMapping;

	private static String FDF_K = "FDF";

	private static String Root_K = "Root";

	private PDFObjMap map;

	boolean usePDFMap;

	private int encoding;

	public FDFObjStore(InputStream stm)
	throws FDFBadFDFException {
		try {
			maxKnownID = 0;
			idToObjMapping = new HashMap();
			referenceTable = new HashMap();
			// the header is read ahead and then reset, which needs mark support
			this.stm = stm.markSupported() ? stm : new java.io.BufferedInputStream(stm);
			t = new Tokenizer(this.stm);
			parser = new FDFObjParser(this,t);
			// Any failure, including a header shorter than seven characters making substring
			// throw, surfaces as FDFBadFDFException with the cause's message.
			parseAndSetup();
		} catch (Exception e) {
			throw new FDFBadFDFException(e.getMessage());
		}
	}

	/**
	 * Sets up only the reference table; after attachPDFObjMap, recordIndirectObject returns before
	 * using the unset ID map.
	 */
	public FDFObjStore() {
		referenceTable = new HashMap();
	}
	public FDFObjStore(boolean rootOnly)
	{
		maxKnownID = 0;
		idToObjMapping = new HashMap();
		referenceTable = new HashMap();
		// Either way the root dictionary is the first object recorded and gets ID 1; with rootOnly
		// it is empty and fdfDict stays null.
		if(rootOnly == false)
		{
			fdfDict = new FDFDict();
			rootDict = new FDFDict(FDF_K,fdfDict);
			rootDict.makeIndirect(this);
			trailerDict = new FDFDict(Root_K,rootDict);            
		}
		else
		{
			rootDict = new FDFDict();
			rootDict.makeIndirect(this);
			trailerDict = new FDFDict(Root_K,rootDict);
		}
	}

	public void attachPDFObjMap(PDFObjMap map) throws FDFBadPDFException, FDFFileSysErrException {

		this.map = map;
		this.usePDFMap = true;
		// From here references resolve through the map and recordIndirectObject assigns nothing,
		// so objects made indirect in this store get no ID.
		this.referenceTable = new HashMap();
		rootDict = map.getRootDict();
	}

	private void parseAndSetup() throws Exception {
		header = readHeader();
		if(header.equals(""))
			throw new FDFFileSysErrException("not enough data in the input stream to parse FDF");
		if(!(header.substring(0,7).equals("%FDF-1.")))
			throw new FDFBadFDFException("bad header: " + header);        
		t.nextToken();
		// Returned values are discarded because indirect objects and the trailer are stored by the
		// parser as side effects.
		for(FDFObj o; (o = parser.read()) != null; ) {}
		if(trailerDict == null) throw new FDFBadFDFException("missing trailer dictionary");
		this.setupRootDict();
		this.setupfdfDict();
	}
	public void setTrailer(FDFDict t)
	{
		trailerDict = t;
	}
	public void setupRootDict() throws FDFBadFDFException
	{
		FDFObj rootObj = trailerDict.get(FDFObjStore.Root_K);
		if(rootObj == null)
			throw new FDFBadFDFException("missing /Root dictinary");
		if(!(rootObj instanceof FDFReference)) throw new FDFBadFDFException("/Root entry is not an indirect reference");
		try
		{
			rootDict = rootObj.dictValue();
		}
		catch(UnexpectedTypeException e)
		{
			throw new FDFBadFDFException("/Root entry is not a dictionary");
		}
	}
	public void setupfdfDict() throws Exception {
		FDFObj fdfObj = rootDict.get(FDFObjStore.FDF_K);
		if(fdfObj == null)
			throw new FDFBadFDFException("missing /FDF dictinary");
		try
		{
			fdfDict = fdfObj.dictValue();
		}
		catch(UnexpectedTypeException e)
		{
			throw new FDFBadFDFException("/FDF entry is not a dictionary");
		}
	}
	public FDFDict getRootDict()
	{
		return rootDict;
	}
	public FDFDict getFdfDict()
	{
		return fdfDict;
	}
	public String getHeader(){return header;}
	public FDFObj[] getSortedIndirectObjects() {
		FDFObj[] objs = (FDFObj[]) idToObjMapping.values().toArray(new FDFObj[0]);
		java.util.Arrays.sort(objs);
		return objs;
	}

	public void recordIndirectObject(int id,FDFObj o){
		if(this.usePDFMap) return;
		// Example: recording ID 5 raises maxKnownID to 5, so a later record with ID 0 gets 6; a
		// repeated ID replaces the earlier object in the map.
		if(id < 1)
			id = getNextValidID();
		else if(id > maxKnownID)
			maxKnownID = id;
		o.setID(id);
		idToObjMapping.put(new Integer(id),o);
	}

	public int getNextValidID()
	{
		return ++maxKnownID;
	}

	public FDFObj getIndirectObjResolution(FDFIndirectObj in) {
		if(this.usePDFMap) {
			try {
				return map.getObjFromReference(in);
			} catch (Exception e) {
				// With a map, any lookup failure gives the null object; without one, the
				// generation is ignored and an unknown ID gives null.
				return FDFNull.getFDFNull();
			}
		}
		return getFDFIndirectObjByID(in.getRefID());
	}
	public FDFObj getFDFIndirectObjByID(int id){return (FDFObj) idToObjMapping.get(new Integer(id));}

	public FDFIndirectObj getFDFIndirectObj(int refID,short gen)
	{
		FDFIndirectObj o = new FDFIndirectObj(refID,gen,this);
		// Returns the instance already stored under an equal key, so repeated references to one
		// object share it.
		if(referenceTable.containsKey(o)) return (FDFIndirectObj) referenceTable.get(o);
		referenceTable.put(o,o);
		return o;
	}
	public String readHeader() throws Exception {
		if(stm == null) return "%FDF-1.2";
		byte b[] = new byte[20];
		stm.mark(b.length);
		int n = stm.readNBytes(b, 0, b.length);
		stm.reset();
		// Fewer than 20 bytes of input gives "", which parseAndSetup treats as insufficient data.
		if(n < b.length) return "";
		int i;
		// header ends at the first line break
		for(i=0;(i < b.length) && (b[i] != 0xD && b[i] != 0xA);i++);        
		// Example: bytes %FDF-1.2 followed by CR stop the scan at index 8 and give %FDF-1.2.
		return Util.stringFromRawBytes(b,0,i).trim();
	}

}
