package com.adobe.fdf.fdfobjects;

import com.adobe.fdf.util.BadXRefTableException;
import com.adobe.fdf.util.RandomAccessFileInputStream;
import com.adobe.fdf.util.Tokenizer;

//---------------------------------------------------------------------------
//
//=** This class is used for processing the cross-reference table in a PDF file,
//=** or, more to the point, in setting up the data structure required simplify
//=** locating the objects in a PDF file
//=** The table is built starting from the last section written and following
//=** the chain of previous sections.
//=** A null input creates an empty trailer.


class XRefTable
{
    /**
     * The PDF name keys used in the cross-reference data.
     */
    private final static String Catalog_K = "Catalog";
	private final static String Info_K = "Info";
	private final static String Prev_K = "Prev";
	private final static String Size_K = "Size";
	private final static String startxref_K = "startxref";
	private final static String trailer_K = "trailer";
	private final static String xref_K= "xref";
    private RandomAccessFileInputStream rafIS;
    private PDFObjMap map;
    private XRefSection lastXRefSection;
    
    /**
     * Reading the sections fills the map. Only the newest section is kept here.
     */
    XRefTable(RandomAccessFileInputStream rafIS, PDFObjMap map) throws Exception  {
    	this.rafIS = rafIS;
        this.map = map;
        // A null stream gives an empty trailer and no entries.
        if(rafIS != null) { 
            int xRefStart = findXRefStart();
            lastXRefSection = new XRefSection(rafIS, map, xRefStart, true);
        }
        else
            map.setTrailer(new FDFDict());
    } 
    
    /**
     * Finds the startxref keyword within a 1024-byte search window. The integer after it is the
     * offset of the newest xref section.
     */
    private int findXRefStart() throws Exception {
        int xrefStart = -1;
        int kPDFBufferSize = 1024;  // size of the search window
        int offsetInFile = rafIS.findString(startxref_K, -1, kPDFBufferSize, false, -1);
        if (offsetInFile == -1) throw new BadXRefTableException();
        rafIS.seek(offsetInFile);
        // the tokenizer is left open: the PDF's sections and objects are read from the same file
        Tokenizer tok = new Tokenizer(rafIS) ;
	        tok.nextToken();
	        // The found offset must start with the keyword token itself, or the table is rejected.
	        if (tok.type() != Tokenizer.Literal || !tok.literalValue().equals(startxref_K))
	            throw new BadXRefTableException();
	        
	        tok.nextToken();
	        if (tok.type() != Tokenizer.Integer) throw new BadXRefTableException();
	        xrefStart = tok.integerValue();
	        
        return xrefStart;
    }
   
}
