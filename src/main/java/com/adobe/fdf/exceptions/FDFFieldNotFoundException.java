package com.adobe.fdf.exceptions;

/**
* Thrown when a field cannot be found
*/
public class FDFFieldNotFoundException extends FDFException {
	/**
	 * Exception used when a named field cannot be found.
	 */
	public FDFFieldNotFoundException(){
		super();
	}
	public FDFFieldNotFoundException(String details){
		super(details);
	}
}
