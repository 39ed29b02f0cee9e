package com.adobe.fdf.exceptions;

/**
* misc class of FDF exception
*/
public class FDFBadPDFException extends FDFException {
	/**
	 * Thrown when a PDF file cannot be opened as a document.
	 */
	public FDFBadPDFException(){
		super();
	}
	public FDFBadPDFException(String details){
		super(details);
	}
}
