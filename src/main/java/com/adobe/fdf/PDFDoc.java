package com.adobe.fdf;

import com.adobe.fdf.exceptions.FDFBadPDFException;
import com.adobe.fdf.exceptions.FDFFileSysErrException;
import com.adobe.fdf.fdfobjects.FDFDict;
import com.adobe.fdf.fdfobjects.FDFObj;
import com.adobe.fdf.fdfobjects.FDFObjStore;
import com.adobe.fdf.fdfobjects.PDFObjMap;
import com.adobe.fdf.util.FDFByteArrayOutputStream;
import com.adobe.fdf.util.RandomAccessFileInputStream;
import com.adobe.fdf.util.Util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A PDF document backed by an object store.
 */
class PDFDoc {
	//=====Fields===============================
	private static final String 	cPDF_defaultHDR		= "%PDF-1.4";
	
	private static final String obj_K 			= "obj";
	private static final String endobj_K 		= "endobj";
	private static final String trailer_K 		= "trailer";
	private static final String Root_K 			= "Root";
	
	/**
	 * The blank constructor creates the store with true, and the file constructor creates it with
	 * no arguments.
	 */
	protected FDFObjStore			store;
	//used for the PDF parser
	protected RandomAccessFileInputStream	rafIS;
	private int						approxSize;
	//========Constuctors=================================
	/**
	 * Create Blank PDFDoc
	 */
	public PDFDoc(){
		this.store 		= new FDFObjStore(true);
		// Only the starting capacity of the output buffer. The buffer still grows past it.
		this.approxSize = 1024;
	}

	/**
	 * Create PDFDoc from a file
	 */
	public PDFDoc(String fileName)throws FDFBadPDFException, FDFFileSysErrException {
		
		try{
			this.rafIS = new RandomAccessFileInputStream(fileName);
			this.store = new FDFObjStore();
			PDFObjMap pdfObjCache = new PDFObjMap(this.rafIS, this.store);
			// The object map must be attached before any object is looked up through the store.
			this.store.attachPDFObjMap(pdfObjCache);
		}catch(IOException ioe){
			// I/O failures are reported as file system errors. Any other failure while opening is
			// reported as a bad PDF. Either way the file is released.
			close();
			throw new FDFFileSysErrException(ioe.getMessage());
		}catch(Exception exe){
			close();
			throw new FDFBadPDFException(exe.getMessage());
		}
		
	}
	
	//=======public methods====================================
	/**
	 * Releases the PDF file; the objects already copied out of it stay usable.
	 */
	void close(){
		try{
			if(this.rafIS != null) this.rafIS.close();
		}catch(IOException ioe){
		}
	}

	public void Save(String fileName)throws IOException{
		FileOutputStream outputStream = new FileOutputStream(fileName);
		try{
			writeToOutputStream(outputStream);
		}finally{
			outputStream.close();
		}
	}
	private void writeToOutputStream(OutputStream os)throws IOException{
	  	// The whole file is built in memory first, because xref offsets are byte positions in the
	  	// output.
	  	FDFByteArrayOutputStream bAOs = new FDFByteArrayOutputStream(this.approxSize);
	  	appendToByteArray(bAOs);
	  	//write the bytes
	  	bAOs.writeTo(os);
	  	bAOs.close();
	}
	
  private void appendToByteArray(FDFByteArrayOutputStream bAOS)
		throws IOException {
	  	// Objects are written in sorted order. Each one's offset becomes the next xref entry after
	  	// the free head entry, so xref row n matches the nth object written.
	  	FDFObj[] 	objs 		= this.store.getSortedIndirectObjects();
	  	int 	idx 		= 0;
	  	String 	CRString	= Util.CRString();
	  	sXRefTable xRefTable	= new sXRefTable();
	  	
	  	//write the header
	    bAOS.write(PDFDoc.cPDF_defaultHDR).write(CRString);
	    //write the bin comment
	    byte ba[] = new byte[5];
	    ba[0] = (byte)'%';
	    // Bytes above 127 in a comment right after the header mark the file as binary.
	    ba[1] = (byte)213;
	    ba[2] = (byte)215;
	    ba[3] = (byte)217;
	    ba[4] = (byte)207;
	    bAOS.write(ba);
	    //write the line ending after the hdr
	    bAOS.write(Util.EOLString());
	    //write out the body of PDF
	  	while(idx++ < objs.length){
	  		FDFObj obj 	= objs[idx-1];
	  			  		
	  		//record beg offset of entry
	  		xRefTable.addEntry(bAOS.size(), 0);
	  		//write obj and generation, by default generation 0
		    bAOS.write(new Integer(obj.getID()).toString())
		    	.write(" 0 ")
		    	.write(PDFDoc.obj_K).write(CRString);
	  		
	  		//write the object itself
		    bAOS.write(obj);
	
	  		//write the end stuff
		    bAOS.write(CRString)
		    	.write(PDFDoc.endobj_K).write(CRString);
	  	}
	  	
  		//record the startxref value
	  	xRefTable.setStart(bAOS.size());
	  	// The startxref value must be taken before the trailer is written, since it points at the
	  	// "xref" keyword.
	  	bAOS.write(trailerString(xRefTable));
	  	
	}
	private String trailerString(sXRefTable xRefTable){
		StringBuffer sb 	= new StringBuffer();
		String CRString		= Util.CRString();
		
		//Build representation of xref Table
		sb.append(xRefTable);
		//write trailer
		sb.append(PDFDoc.trailer_K).append(CRString);
		sb.append("<<").append(CRString);
			sb.append("/Size ").append(xRefTable.size()).append(CRString);
			// The root reference always uses generation 0, which matches how every object is
			// written.
			sb.append("/Root ").append(store.getRootDict().getID()).append(" 0 R ");
	
	
		sb.append(CRString).append(CRString).append(">>").append(CRString);
		//append startxref
		sb.append("startxref").append(CRString).append(xRefTable.getStart()).append(CRString);
		sb.append("%%EOF").append(CRString);
		
		return sb.toString();
	}

	/**
	 * Returns the document's root dictionary
	 *
	 * @return root dictionary
	 */
	public FDFDict getRootDict()throws FDFBadPDFException, FDFFileSysErrException {
		return this.store.getRootDict();
	}

	public FDFObjStore getStore(){
		return this.store;
	}
	
}
