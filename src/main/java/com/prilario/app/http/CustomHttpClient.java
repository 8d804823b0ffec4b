package com.prilario.app.http;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * HTTP transport behind HttpUtils_2. Every method returns the response body, or null when the
 * request fails or the status is not 200.
 */
public class CustomHttpClient {

	private static final String	TAG		= "CustomHttpClient";
	private static final String	CHARSET	= "UTF-8";

	/**
	 * POSTs params to url: as a UTF-8 form when files is null, otherwise as multipart/form-data
	 * with each file in a part named "file" and each param as a UTF-8 text part.
	 */
	public static String PostFromWebByHttpClient(Context context, String url, File[] files,
			NameValuePair... params) {
		HttpPost post = new HttpPost(url);
		if (files == null) {
			post.setEntity(new UrlEncodedFormEntity(Arrays.asList(params), Consts.UTF_8));
		} else {
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			for (File file : files) {
				builder.addBinaryBody("file", file);
			}
			ContentType text = ContentType.create("text/plain", Consts.UTF_8);
			for (NameValuePair param : params) {
				builder.addTextBody(param.getName(), param.getValue(), text);
			}
			post.setEntity(builder.build());
		}
		return execute(post);
	}

	/**
	 * GETs url.
	 */
	public static String sendGet(String url) {
		return execute(new HttpGet(url));
	}

	private static String execute(HttpUriRequest request) {
		CloseableHttpClient client = HttpClients.createDefault();
		try {
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				Log.e(TAG, request.getURI() + " : " + response.getStatusLine());
				return null;
			}
			HttpEntity entity = response.getEntity();
			return entity == null ? null : EntityUtils.toString(entity, CHARSET);
		} catch (IOException e) {
			Log.e(TAG, request.getURI() + " : " + e);
			return null;
		} finally {
			try {
				client.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
