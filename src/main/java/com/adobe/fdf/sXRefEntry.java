package com.adobe.fdf;

import com.adobe.fdf.util.Util;

/**
 * Cross-reference entry: begoffset + space + gen + space + entry
 */
class sXRefEntry{
	/**
	 * Written as 10 digits and the generation as 5 digits. For example, offset 1234 gives
	 * "0000001234 00000 n".
	 */
	long offset; 		//byte index to begin record
	int generation;		//generation number, 65535 marks the free entry

	protected sXRefEntry(long offset, int generation){
		this.offset = offset;
		this.generation = generation;
	}

	public String toString(){
		// CR2String is used here, while the rest of the file uses CRString. The line ending is
		// part of the fixed xref entry layout.
		String CRString		= Util.CR2String();
		String temp			= new StringBuffer("0000000000").append(offset).toString();
					//pad the offset
		String offs			= temp.substring(temp.length()-10);
		temp				= new StringBuffer("00000").append(generation).toString();
		String generation	= temp.substring(temp.length()-5);
		return new StringBuffer(offs).append(' ').append(generation).append(' ')
				.append(isFree() ? "f": "n")
				.append(CRString)
				.toString();
	}
	/**
	 * True for the free entry
	 */
	protected boolean isFree(){
		return (this.generation == 65535);
	}
}
