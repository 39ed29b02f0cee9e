/*
 * Parses one classic cross-reference section at a given file offset and records its entries in a
 * PDFObjMap. It then follows the trailer's Prev offset to parse earlier sections recursively. Only
 * the first section passes initializeTrailer, so its trailer becomes the map's trailer. Because
 * the map keeps the first entry stored per object number, entries from this section take
 * precedence over those in sections reached through Prev.
 */
package com.adobe.fdf.fdfobjects;

import com.adobe.fdf.util.BadXRefTableException;
import com.adobe.fdf.util.RandomAccessFileInputStream;
import com.adobe.fdf.util.Tokenizer;

import java.util.HashSet;
import java.util.Set;

class XRefSection
{
    static final int kXRefEntrySize = 20;
    private static final String xref_K = "xref";
    private static final String trailer_K = "trailer";
    private static final String Prev_K = "Prev";
    private  static final String f_K = "f";
    private  static final String n_K = "n";
    XRefSection prevSection;

    
    XRefSection(RandomAccessFileInputStream stream, PDFObjMap map, int secStart, boolean initializeTrailer)
            throws Exception 
    {
        this(stream, map, secStart, initializeTrailer, new HashSet<Integer>());
    }

    private XRefSection(RandomAccessFileInputStream stream, PDFObjMap map, int secStart, boolean initializeTrailer,
            Set<Integer> visitedStarts)
            throws Exception 
    {
        // Starts already visited stop the Prev chain, so a loop of Prev offsets ends instead of
        // recursing forever.
        visitedStarts.add(secStart);
        stream.seek(secStart);
        // the tokenizer is left open: the PDF's other sections and objects are read from the same file
        Tokenizer tok = new Tokenizer(stream) ;
        FDFDict fdfDict = null;
        {
        	tok.nextToken();
            if (tok.type() != Tokenizer.Literal || !tok.literalValue().equals(xref_K)) throw new BadXRefTableException();
            tok.nextToken();

            loadMap(tok, map);
            tok.nextToken();
            FDFObj fo = FDFObj.read(tok, false); 
            // loadMap leaves the tokenizer on the trailer literal, so the next token begins the
            // trailer dictionary read here.
            fdfDict = fo.dictValue(); 
        }

        if (initializeTrailer) map.setTrailer(fdfDict);
        // follow the chain of earlier sections
        if (fdfDict.hasKey(Prev_K)) {
        	FDFObj fo=fdfDict.get(Prev_K);
        	// If get returns null, prevSection keeps its default null and the chain ends.
        	if(fo!=null){
                if (!(fo instanceof FDFInteger)) throw new BadXRefTableException();
                int PrevSecStart = ((FDFInteger)fo).integerValue();
                if (visitedStarts.contains(PrevSecStart))
                    prevSection = null;
                else
                    prevSection = new XRefSection(stream, map, PrevSecStart, false, visitedStarts);
        	}
        }
        else
            prevSection = null;
    }

    /**
     * Reads subsections until the trailer literal. Each starts with a first object number and a
     * count, followed by that many triples of offset, generation and f or n. For example, 0 2
     * followed by 0000000000 65535 f and 0000000017 00000 n marks object 0 free and object 1 in
     * use at offset 17.
     */
    private void loadMap(Tokenizer tok, PDFObjMap map)
            throws Exception 

    {
        int start, len, i, objOffset;
        short gen;
        
        while (!(tok.type() == Tokenizer.Literal && tok.literalValue().equals(trailer_K)))
        {
    
            if (tok.type() != Tokenizer.Integer) throw new BadXRefTableException();
            start = tok.integerValue();
            tok.nextToken();
            
            if (tok.type() != Tokenizer.Integer) throw new BadXRefTableException();
            len = tok.integerValue();

            for (i = start; i < start+len; i++)
            {
                tok.nextToken();
                if (tok.type() != Tokenizer.Integer) throw new BadXRefTableException();
                objOffset = tok.integerValue();

                tok.nextToken();
                if (tok.type() != Tokenizer.Integer) throw new BadXRefTableException();
                gen =(short)tok.integerValue();

                tok.nextToken();
                if (tok.type() != Tokenizer.Literal) throw new BadXRefTableException();
                if (tok.literalValue().equals(f_K))
                    map.fillFreeEntry(i, objOffset, gen);
                else if (tok.literalValue().equals(n_K))
                    map.fillInUseEntry(i, gen, objOffset);
                else throw new BadXRefTableException();
            }
            tok.nextToken();
        }

    }
}
