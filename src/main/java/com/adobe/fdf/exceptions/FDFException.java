package com.adobe.fdf.exceptions;

/**
 *Base class from which all Exception types derive.
 *<p>
 *All of the FDF Toolkit  exception classes are contained in the com.adobe.fdf.exceptions package
 */
public class FDFException extends Exception {
	/**
	 * Common parent, so that callers can catch every toolkit failure with one clause.
	 */
	public FDFException(){
		super();
	}
	public FDFException(String details){
		super(details);
	}
}
