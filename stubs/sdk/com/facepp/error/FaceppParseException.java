// A plain stand-in for the Face++ SDK's error (FaceppParseException), which is not available
// here: no registry serves the SDK.
package com.facepp.error;

public class FaceppParseException extends Exception {

	public FaceppParseException(String message) {
		super(message);
	}
}
