package com.prilario.app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.ThumbnailUtils;

import com.prilario.app.application.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap helpers for the avatar upload and the glasses try-on.
 */
public class BitmapUtil {

	/**
	 * Largest JPEG that comp writes, in bytes.
	 */
	private static final int	MAX_SIZE	= 200 * 1024;

	/**
	 * Scales src, keeping its aspect ratio, so that it just fits into maxWidth x maxHeight. When
	 * no scaling is needed src itself is returned.
	 */
	public static Bitmap resizeBitmap(Bitmap src, int maxWidth, int maxHeight) {
		float scale = Math.min((float) maxWidth / src.getWidth(), (float) maxHeight / src.getHeight());
		int width = Math.round(src.getWidth() * scale);
		int height = Math.round(src.getHeight() * scale);
		return Bitmap.createScaledBitmap(src, width, height, true);
	}

	/**
	 * Scales src to the given width, keeping its aspect ratio. A width of 0 or less (no face
	 * landmarks) leaves src as it is.
	 */
	public static Bitmap resizeWidth(Bitmap src, int width) {
		if (width <= 0) {
			return src;
		}
		int height = Math.round((float) src.getHeight() * width / src.getWidth());
		return Bitmap.createScaledBitmap(src, width, height, true);
	}

	/**
	 * A new bitmap of the background's size with the foreground drawn on it at left, top.
	 */
	public static Bitmap combineBitmap(Bitmap background, Bitmap foreground, int left, int top) {
		Bitmap bitmap = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(background, 0, 0, null);
		canvas.drawBitmap(foreground, left, top, null);
		return bitmap;
	}

	/**
	 * Writes bmp to out as a JPEG, lowering the quality until it is at most MAX_SIZE bytes (or
	 * the quality reaches 10). A null bmp (an unreadable file) writes nothing.
	 */
	public static void comp(Bitmap bmp, File out) {
		if (bmp == null) {
			return;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int quality = 100;
		bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		while (baos.size() > MAX_SIZE && quality > 10) {
			quality -= 10;
			baos.reset();
			bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(out);
			baos.writeTo(fos);
			fos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Decodes the image subsampled to about width x height and crops it to exactly that size;
	 * null when the file cannot be decoded.
	 */
	public static Bitmap getImageThumbnail(String imagePath, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);
		int sample = Math.min(options.outWidth / width, options.outHeight / height);
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample < 1 ? 1 : sample;
		Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
		return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	/**
	 * Saves bmp as a JPEG under MyApplication.IMAGE and returns its path; "" when it cannot be
	 * written.
	 */
	public static String saveBitmap(Bitmap bmp) {
		File file = new File(MyApplication.IMAGE, MyApplication.PRO + System.currentTimeMillis() + ".jpg");
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return file.getAbsolutePath();
	}

}
