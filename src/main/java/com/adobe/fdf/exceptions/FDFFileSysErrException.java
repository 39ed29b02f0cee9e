package com.adobe.fdf.exceptions;

/**
* misc class of FDF exception
*/
public class FDFFileSysErrException extends FDFException {
	/**
	 * PDFDoc throws this when an IOException occurs while opening a file.
	 */
	public FDFFileSysErrException(){
		super();
	}
	public FDFFileSysErrException(String details){
		super(details);
	}
}
