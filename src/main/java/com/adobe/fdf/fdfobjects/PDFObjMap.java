/*
 * Builds an index of a PDF file's cross-reference data and uses it to read indirect objects on
 * demand. The constructor hands the stream to XRefTable, whose sections call fillInUseEntry,
 * fillFreeEntry and setTrailer on this map; computeLengths then derives each in-use object's byte
 * span. entries is indexed by object number, and the first entry stored for a number is kept, so
 * sections read earlier win over ones read later. getObjFromReference seeks to an object's offset,
 * checks its header and parses it with the shared FDFObjStore.
 */
package com.adobe.fdf.fdfobjects;

import com.adobe.fdf.exceptions.FDFBadPDFException;
import com.adobe.fdf.exceptions.FDFFileSysErrException;
import com.adobe.fdf.util.RandomAccessFileInputStream;
import com.adobe.fdf.util.Tokenizer;

import java.io.IOException;
import java.util.Vector;

//-------------------------------------------------------------------------------
//
//=** A PDF file has a "cross-reference" table that is a map like data structure
//=** that is used to store
//=**    o positions in the file for each indirect object in the file
//=**    o flags indicating if objects are in use or free
//=** THE DATA IS stored in a set of different sections
//

public class PDFObjMap {
	private static final String Root_K = "Root";
	private static final String obj_K = "obj";
	private static final String Encrypt_K = "Encrypt";

	/**
	 * Offset returned for numbers with no entry or with a free entry; getObjFromReference turns it
	 * into FDFNull.
	 */
	static final int kIndirectObjectNotPresent = -1;

	private Vector entries = new Vector(); /* Vector<PDFObjMapEntry> */
	private int nInUseEntries;
	private FDFObjStore store;
	private RandomAccessFileInputStream rafIS;
	private FDFDict trailer;

	public PDFObjMap(RandomAccessFileInputStream stream, FDFObjStore s)
			throws Exception {
		rafIS = stream;
		store = s;
		compute();
	}

	/**
	 * The generation number is not consulted; lookup is by object number alone.
	 */
	public int getIndirectObjectOffset(int refID, short refGen) throws Exception {
		PDFObjMapEntry entry = getEntry(refID);
		if (entry == null)
			return kIndirectObjectNotPresent;
		return entry.getOffset();
	}

	int getIndirectObjectLength(int refID, short refGen) {
		PDFObjMapEntry entry = getEntry(refID);
		if (entry == null)
			return kIndirectObjectNotPresent;
		return entry.getLength();
	}

	protected final void compute() throws Exception {
		new XRefTable(rafIS, this);
		computeLengths();
	}

	/**
	 * Grows the vector with null slots so that index i is addressable.
	 */
	private void insureSpaceFor(int i) { 
		if (entries.size() <= i)
			entries.setSize(i + 1);
	}

	private PDFObjMapEntry getEntry(int index) {
		if ((index >= 0) && (index < entries.size()))
			return (PDFObjMapEntry) entries.elementAt(index);
		return null;
	}

	void setTrailer(FDFDict fdfDict) throws FDFBadPDFException {
		trailer = fdfDict;
		// The trailer is stored before the check, so it is already set when the exception is
		// thrown.
		if (fdfDict.hasKey(Encrypt_K))
			throw new FDFBadPDFException("PDF file is encrypted");
	}

	public FDFDict getTrailer() {
		return trailer;
	}
	
	public FDFObj getObjFromReference(FDFIndirectObj ref) throws FDFBadPDFException, FDFFileSysErrException {
		Tokenizer Tok = null;
		FDFObj fo = null;
		int refID = ref.getRefID();
		short refGen = ref.getRefGen();
		try {
			int objOffset = getIndirectObjectOffset(refID, refGen);
			if (objOffset == kIndirectObjectNotPresent)
				fo = FDFNull.getFDFNull();
			else {
				rafIS.seek(objOffset);
				Tok = new Tokenizer(rafIS);
				// header: <id> <gen> obj
				Tok.nextToken();
				if (Tok.type() != Tokenizer.Integer)
					throw new FDFBadPDFException();
				Tok.nextToken();
				if (Tok.type() != Tokenizer.Integer)
					throw new FDFBadPDFException();
				Tok.nextToken();
				if (Tok.type() != Tokenizer.Literal
						|| !Tok.literalValue().equals(obj_K))
					throw new FDFBadPDFException();
				Tok.nextToken();
				fo = FDFObj.read(store, Tok, false);
				// ID and generation come from the reference, not from the header numbers, which
				// are only checked to be integers.
				fo.setID(refID);
				fo.setGen(refGen);
			}
		} catch (FDFBadPDFException e) {
			throw e;
		} catch (IOException e) {
			throw new FDFFileSysErrException(e.getMessage());
		} catch (Exception e) {
			// Any other exception is rewrapped as FDFBadPDFException, keeping its message.
			throw new FDFBadPDFException(e.getMessage());
		}
		return fo;
	}

	public FDFDict getRootDict() throws FDFBadPDFException, FDFFileSysErrException {
		FDFObj fo = trailer.get(Root_K);
		// Root must be an indirect reference that resolves to a dictionary; a direct Root or any
		// other type ends in the exception below.
		if (fo instanceof FDFIndirectObj) {
			fo = getObjFromReference((FDFIndirectObj) fo);
			if(fo instanceof FDFDict)
				return (FDFDict) fo ;
			
		}
		throw new FDFBadPDFException("malformed Root dictionary");
	}

	void fillFreeEntry(int objNumber, int nextFree, short genNumber) {
		insureSpaceFor(objNumber);
		if (getEntry(objNumber) == null)
			entries.setElementAt(new PDFObjMapFreeEntry(nextFree, genNumber),
					objNumber);
	}

	void fillInUseEntry(int objNumber, short genNumber, int offset) {
		insureSpaceFor(objNumber);
		if (getEntry(objNumber) == null) {
			nInUseEntries++;
			entries.setElementAt(new PDFObjMapInUseEntry(offset, objNumber,
							genNumber), objNumber);
		}
	}

	private void computeLengths() {
		PDFObjMapInUseEntry inUseList[] = new PDFObjMapInUseEntry[nInUseEntries];
		PDFObjMapEntry entry;
		int i, j;
		for (i = 0, j = 0; j < entries.size(); j++) {
			entry = (PDFObjMapEntry) entries.elementAt(j);
			if (entry instanceof PDFObjMapInUseEntry) {
				inUseList[i++] = (PDFObjMapInUseEntry) entry;
			}
		}
		// Lengths are the gap to the next object by file position. For example, in-use offsets 15,
		// 120 and 300 give lengths 105 and 180, while the highest offset keeps the -1 set in its
		// constructor.
		quicksort(inUseList, 0, inUseList.length - 1);
		for (i = 0; i < nInUseEntries - 1; i++)
			inUseList[i].setLength(inUseList[i + 1].getOffset()
					- inUseList[i].getOffset());
	}

	/**
	 * In-place Hoare-style quicksort by offset around the middle element's offset. A range of zero
	 * or one element, including an empty list with h = -1, returns at once.
	 */
	private static void quicksort(PDFObjMapInUseEntry inUseList[], int l, int h) {
		int i, j;
		int offset;
		PDFObjMapInUseEntry tmp;
		if (h <= l)
			return;
		i = l;
		j = h;
		offset = inUseList[(l + h) / 2].getOffset();
		while (i <= j) {
			while (i < h && inUseList[i].getOffset() < offset)
				i += 1;
			while (j > l && offset < inUseList[j].getOffset())
				j -= 1;
			if (i <= j) {
				tmp = inUseList[i];
				inUseList[i] = inUseList[j];
				inUseList[j] = tmp;
				i += 1;
				j -= 1;
			}
		}
		if (l < j)
			quicksort(inUseList, l, j);
		if (i < h)
			quicksort(inUseList, i, h);
	}

}
