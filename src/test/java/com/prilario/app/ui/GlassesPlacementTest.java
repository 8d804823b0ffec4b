package com.prilario.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facepp.http.HttpRequests;
import com.facepp.http.PostParameters;
import com.prilario.app.widget.ZoomImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The try-on screen puts the glasses on the face Face++ finds: centred between the two eyes and as
 * wide as the face. The glasses list and pictures come from the server, so the test holds the
 * list's task and hands the screen its glasses as the picture download does (initGlasses).
 * Legacy graphics: sizes are all this needs, and native BitmapFactory.decodeFile needs java.io
 * opened to Robolectric on Java 17.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class GlassesPlacementTest {

	private static byte[] jpeg(int width, int height) {
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.rgb(200, 170, 150));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return out.toByteArray();
	}

	private static boolean showsPortrait(ImageView portrait, ViewGroup.LayoutParams size) {
		Drawable shown = portrait.getDrawable();
		return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap().getWidth() == size.width
				&& ((BitmapDrawable) shown).getBitmap().getHeight() == size.height;
	}

	@Test
	public void theGlassesSitBetweenTheEyesAsWideAsTheFace() throws Exception {
		List<Runnable> held = new ArrayList<Runnable>();
		// From here every AsyncTask is only added to held and never run, which keeps the glasses
		// list from loading (see class comment).
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "portrait.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			out.write(jpeg(600, 800));
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoOperateActivity.class)
				.putExtra("path", photo.getPath()).putExtra("productID", 3);
		PhotoOperateActivity activity = Robolectric.buildActivity(PhotoOperateActivity.class, intent).setup().get();
		ZoomImageView glasses = (ZoomImageView) activity.findViewById(R.id.photo_operate_tryglasses);
		ImageView portrait = (ImageView) activity.findViewById(R.id.photo_operate_portrait);
		// The overlay is laid over the portrait at the portrait's size.
		ViewGroup.LayoutParams size = glasses.getLayoutParams();
		// The portrait shows a waiting picture until the face is looked up.
		for (int i = 0; i < 500 && !showsPortrait(portrait, size); i++) {
			// Up to 500 rounds of 10 ms, about 5 s: sleeping lets the lookup post back, and idle()
			// runs what it posted.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("the face was looked up", showsPortrait(portrait, size));

		// A 3:1 picture, wider than tall, so the width check below shows the screen scaled it to
		// the face rather than keeping 300.
		activity.initGlasses(Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888));

		// What the face service answers for a portrait of that size, in percent of its sides.
		HttpRequests face = new HttpRequests("key", "secret", true, false);
		// The portrait is sent at the overlay's size, so the percentages map onto the same pixels
		// the screen used.
		String faceId = face.detectionDetect(new PostParameters().setImg(jpeg(size.width, size.height)))
				.getJSONArray("face").getJSONObject(0).getString("face_id");
		JSONObject landmark = face.detectionLandmark(new PostParameters().setFaceId(faceId))
				.getJSONArray("result").getJSONObject(0).getJSONObject("landmark");
		// Landmarks are percentages of the image sides, e.g. eye x of 40 and 60 on a 600 px wide
		// image give (40 + 60) / 2 × 600 / 100 = 300 px.
		double eyesX = (landmark.getJSONObject("left_eye_center").getDouble("x")
				+ landmark.getJSONObject("right_eye_center").getDouble("x")) / 2 * size.width / 100;
		double eyesY = (landmark.getJSONObject("left_eye_center").getDouble("y")
				+ landmark.getJSONObject("right_eye_center").getDouble("y")) / 2 * size.height / 100;
		// The span between the two outermost contour points, converted from percent to pixels as
		// above.
		double faceWidth = (landmark.getJSONObject("contour_right1").getDouble("x")
				- landmark.getJSONObject("contour_left1").getDouble("x")) * size.width / 100;

		assertEquals(View.VISIBLE, glasses.getVisibility());
		assertEquals(0, ShadowToast.shownToastCount());
		Bitmap shown = glasses.getBmp();
		// getX() and getY() give the overlay's top-left corner, so half the bitmap is added to
		// reach its centre; one pixel of tolerance allows for rounding.
		assertEquals(eyesX, glasses.getX() + shown.getWidth() / 2f, 1);
		assertEquals(eyesY, glasses.getY() + shown.getHeight() / 2f, 1);
		assertEquals(faceWidth, shown.getWidth(), 1);
	}
}
