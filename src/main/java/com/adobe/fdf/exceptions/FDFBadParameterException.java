package com.adobe.fdf.exceptions;

/**
* misc class of FDF exception
*/
public class FDFBadParameterException extends FDFException {
	/**
	 * Exception for an argument value that is rejected.
	 */
	public FDFBadParameterException(){
		super();
	}
	public FDFBadParameterException(String details){
		super(details);
	}
}
