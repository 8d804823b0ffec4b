// A plain stand-in for the Face++ SDK's request parameters (PostParameters), which is not
// available here: no registry serves the SDK.
package com.facepp.http;

public class PostParameters {

	byte[] img;
	String faceId;

	public PostParameters setImg(byte[] img) {
		this.img = img;
		return this;
	}

	public PostParameters setFaceId(String faceId) {
		this.faceId = faceId;
		return this;
	}
}
