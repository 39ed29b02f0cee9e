package com.adobe.fdf;

import com.adobe.fdf.util.Util;

import java.util.Vector;

/**
 * Cross-reference table
 */
class sXRefTable{
	/**
	 * Entry 0 is always the free head entry. Object entries follow in the order they were written.
	 */
	private Vector 	entries;
	private long	startxref;			//byte index to xref

	protected sXRefTable(){
		this.entries = new Vector();
		//add the free head entry
		entries.add(new sXRefEntry(0, 65535));
	}
	protected void addEntry(long offset, int generation){
		entries.add(new sXRefEntry(offset, generation));
	}
	public String toString(){
		String CRString		= Util.CRString();
		StringBuffer sb 	= new StringBuffer();

		//Build representation of xref Table
		//append line of xref and section header
		int xRefTableSize = size();
		sb.append("xref").append(CRString)
			.append("0 ").append(xRefTableSize).append(' ').append(CRString);
		for(int idx = 0; idx < xRefTableSize; idx++){
			sb.append((sXRefEntry)entries.get(idx));
		}
		return sb.toString();
	}
	/**
	 * Also written as /Size in the trailer, and counts the free head entry.
	 */
	protected int size(){
		return this.entries.size();
	}
	protected void setStart(long start){
		this.startxref = start;
	}
	protected long getStart(){
		return this.startxref;
	}
}
