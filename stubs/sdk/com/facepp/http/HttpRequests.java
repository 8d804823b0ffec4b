// A plain stand-in for the Face++ SDK's client (HttpRequests), which is not available here:
// no registry serves the SDK and the face service can't be had. It finds no real face: it
// answers one face placed from the picture's own size (a square half the shorter side wide,
// centred, eyes a little above the centre), in the JSON the face service answers with. Every
// position is in percent of the picture's width or height.
package com.facepp.http;

import android.graphics.BitmapFactory;

import com.facepp.error.FaceppParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class HttpRequests {

	/** face_id -> {width, height} of the picture the face was placed on. */
	private final Map<String, int[]> faces = new HashMap<String, int[]>();

	/**
	 * Key, secret and flags are ignored; the SDK's client signs each request with them.
	 */
	public HttpRequests(String apiKey, String apiSecret, boolean isCN, boolean isDebug) {
	}

	public JSONObject detectionDetect(PostParameters params) throws FaceppParseException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(params.img, 0, params.img.length, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			throw new FaceppParseException("img is not a picture");
		}
		int w = options.outWidth;
		int h = options.outHeight;
		String faceId = "face-" + (faces.size() + 1);
		faces.put(faceId, new int[] { w, h });
		float side = Math.min(w, h) / 2f;
		try {
			JSONObject face = new JSONObject();
			face.put("face_id", faceId);
			face.put("position", new JSONObject()
					.put("center", point(w, h, w / 2f, h / 2f))
					.put("width", side * 100 / w)
					.put("height", side * 100 / h));
			JSONObject result = new JSONObject();
			result.put("face", new JSONArray().put(face));
			return result;
		} catch (JSONException e) {
			throw new FaceppParseException(e.getMessage());
		}
	}

	public JSONObject detectionLandmark(PostParameters params) throws FaceppParseException {
		int[] size = faces.get(params.faceId);
		if (size == null) {
			throw new FaceppParseException("unknown face_id " + params.faceId);
		}
		float w = size[0];
		float h = size[1];
		float side = Math.min(w, h) / 2f;
		float eyeY = h / 2f - side / 10;
		try {
			// Only four landmark points are given; the face service answers with many more.
			JSONObject landmark = new JSONObject();
			landmark.put("left_eye_center", point(w, h, w / 2f - side / 5, eyeY));
			landmark.put("right_eye_center", point(w, h, w / 2f + side / 5, eyeY));
			landmark.put("contour_left1", point(w, h, w / 2f - side / 2, eyeY));
			landmark.put("contour_right1", point(w, h, w / 2f + side / 2, eyeY));
			JSONObject face = new JSONObject();
			face.put("face_id", params.faceId);
			face.put("landmark", landmark);
			JSONObject result = new JSONObject();
			result.put("result", new JSONArray().put(face));
			return result;
		} catch (JSONException e) {
			throw new FaceppParseException(e.getMessage());
		}
	}

	/** A point given in pixels, answered in percent of the picture's width and height. */
	private static JSONObject point(float w, float h, float x, float y) throws JSONException {
		return new JSONObject().put("x", x * 100 / w).put("y", y * 100 / h);
	}
}
