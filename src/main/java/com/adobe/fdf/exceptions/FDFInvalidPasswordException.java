package com.adobe.fdf.exceptions;

/**
* misc class of FDF exception
*/
public class FDFInvalidPasswordException extends FDFException {
	/**
	 * Exception used when a password is rejected.
	 */
	public FDFInvalidPasswordException(){
		super();
	}
	public FDFInvalidPasswordException(String details){
		super(details);
	}
}
