/*
 * Checked exception wrapping a GoogleAPIErrorCode, taking its message from the code so callers can
 * branch on getErrorCode.
 */
package com.lanvenix.location;

public class GoogleAPIException extends Exception {

	private static final long serialVersionUID = -3006810842309197955L;

	private final GoogleAPIErrorCode errorCode;
	
	public GoogleAPIException(GoogleAPIErrorCode errorCode){
		super(errorCode.getMessage());
		this.errorCode = errorCode;
	}
	
	public GoogleAPIErrorCode getErrorCode(){
		return errorCode;
	}
}
