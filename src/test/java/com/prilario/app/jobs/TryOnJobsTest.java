/*
 * Exercises the try-on flow under Robolectric's native graphics. A photo comes back from a camera
 * or picker intent, PhotoOperateActivity lays a chosen glasses overlay on it, and
 * PhotoPublishActivity sends the composed picture to the server. Media is installed before each
 * test. Its FILES list gives the path a camera is told to write to, and Media.add gives the
 * content uri a picker returns. A typical test goes through takePhoto, then builds the try-on
 * screen from its intent, then calls pick, then sends gestures through touch or pinch. Results are
 * checked on the screens and on the server, for example through a glasses id's try count.
 */
package com.prilario.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.prilario.app.JobSupport;
import com.prilario.app.JobSupport.Media;
import com.prilario.app.action.EcAction;
import com.prilario.app.action.ShowAction;
import com.prilario.app.application.MyApplication;
import com.prilario.app.entity.Glasses;
import com.prilario.app.entity.ImgInfo;
import com.prilario.app.entity.TryGlasses;
import com.prilario.app.entity.UserToken;
import com.prilario.app.ui.DetailProductActivity;
import com.prilario.app.ui.MainActivity;
import com.prilario.app.ui.PhotoOperateActivity;
import com.prilario.app.ui.PhotoPublishActivity;
import com.prilario.app.ui.R;
import com.prilario.app.widget.ZoomImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Trying glasses on a photo from the camera or the gallery, and publishing it, against the server.
 * Native graphics: the photo is decoded, looked up, composed and written as a device does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TryOnJobsTest {

	@Before
	public void mediaStore() {
		// Runs before each test, so every test starts with Media installed before any screen asks
		// for a photo.
		Media.install();
	}

	/** A 600x800 portrait: a face with two eyes. */
	static void photo(File file) throws Exception {
		// Draws a simple face (a skin-toned oval with two dark eyes on a plain background) and
		// saves it as a JPEG at quality 90.
		Bitmap bmp = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.rgb(120, 160, 200));
		Canvas canvas = new Canvas(bmp);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.rgb(230, 190, 160));
		canvas.drawOval(150, 200, 450, 600, paint);
		paint.setColor(Color.BLACK);
		canvas.drawCircle(240, 370, 15, paint);
		canvas.drawCircle(360, 370, 15, paint);
		// Creates the parent folders so paths under DCIM or Download in the app's files dir can be
		// written.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** A new user logged in from the launcher, on the show tab with its feed loaded. */
	static MainActivity newUser() {
		MainActivity main = JobSupport.logInNewUser("试戴").get();
		// The feed grid and its adapter exist only once the show tab has loaded.
		JobSupport.waitFor("the show feed", () -> feed(main) != null && feed(main).getAdapter() != null);
		return main;
	}

	static GridView feed(MainActivity main) {
		return (GridView) main.findViewById(R.id.gridview);
	}

	/** Picks 拍照 or 相册 in a try-on menu and hands the camera's or picker's photo back. */
	static Intent takePhoto(Activity screen, int item) throws Exception {
		// The menu is whichever popup the caller's tap opened last. item is a view id inside it,
		// either img_camera or img_pic.
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		menu.getContentView().findViewById(item).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
		Intent data = null;
		// The camera branch writes the photo to the last path in Media.FILES, the output the
		// screen handed the camera, and returns no data intent. The picker branch returns the
		// content uri Media.add gives for the picked file.
		if (item == R.id.img_camera) {
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());
			// the camera writes where the output URI points
			photo(new File(Media.FILES.get(Media.FILES.size() - 1)));
		} else {
			assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
			File picked = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "DCIM/picked.jpg");
			photo(picked);
			data = new Intent().setData(Media.add(picked.getPath()));
		}
		// Delivers the result as the system would. The screen is then expected to start
		// PhotoOperateActivity, and clearing the queue keeps later getNextStartedActivity checks
		// from seeing that intent again.
		shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, data);
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(PhotoOperateActivity.class.getName(), next.getComponent().getClassName());
		shadowOf(screen).clearNextStartedActivities();
		return next;
	}

	static ZoomImageView glasses(Activity tryOn) {
		return (ZoomImageView) tryOn.findViewById(R.id.photo_operate_tryglasses);
	}

	static Gallery gallery(Activity tryOn) {
		return (Gallery) tryOn.findViewById(R.id.photo_operate_gallery);
	}

	/** Waits for the portrait with the first overlay on it, then picks overlay i. */
	static void pick(PhotoOperateActivity tryOn, int i) {
		ImageView portrait = (ImageView) tryOn.findViewById(R.id.photo_operate_portrait);
		// The portrait, the gallery at 0 and the first overlay bitmap must all be in place. Only
		// then can the change to overlay i be told apart by bitmap identity.
		JobSupport.waitFor("the portrait and the first glasses", () -> portrait.getDrawable() instanceof BitmapDrawable
				&& gallery(tryOn).getSelectedItemPosition() == 0 && glasses(tryOn).getBmp() != null);
		Bitmap before = glasses(tryOn).getBmp();
		gallery(tryOn).setSelection(i);
		// Compares object identity, so the picked overlay must be given a bitmap object different
		// from the first one.
		JobSupport.waitFor("the glasses picked", () -> glasses(tryOn).getBmp() != null && glasses(tryOn).getBmp() != before);
	}

	static void touch(View view, int action, float... xy) {
		// xy holds x,y pairs, one per pointer, and pointer ids run 0..n-1. For example, touch(v,
		// ACTION_DOWN, 100, 100) sends one finger at (100, 100).
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
			at[i].pressure = 1;
			at[i].size = 1;
		}
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same instant. Precision is 1 and the remaining fields
		// are 0, so the view sees plain finger coordinates.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	static boolean near(int a, int b) {
		// Two colors count as near when the summed per-channel differences are under 90, ignoring
		// alpha. For example, (230,190,160) and (200,190,160) differ by 30, so they are near.
		return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b)) < 90;
	}

	static int tryNum(Activity activity, int productID) throws Exception {
		// Fetches the product's details from the server each time, so the count reflects try-ons
		// counted there.
		Glasses product = JobSupport.offMain(() -> new EcAction(activity).getProductDetail(productID).getData());
		return product.getTryNum();
	}

	@Test
	public void triesGlassesOnACameraPhotoFromTheCameraTab() throws Exception {
		MainActivity main = newUser();
		main.findViewById(R.id.main_tab_camera).performClick();
		Intent operate = takePhoto(main, R.id.img_camera);
		// The camera tab starts the try-on with productID -1, which means no product.
		assertEquals(-1, operate.getIntExtra("productID", 0));
		PhotoOperateActivity tryOn = Robolectric.buildActivity(PhotoOperateActivity.class, operate).setup().get();

		// The same list the strip shows: no product (-1), starting at 0, up to 10 items. Its size
		// must match the gallery count.
		List<TryGlasses> overlays = JobSupport.offMain(() -> new EcAction(tryOn).getTryGlassesList(-1, 0, 10).getData());
		// the strip's last overlay, whose thumbnail has not shown yet
		pick(tryOn, overlays.size() - 1);
		// The last overlay's picture must load without the failure toast.
		assertFalse(ShadowToast.showedToast("眼镜加载失败"));
		assertEquals(overlays.size(), gallery(tryOn).getCount());
		// the portrait keeps its shape, the overlay lies over it at its size
		ImageView portrait = (ImageView) tryOn.findViewById(R.id.photo_operate_portrait);
		Bitmap shown = ((BitmapDrawable) portrait.getDrawable()).getBitmap();
		// The portrait keeps the 600x800 photo's ratio. A width of 480 must give a height of 640,
		// within 2 pixels.
		assertEquals(shown.getWidth() * 800 / 600, shown.getHeight(), 2);
		ZoomImageView glasses = glasses(tryOn);
		assertEquals(View.VISIBLE, glasses.getVisibility());
		// The overlay view is laid out at the portrait's shown width.
		assertEquals(shown.getWidth(), glasses.getLayoutParams().width);

		// one finger drags the glasses
		float x = glasses.getX(), y = glasses.getY();
		// One finger moving from (100,100) to (130,80) must move the view 30 right and 20 up. The
		// unchanged bitmap width shows that a drag does not scale.
		int width = glasses.getBmp().getWidth();
		touch(glasses, MotionEvent.ACTION_DOWN, 100, 100);
		touch(glasses, MotionEvent.ACTION_MOVE, 130, 80);
		touch(glasses, MotionEvent.ACTION_UP, 130, 80);
		assertEquals(x + 30, glasses.getX(), 0.5);
		assertEquals(y - 20, glasses.getY(), 0.5);
		assertEquals(width, glasses.getBmp().getWidth());
		// two fingers spread apart zoom them in
		float span = ViewConfiguration.get(tryOn).getScaledMinimumScalingSpan() + 20;
		pinch(glasses, MotionEvent.ACTION_DOWN, span);
		pinch(glasses, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), span);
		pinch(glasses, MotionEvent.ACTION_MOVE, span + 40);
		pinch(glasses, MotionEvent.ACTION_MOVE, span + 100);
		pinch(glasses, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), span + 100);
		// The width scales by the ratio of the last two move spans. For example, a 300-wide bitmap
		// with span 60 becomes 300 * 160 / 100 = 480.
		assertEquals(width * (span + 100) / (span + 40), glasses.getBmp().getWidth(), 2);
	}

	@Test
	public void theCameraTabSkipsPicksWithoutAFileFindsTheShotAfterARecreateAndLeavesVolumeKeys() throws Exception {
		ActivityController<MainActivity> screen = JobSupport.logInNewUser("试戴");
		MainActivity main = screen.get();
		// Returning false means the activity does not consume the volume key.
		assertFalse("volume keys go on to the platform",
				main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

		// picks that name no file: a download, another app's entry, a media row without a path
		ResolveInfo downloads = new ResolveInfo();
		downloads.providerInfo = new ProviderInfo();
		downloads.providerInfo.authority = "com.android.providers.downloads.documents";
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), downloads);
		for (Uri picked : new Uri[] { DocumentsContract.buildDocumentUri(downloads.providerInfo.authority, "1234"),
				Uri.parse("content://com.example.cloud/photo/7"), Media.add(null) }) {
			main.findViewById(R.id.main_tab_camera).performClick();
			shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.img_pic).performClick();
			// The next started activity here is the picker request, so the following call returns
			// the try-on intent. Its path must be empty for each of the three uris.
			shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
			assertEquals("", shadowOf(main).getNextStartedActivity().getStringExtra("path"));
		}

		// the screen is recreated while the camera runs; the shot is still found
		main.findViewById(R.id.main_tab_camera).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.img_camera).performClick();
		Intent camera = shadowOf(main).getNextStartedActivity();
		// The path the camera was told to write to. It is read before the recreate, and the photo
		// is written only afterwards, so the new activity must have kept the path across
		// recreation.
		String shot = Media.FILES.get(Media.FILES.size() - 1);
		main = screen.recreate().get();
		photo(new File(shot));
		// A camera returns no data, so the new activity must take the path from its own state.
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(shot, shadowOf(main).getNextStartedActivity().getStringExtra("path"));
	}

	/** Two fingers span apart around (160, 150); the first alone for a down. */
	static void pinch(View view, int action, float span) {
		if (action == MotionEvent.ACTION_DOWN) {
			touch(view, action, 160 - span / 2, 150);
		} else {
			touch(view, action, 160 - span / 2, 150, 160 + span / 2, 150);
		}
	}

	@Test
	public void publishesTheTriedPhotoToTheFeedAndTheUsersPage() throws Exception {
		// two pictures of a neighbour in the feed; the new one goes above them
		Activity a = ShowJobsTest.phone();
		// The neighbour's two posts give the feed earlier pictures, which the new one must go
		// above.
		UserToken neighbour = JobSupport.register(a, JobSupport.newPhone(), "123456", "邻居");
		JobSupport.post(a, neighbour.getUserID(), "旧照");
		JobSupport.post(a, neighbour.getUserID(), "旧照");
		MainActivity main = newUser();
		List<Integer> before = ShowJobsTest.ids(feed(main));
		main.findViewById(R.id.main_tab_camera).performClick();
		PhotoOperateActivity tryOn = Robolectric.buildActivity(PhotoOperateActivity.class, takePhoto(main, R.id.img_camera)).setup().get();
		pick(tryOn, 2);
		// The selected overlay's id is read after pick, along with its bitmap and its try count
		// before publishing.
		int glassID = ((TryGlasses) gallery(tryOn).getSelectedItem()).getId();
		Bitmap worn = glasses(tryOn).getBmp();
		int tried = tryNum(main, glassID);

		tryOn.findViewById(R.id.title_opt).performClick();
		Intent[] next = new Intent[1];
		// A one-slot array lets the lambda store the intent it finds, since a lambda cannot assign
		// a local.
		JobSupport.waitFor("the publish screen", () -> (next[0] = shadowOf(tryOn).getNextStartedActivity()) != null);
		assertEquals(PhotoPublishActivity.class.getName(), next[0].getComponent().getClassName());
		assertEquals(glassID, next[0].getIntExtra("glassID", 0));
		// The overlay's width and x position travel as the tagLength and tagAxisX extras.
		assertEquals(worn.getWidth(), next[0].getIntExtra("tagLength", 0));
		assertEquals(glasses(tryOn).getX(), next[0].getFloatExtra("tagAxisX", 0), 0.01);
		// the photo with the glasses drawn on it where they sit
		String path = next[0].getStringExtra("path");
		Bitmap composed = BitmapFactory.decodeFile(path);
		Bitmap portrait = ((BitmapDrawable) ((ImageView) tryOn.findViewById(R.id.photo_operate_portrait)).getDrawable()).getBitmap();
		assertEquals(portrait.getWidth(), composed.getWidth());
		// Counts the opaque overlay pixels that show on the composed photo in a color close to the
		// overlay's own, at spots where the bare portrait had a different color. More than 200
		// such pixels show the rims were drawn where the overlay sat. The coordinates are shared
		// because the composed picture and the portrait have the same width.
		int rims = 0;
		for (int i = 0; i < worn.getWidth(); i++) {
			for (int j = 0; j < worn.getHeight(); j++) {
				int x = (int) glasses(tryOn).getX() + i, y = (int) glasses(tryOn).getY() + j;
				if (Color.alpha(worn.getPixel(i, j)) == 255 && near(composed.getPixel(x, y), worn.getPixel(i, j))
						&& !near(portrait.getPixel(x, y), worn.getPixel(i, j))) {
					rims++;
				}
			}
		}
		assertTrue("the glasses' rims are on the photo: " + rims, rims > 200);
		PhotoPublishActivity publish = Robolectric.buildActivity(PhotoPublishActivity.class, next[0]).setup().get();
		assertNotNull(((BitmapDrawable) ((ImageView) publish.findViewById(R.id.photo_publish_preview)).getDrawable()).getBitmap());

		String description = "新眼镜 " + System.nanoTime();
		((EditText) publish.findViewById(R.id.photo_publish_description)).setText(description);
		publish.findViewById(R.id.title_opt).performClick();
		// The publish screen finishes once the upload is done, and the toast names the saved path.
		JobSupport.waitFor("the publishing", () -> publish.isFinishing());
		assertEquals("图片发布成功,保存至" + path, ShadowToast.getTextOfLatestToast());
		assertTrue(tryOn.isFinishing());
		// One publish raises the glasses' try count by exactly 1.
		assertEquals(tried + 1, tryNum(main, glassID));

		// at the top of the show feed
		ImgInfo top = (ImgInfo) feed(main).getAdapter().getItem(0);
		assertEquals(description, top.getDescription());
		assertEquals(glassID, top.getGlassID());
		assertEquals(Integer.parseInt(MyApplication.userID), top.getUserID());
		List<Integer> after = ShowJobsTest.ids(feed(main));
		// The new picture is put in front, and the rest of the feed is unchanged.
		assertEquals(before, after.subList(1, after.size()));
		// and on the user's own page, from the server
		main.findViewById(R.id.main_tab_me).performClick();
		GridView[] grid = new GridView[1];
		JobSupport.waitFor("the user's pictures", () -> (grid[0] = (GridView) main.findViewById(R.id.user_info_images)) != null
				&& grid[0].getAdapter() != null && grid[0].getAdapter().getCount() > 0);
		GridView mine = grid[0];
		ImgInfo first = (ImgInfo) mine.getAdapter().getItem(0);
		// The user is new, so the server's list on their page holds only this one picture.
		assertEquals(1, mine.getAdapter().getCount());
		assertEquals(top.getPicID(), first.getPicID());
		assertEquals(description, first.getDescription());
		assertEquals(top.getPicURL(), first.getPicURL());
	}

	@Test
	public void theProductsCameraPhotoOutlivesThePagesRecreationADownloadIsTriedAndAPickWithoutAFileIsRefused() throws Exception {
		Intent open = new Intent(RuntimeEnvironment.getApplication(), DetailProductActivity.class).putExtra("productID", 4);
		ActivityController<DetailProductActivity> page = Robolectric.buildActivity(DetailProductActivity.class, open).setup();
		// The page can be used only after its product content has loaded.
		JobSupport.waitFor("the product", () -> page.get().findViewById(R.id.detail_product_content).getVisibility() == View.VISIBLE);
		page.get().findViewById(R.id.detail_product_try).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.img_camera).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(page.get()).getNextStartedActivityForResult();
		String file = Media.FILES.get(Media.FILES.size() - 1);
		// the system recreates the page while the camera app is open
		Bundle saved = new Bundle();
		// Saves state before destroying, as the system does, so the rebuilt page can get back the
		// camera's output path from the bundle.
		page.saveInstanceState(saved).pause().stop().destroy();
		DetailProductActivity again = Robolectric.buildActivity(DetailProductActivity.class, open).setup(saved).get();
		shadowOf(again).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertEquals(file, shadowOf(again).getNextStartedActivity().getStringExtra("path"));

		// a picture picked from the downloads, whose document ids have no colon
		String authority = "com.android.providers.downloads.documents";
		ShadowPackageManager pm = shadowOf(again.getPackageManager());
		ComponentName downloads = new ComponentName(again, "Downloads");
		pm.addProviderIfNotPresent(downloads).authority = authority;
		pm.addIntentFilterForProvider(downloads, new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
		// Serves the downloads authority from Media, so the document uri below reads a row from
		// Media.
		Robolectric.setupContentProvider(Media.class, authority);
		File picked = new File(again.getExternalFilesDir(null), "Download/picked.jpg");
		photo(picked);
		Media.add(picked.getPath());
		again.findViewById(R.id.detail_product_try).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.img_pic).performClick();
		ShadowActivity.IntentForResult download = shadowOf(again).getNextStartedActivityForResult();
		// The document id is the size of Media.FILES right after the add, which names the row just
		// added.
		Uri document = DocumentsContract.buildDocumentUri(authority, String.valueOf(Media.FILES.size()));
		shadowOf(again).receiveResult(download.intent, Activity.RESULT_OK, new Intent().setData(document));
		assertEquals(picked.getPath(), shadowOf(again).getNextStartedActivity().getStringExtra("path"));

		// a picked picture whose row the store no longer has: no path, and the try-on screen says so
		again.findViewById(R.id.detail_product_try).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.img_pic).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(again).getNextStartedActivityForResult();
		// Row 99 is not in the store, so the path resolves to empty.
		shadowOf(again).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/99")));
		Intent operate = shadowOf(again).getNextStartedActivity();
		assertEquals("", operate.getStringExtra("path"));
		PhotoOperateActivity tryOn = Robolectric.buildActivity(PhotoOperateActivity.class, operate).setup().get();
		// Given an empty path, the try-on screen shows the toast and finishes without going
		// further.
		assertEquals("无法读取图片", ShadowToast.getTextOfLatestToast());
		assertTrue(tryOn.isFinishing());
	}

	@Test
	public void fromAProductNextWaitsForTheGlassesEachShareAlsoPublishesAndBackDiscards() throws Exception {
		MainActivity main = newUser();
		int productID = 4;
		Activity product = Robolectric.buildActivity(DetailProductActivity.class,
				new Intent(main, DetailProductActivity.class).putExtra("productID", productID)).setup().get();
		JobSupport.waitFor("the product", () -> product.findViewById(R.id.detail_product_content).getVisibility() == View.VISIBLE);
		product.findViewById(R.id.detail_product_try).performClick();
		Intent operate = takePhoto(product, R.id.img_pic);
		assertEquals(productID, operate.getIntExtra("productID", 0));
		// the overlays are still on their way: the product's id stands for the glasses, yet none
		// are on the photo, and next is refused
		List<Runnable> held = new ArrayList<Runnable>();
		// AsyncTasks are queued in held instead of running, so the overlay fetch cannot finish
		// before next is tapped.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		PhotoOperateActivity tryOn = Robolectric.buildActivity(PhotoOperateActivity.class, operate).setup().get();
		tryOn.findViewById(R.id.title_opt).performClick();
		assertEquals("请选择眼镜", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(tryOn).getNextStartedActivity());
		// Puts back the default executor and runs the held tasks on the real pool, which lets the
		// overlays load.
		ShadowPausedAsyncTask.overrideExecutor(null);
		held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
		// the product's own overlay comes first
		pick(tryOn, 1);
		// The product's own glasses (id 4) sit at position 0. Picking 1 chooses a different one.
		assertEquals(productID, ((TryGlasses) gallery(tryOn).getItemAtPosition(0)).getId());
		int glassID = ((TryGlasses) gallery(tryOn).getSelectedItem()).getId();
		int tried = tryNum(main, glassID);
		tryOn.findViewById(R.id.title_opt).performClick();
		Intent[] next = new Intent[1];
		JobSupport.waitFor("the publish screen", () -> (next[0] = shadowOf(tryOn).getNextStartedActivity()) != null);
		String path = next[0].getStringExtra("path");

		// sharing to WeChat publishes the photo, and so does sharing to QQ
		PhotoPublishActivity publish = Robolectric.buildActivity(PhotoPublishActivity.class, next[0]).setup().get();
		publish.findViewById(R.id.photo_publish_wx).performClick();
		JobSupport.waitFor("the publishing", () -> publish.isFinishing());
		PhotoPublishActivity again = Robolectric.buildActivity(PhotoPublishActivity.class, next[0]).setup().get();
		again.findViewById(R.id.photo_publish_qq).performClick();
		JobSupport.waitFor("the publishing", () -> again.isFinishing());
		// Each of the two shares published once, so the try count rose by 2.
		assertEquals(tried + 2, tryNum(main, glassID));
		assertTrue(new File(path).exists());

		// back discards the photo and publishes nothing
		PhotoPublishActivity back = Robolectric.buildActivity(PhotoPublishActivity.class, next[0]).setup().get();
		back.findViewById(R.id.title_back).performClick();
		assertTrue(back.isFinishing());
		// Back deletes the composed file. The user's pictures stay at the two from the shares,
		// both with this glasses id, and the try count does not move.
		assertFalse(new File(path).exists());
		List<ImgInfo> mine = JobSupport.offMain(() -> new ShowAction(main).getUserImgList(MyApplication.userID, MyApplication.userID, -1, 0, 10).getData());
		assertEquals(2, mine.size());
		for (ImgInfo pic : mine) {
			assertEquals(glassID, pic.getGlassID());
		}
		assertEquals(tried + 2, tryNum(main, glassID));
	}
}
