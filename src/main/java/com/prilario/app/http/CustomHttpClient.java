package com.prilario.app.http;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.NameValuePair;

/**
 * HTTP transport behind HttpUtils. Every method returns the response body, or null when the
 * request fails or the status is not 200. It uses the platform's HttpURLConnection: of the Apache
 * client only the NameValuePair type is used, since the platform carries its own older copies of
 * some Apache HTTP classes.
 */
public class CustomHttpClient {

	private static final String	TAG		= "CustomHttpClient";
	private static final String	CHARSET	= "UTF-8";
	/**
	 * Must not appear inside any param value or file, or the server would see a part end there.
	 */
	private static final String	BOUNDARY	= "----prilario-form-boundary";

	/**
	 * POSTs params to url: as a UTF-8 form when files is null, otherwise as multipart/form-data
	 * with each file in a part named "file" and each param as a UTF-8 text part.
	 */
	public static String PostFromWebByHttpClient(Context context, String url, File[] files,
			NameValuePair... params) {
		// The whole body is built in memory first so its length is known for fixed-length
		// streaming; a large file costs that much memory.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		String contentType;
		try {
			if (files == null) {
				contentType = "application/x-www-form-urlencoded; charset=" + CHARSET;
				StringBuilder form = new StringBuilder();
				for (NameValuePair param : params) {
					// '&' goes only between pairs, e.g. a=1&b=2 for two params.
					if (form.length() > 0) {
						form.append('&');
					}
					form.append(URLEncoder.encode(param.getName(), CHARSET)).append('=')
							.append(URLEncoder.encode(String.valueOf(param.getValue()), CHARSET));
				}
				body.write(form.toString().getBytes(CHARSET));
			} else {
				contentType = "multipart/form-data; boundary=" + BOUNDARY;
				for (NameValuePair param : params) {
					part(body, "name=\"" + param.getName() + "\"", "text/plain; charset=" + CHARSET);
					body.write(String.valueOf(param.getValue()).getBytes(CHARSET));
					body.write("\r\n".getBytes(CHARSET));
				}
				for (File file : files) {
					// Each file is a separate part, all under the one name "file".
					part(body, "name=\"file\"; filename=\"" + file.getName() + "\"", "application/octet-stream");
					// Files are read in full before any connection opens; a missing file ends here
					// with null.
					InputStream in = new FileInputStream(file);
					try {
						copy(in, body);
					} finally {
						in.close();
					}
					body.write("\r\n".getBytes(CHARSET));
				}
				// The closing delimiter carries two trailing dashes; without it the server cannot
				// tell where the body ends.
				body.write(("--" + BOUNDARY + "--\r\n").getBytes(CHARSET));
			}
		} catch (IOException e) {
			Log.e(TAG, url + " : " + e);
			return null;
		}
		return execute(url, contentType, body.toByteArray());
	}

	/**
	 * GETs url.
	 */
	public static String sendGet(String url) {
		// A null body makes execute send a plain GET without a Content-Type.
		return execute(url, null, null);
	}

	private static void part(OutputStream out, String disposition, String type) throws IOException {
		out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; " + disposition
				+ "\r\nContent-Type: " + type + "\r\n\r\n").getBytes(CHARSET));
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
	}

	private static String execute(String url, String contentType, byte[] body) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			if (body != null) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", contentType);
				// Sends a Content-Length and streams the body instead of buffering it a second
				// time.
				connection.setFixedLengthStreamingMode(body.length);
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}
			// Any status other than 200, other 2xx codes included, is treated as failure.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, url + " : " + connection.getResponseCode());
				return null;
			}
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();
			try {
				copy(in, result);
			} finally {
				in.close();
			}
			// The response is decoded as UTF-8 whatever charset the server declares.
			return result.toString(CHARSET);
		} catch (IOException e) {
			Log.e(TAG, url + " : " + e);
			return null;
		} finally {
			// Runs on every path, failures included.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

}
