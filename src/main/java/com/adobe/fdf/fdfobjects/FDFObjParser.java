/*
 * Turns the tokenizer's tokens into FDF objects with an operand stack: values are pushed as they
 * arrive, and closing tokens (], >>, ID, R, obj) pop what they need and push the result. Open
 * arrays, dictionaries and inline images are tracked by a chain of PEMark entries that also sit on
 * the stack, so each closer finds its items by its mark's stack position. Indirect objects and the
 * trailer are handed to the FDFObjStore rather than returned.
 */
package com.adobe.fdf.fdfobjects;

import com.adobe.fdf.exceptions.FDFBadFDFException;
import com.adobe.fdf.util.Tokenizer;
import com.adobe.fdf.util.UnexpectedTokenException;
import com.adobe.fdf.util.UnexpectedTypeException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Stack;

class FDFObjParser {
	private Tokenizer t;
	private Stack stack;
	private FDFObjStore store;
	private static final String stream_K = "stream";
	private static final String endstream_K = "endstream";
	private static final String obj_K = "obj";
	private static final String endobj_K = "endobj";
	private static final String xref_K = "xref";
	private static final String trailer_K = "trailer";
	private static final String R_K = "R";
	private static final String ID_K = "ID";
	private static final String BI_K = "BI";
	private static final String _OpenBracket_K = "[";
	private static final String _CloseBracket_K = "]";
	private static final String _CloseDoubleAngleBracket_K = ">>";
	private static final String _OpenDoubleAngleBracket_K = "<<";
	private static final String true_K = "true";
	private static final String false_K = "false";
	private static final String null_K = "null";
	private static final String Length_K = "Length";
	// mark types
	private static final int dict = 1, array = 2, image = 3;
	private boolean isInlineImage;    
	private int start;
	private PEMark topMark;
	/**
	 * Clears the stack and mark chain, which nested calls share, so executeIndirect pops its ID
	 * and generation before calling read for the body; null is returned only at end of input.
	 */
	public FDFObj read() throws Exception
	{
		topMark = null;
		stack.setSize(0);
		while(true)
		{
			switch(t.type())
			{
			case Tokenizer.EOF:
				return null;
			case Tokenizer.String:
				this.pushAndAdvance(new FDFString(t.bytesValue(),false));
				break;
			case Tokenizer.HexString:
				this.pushAndAdvance(new FDFString(t.bytesValue(),true));
				break;
			case Tokenizer.Integer:
				this.pushAndAdvance(new FDFInteger(t.integerValue()));
				// an integer may start an "id gen R" or "id gen obj" sequence
				continue;
			case Tokenizer.Real:
				this.pushAndAdvance(new FDFReal(t.realValue()));
				break;
			case Tokenizer.Name:
				this.pushAndAdvance(new FDFName(t.nameValue()));
				break;
			case Tokenizer.Literal:
				this.handleLiteral(t.literalValue());
				break;
			default:
				throw new UnexpectedTokenException(t.stringValue());
			}
			// An indirect object or trailer leaves the stack empty here, so reading goes on; only
			// a lone finished value at top level is returned. Example: 3 0 R pushes 3 and 0, R
			// replaces them with one reference, and that is returned.
			if(stack.size() == 1 && topMark == null)
			{
				return (FDFObj) stack.pop();
			}
		}        
	}
	private void handleLiteral(String literal) throws Exception
	{
		if(literal.equals(FDFObjParser.true_K))
		{
			this.pushAndAdvance(FDFBoolean.getFDFBoolean(true));
		}
		else if(literal.equals(FDFObjParser.false_K))
		{                
			this.pushAndAdvance(FDFBoolean.getFDFBoolean(false));
		}
		else if(literal.equals(FDFObjParser.null_K))
		{
			this.pushAndAdvance(FDFNull.getFDFNull());
		}
		else if(literal.equals(FDFObjParser.R_K))
			this.executeRef();
		else if(literal.equals(FDFObjParser.obj_K))
			this.executeIndirect();
		else if(literal.equals(FDFObjParser.xref_K))
			this.skipXrefSection();
		else if(literal.equals(FDFObjParser.trailer_K))
			this.handleTrailer();                
		else if(literal.equals(FDFObjParser._OpenBracket_K))
		{
			// The mark records the stack size before it is pushed, so the container's items are
			// exactly those above position stackPos.
			topMark = new PEMark(FDFObjParser.array,stack.size(),topMark);
			this.pushAndAdvance(topMark);
		}
		else if(literal.equals(FDFObjParser._OpenDoubleAngleBracket_K))
		{
			if(isInlineImage && stack.size() == 0) throw new UnexpectedTokenException(literal);
			topMark = new PEMark(FDFObjParser.dict,stack.size(),topMark);
			this.pushAndAdvance(topMark);
		}
		else if(literal.equals(FDFObjParser._CloseDoubleAngleBracket_K))
			this.executeDict(FDFObjParser.dict);
		else if(literal.equals(FDFObjParser.BI_K))
		{                
			topMark = new PEMark(FDFObjParser.image,stack.size(),topMark);                
			this.pushAndAdvance(topMark);
		}
		else if(literal.equals(FDFObjParser.ID_K))
			this.executeDict(FDFObjParser.image);
		else if(literal.equals(FDFObjParser._CloseBracket_K))
			this.executeArray();
		else throw new UnexpectedTokenException(literal);
	}
	/**
	 * Stops on the trailer keyword without consuming it, so read's next pass dispatches it to
	 * handleTrailer; running out of tokens becomes missing trailer.
	 */
	private void skipXrefSection() throws Exception
	{
		try
		{
			while(true)
			{
				t.nextToken();
				if(t.type() == Tokenizer.Literal)
					if(t.literalValue().equals(trailer_K))
						break;
			}
		}
		catch(Exception e)
		{
			throw new FDFBadFDFException("missing trailer");
		}
	}

	private void pushAndAdvance(FDFObj o) throws Exception
	{
		stack.push(o);
		t.nextToken();        
	}


	private void handleTrailer() throws Exception
	{
		FDFDict trailerDict;
		try
		{
			t.nextToken();
			// The nested read returns the dictionary once it is closed; a non-dictionary fails the
			// cast, and every failure is reported as a malformed trailer.
			trailerDict = (FDFDict)read();
			store.setTrailer(trailerDict);
		}
		catch(Exception e)
		{
			throw new FDFBadFDFException("malformed trailer");
		}
	}
	private void executeArray() throws Exception
	{
		if(topMark == null || topMark.markType != array) throw new UnexpectedTokenException("]");        
		t.nextToken();
		// Example: [1 2 3] on an empty stack puts the mark at position 0; after the three values
		// the stack holds 4 items, so count = 4 - 0 - 1 = 3, popped backwards to keep source
		// order.
		int count = (stack.size()-topMark.stackPos-1);        
		FDFObj[] objs = new FDFObj[count];
		int i;
		for(i=count-1;i >= 0;i-- )            
			objs[i] = (FDFObj)stack.pop();
		stack.pop();
		topMark = topMark.nextMark;
		stack.push(new FDFArray(objs));
	}
	private void executeDict(int markType) throws Exception
	{
		if(topMark == null || topMark.markType != markType)
		{
			throw new UnexpectedTokenException(markType == dict ? ">>" : "ID");
		}
		if((stack.size() - topMark.stackPos - 1) % 2 != 0)
		{
			throw new UnexpectedTokenException(markType == dict ? ">>" : "ID");
		}
		int count = (stack.size()-topMark.stackPos-1)/2;
		String[] keys = new String[count];
		FDFObj[] vals = new FDFObj[count];
		int i;
		FDFDict dict;
		byte[] stm = null;
		for(i=count;i-->0;)
		{
			vals[i] = (FDFObj)stack.pop();
			FDFObj leftSide = (FDFObj)stack.pop();
			if(!(leftSide instanceof FDFName))
				throw new UnexpectedTypeException(FDFObjStore.Name);
			keys[i] = ((FDFName) leftSide).nameValue();                
		}
		stack.pop();
		topMark = topMark.nextMark;
		int streamLen;
		if(markType != image)
			t.nextToken();
		dict = new FDFDict(keys,vals);
		streamLen = 0;
		if(!isInlineImage && t.type() == Tokenizer.Literal && t.literalValue().equals(stream_K))
		{
			streamLen = -1;
			try
			{
				streamLen = dict.getStreamLength();
			}
			catch(FDFBadFDFException e)
			{
				streamLen = -1;
			}            
			// A Length that cannot be read or is negative falls back to scanning for endstream;
			// otherwise exactly Length bytes are read after the end of line that follows stream.
			if(streamLen < 0)
				stm = this.retrieveMalformedStream();
			else
			{
				this.skipDeltaOffset();                    
				stm = this.readStream(streamLen);
				t.skipEndstream();                    
			}                               
							  
		}
		if(stm != null)
			dict.attachStream(stm);
		// Only the scanning path leaves streamLen at -1, so Length is then rewritten from the data
		// actually found.
		if(streamLen < 0)                
			dict.put(Length_K,new FDFInteger(dict.getStreamLength()));   
		stack.push(dict);
	} 
	private byte[] readStream(int length) throws Exception
	{
		// Capacity is capped at 4096 so a huge declared Length allocates nothing up front; input
		// ending early is an error.
		ByteArrayOutputStream b = new ByteArrayOutputStream(Math.min(length,4096));
		for(int n = 0;n < length;n++)
		{
			int i = t.read();
			if(i == -1)
				throw new FDFBadFDFException("unexpected file termination");
			b.write(i);
		}
		return b.toByteArray();
	}
	private void skipDeltaOffset() throws FDFBadFDFException
	{
		byte[] buf = new byte[2];
		int offset;
		// Peeks two bytes with mark and reset, then skips the end of line after stream: LF or a
		// lone CR is 1 byte, CR LF is 2, anything else is malformed. Example: 0D 0A skips 2.
		t.mark(2);
		try
		{            
			t.read(buf);
			t.reset();
			if(buf[0] == 0xa)
				offset = 1;
			else if(buf[0] == 0xd)
			{
				if(buf[1] == 0xa)
					offset = 2;
				else offset = 1;
			}
			else
				throw new FDFBadFDFException("Malformed stream clause");                
			t.skip(offset);
		}
		catch(java.io.IOException e)
		{
			throw new FDFBadFDFException("unexpected file termination");
		}
	}
	private byte[] retrieveMalformedStream() throws FDFBadFDFException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream(128);
		int i,matchCount,inc;
		inc = matchCount = 0;
		char[] endstm = new char[]{'e','n','d','s','t','r','e','a','m'};
		this.skipDeltaOffset();            
		// Every byte, the endstream keyword included, goes into the buffer, and the last nine are
		// cut off afterwards. Example: abc, LF, endstream collects 13 bytes and keeps 4.
		while(true)
		{
			try
			{
				i = t.read();
			}
			catch(java.io.IOException e)
			{
				return null;
			}
			b.write(i);
			// On a mismatch the counter goes back to 0, or to 1 when this byte is the "e" that
			// starts the keyword, so data ending in "e" does not hide it.
			if((char) i == endstm[inc++])
				if(++matchCount == endstm.length)
					break;
				else continue;
			if(i == -1) return null;
			matchCount = inc = ((char) i == endstm[0]) ? 1 : 0;
		}            
		byte[] tmp = b.toByteArray();
		byte[] retval = new byte[tmp.length-endstm.length];
		System.arraycopy(tmp,0,retval,0,retval.length);
		try
		{
			t.nextToken();
		}
		catch(Exception e)
		{
			throw new FDFBadFDFException(e.getMessage());
		}
		return retval;           
	}
	private void executeRef() throws Exception
	{
		// Top of stack is the generation, the item beneath it the object number: 12 0 R gives ID
		// 12, generation 0.
		if(stack.size() < 2) throw new UnexpectedTokenException(R_K);
		FDFObj f1;
		FDFObj f2;
		f1 = (FDFObj)stack.pop();
		f2 = (FDFObj)stack.pop();
		if(!(f1 instanceof FDFInteger) || !(f2 instanceof FDFInteger))
			throw new UnexpectedTypeException(FDFObjStore.Integer);
		t.nextToken();        
		int objID = ((FDFInteger) f2).integerValue();
		short gen = (short) ((FDFInteger) f1).integerValue();
		FDFIndirectObj ref;
		if(store != null)
			ref = store.getFDFIndirectObj(objID,gen);
		else ref = new FDFIndirectObj(objID,gen,null);
		stack.push(ref);   
	}
	private void executeIndirect() throws Exception
	{
		FDFObj f1,f2;
		int objID;
		// Indirect objects need a store to be recorded in; the generation popped below is
		// discarded.
		if(stack.size() < 2 || store == null) throw new UnexpectedTokenException("obj");
		f1 = (FDFObj) stack.pop();
		f2 = (FDFObj) stack.pop();
		if(!(f1 instanceof FDFInteger) || !(f2 instanceof FDFInteger))
			throw new UnexpectedTypeException(FDFObjStore.Integer);
		objID = ((FDFInteger) f2).integerValue();
		t.nextToken();
		FDFObj first;
		first = null;
		// Integer bodies are handled here because read keeps going after an integer and would not
		// stop at a lone value before endobj. 7 0 obj 5 endobj yields 5, 7 0 obj 5 0 R endobj
		// yields a reference, and two integers without R are rejected.
		if(t.type() == Tokenizer.Integer)
		{
			first = new FDFInteger(t.integerValue());
			t.nextToken();
			if(t.type() == Tokenizer.Integer)
			{
				stack.push(first);
				stack.push(new FDFInteger(t.integerValue()));
				t.nextToken();
				if(t.type() == Tokenizer.Literal &&
				   t.literalValue().equals(R_K))
				{
					this.executeRef();
					first = (FDFObj) stack.pop();
				}
				else throw new UnexpectedTokenException("unexpected sequence of integers");
			}
		}
		else first = read();
		first.makeIndirect(store,objID);
		if(t.type() == Tokenizer.Literal && t.literalValue().equals(endobj_K)) 
			t.nextToken();
		else throw new FDFBadFDFException("missing endobj");
	}
	public FDFObjParser(FDFObjStore store,Tokenizer t,boolean inlineImage)
	{
		this.store = store;
		this.t = t;
		isInlineImage = inlineImage;
		stack = new Stack();
	}
	public FDFObjParser(Tokenizer t,boolean inlineImage)
	{
		this(null,t,inlineImage);
	}
	public FDFObjParser(FDFObjStore store,Tokenizer t)
	{
		this(store,t,false);
	}
            
}
