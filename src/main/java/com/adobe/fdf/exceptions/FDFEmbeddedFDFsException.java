package com.adobe.fdf.exceptions;

/**
* misc class of FDF exception
*/
public class FDFEmbeddedFDFsException extends FDFException {
	/**
	 * Exception that concerns embedded FDF documents.
	 */
	public FDFEmbeddedFDFsException(){
		super();
	}
	public FDFEmbeddedFDFsException(String details){
		super(details);
	}
}
