package com.adobe.fdf.exceptions;

/**
* misc class of FDF exception
*/
public class FDFBadFDFException extends FDFException {
	/**
	 * Exception for FDF data that is rejected as invalid.
	 */
	public FDFBadFDFException(){
		super();
	}
	public FDFBadFDFException(String details){
		super(details);
	}
}
