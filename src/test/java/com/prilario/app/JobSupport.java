package com.prilario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.prilario.app.action.PublishAction;
import com.prilario.app.action.RegisterAction;
import com.prilario.app.entity.FileInfo;
import com.prilario.app.entity.JsonResult;
import com.prilario.app.entity.UserToken;
import com.prilario.app.ui.LoginActivity;
import com.prilario.app.ui.MainActivity;
import com.prilario.app.ui.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * What the job tests share: the app's work runs on real threads and AsyncTasks against the stub
 * server, and its answers come back through the main looper.
 */
public final class JobSupport {

	/**
	 * Seeded from the clock so that numbers differ between runs against the same server; e.g. a
	 * start of 1700000012345 ms gives 12345, and the first newPhone() returns 13900012346.
	 */
	private static final AtomicLong	PHONES	= new AtomicLong(System.currentTimeMillis() % 100000000L);

	private JobSupport() {
	}

	/** A phone number no other test has registered on this server run. */
	public static String newPhone() {
		// The modulus keeps the suffix to 8 digits, so every number has 11 digits.
		return "139" + String.format("%08d", PHONES.incrementAndGet() % 100000000L);
	}

	/** Idles the main looper until done holds, for up to 20 s. */
	public static void waitFor(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Runs what the app posted to the main thread, such as AsyncTask results, before each
			// check.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				// Gives the background threads time between checks.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets the tasks on the shared AsyncTask pool end and hands their answers to the main looper. */
	public static void letTasksEnd() {
		// An active count of 0 means no pool thread is running a task; the idle after that
		// delivers their onPostExecute.
		waitFor("the tasks' end", () -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs a blocking call of the app's actions off the main thread, as the screens do, and returns its answer. */
	public static <T> T offMain(Callable<T> call) throws Exception {
		// The arrays carry the result and the failure out of the lambda.
		final Object[] answer = new Object[1];
		final Exception[] failure = new Exception[1];
		Thread thread = new Thread(() -> {
			try {
				answer[0] = call.call();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		thread.start();
		// Waits at most 20 s; a call not done by then yields null.
		thread.join(20000);
		if (failure[0] != null) {
			throw failure[0];
		}
		@SuppressWarnings("unchecked")
		T result = (T) answer[0];
		return result;
	}

	/** Registers another user through the app's RegisterAction, as that user's own phone would. */
	public static UserToken register(Activity activity, String phone, String passwd, String name) throws Exception {
		JsonResult<UserToken> result = offMain(() -> new RegisterAction(activity).submit("", name, phone, passwd, 0, "北京", "东城"));
		assertNotNull("no answer from the server", result);
		// ret 0 is success; otherwise the server's msg becomes the assertion message.
		assertEquals(result.getMsg(), 0, result.getRet());
		return result.getData();
	}

	/** Logs in from the launcher screen as a user does and returns the MainActivity it opens. */
	public static MainActivity logIn(String phone, String passwd) {
		return logInController(phone, passwd).get();
	}

	/** Logs in as logIn does and hands back the main screen's controller, for jobs that leave it and come back to it. */
	public static ActivityController<MainActivity> logInController(String phone, String passwd) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.phone_login_number)).setText(phone);
		((EditText) login.findViewById(R.id.phone_login_passwd)).setText(passwd);
		login.findViewById(R.id.phone_login).performClick();
		Intent[] next = new Intent[1];
		// The login answer arrives from another thread, so this polls rather than reading once.
		waitFor("the main screen", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
		assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
		// Built from the very intent the login screen sent, so its extras reach MainActivity as on
		// a device.
		return Robolectric.buildActivity(MainActivity.class, next[0]).setup();
	}

	/** Registers a new user with that name and logs in from the launcher. */
	public static ActivityController<MainActivity> logInNewUser(String name) {
		String phone = newPhone();
		try {
			// A throwaway activity serves only as the context for RegisterAction.
			register(Robolectric.buildActivity(Activity.class).setup().get(), phone, "secret1", name);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return logInController(phone, "secret1");
	}

	/** Uploads a picture and posts it as the user's show picture, as the publish screen does; returns its id. */
	public static int post(Activity activity, String userID, String description) throws Exception {
		File file = File.createTempFile("show", ".png");
		// A small blank PNG is enough to upload.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
		PublishAction publish = new PublishAction(activity);
		FileInfo info = offMain(() -> publish.uploadPhoto(new File[] { file }, 1)).getData();
		JsonResult<Integer> r = offMain(() -> publish.postImg(userID, 0, 0, 0, 0, 0, info.getRelativePath(),
				info.getFileName(), description, 1));
		assertEquals(r.getMsg(), 0, r.getRet());
		// the next picture is newer by the clock
		Thread.sleep(3);
		return r.getData();
	}

	/** Picks a picture from the gallery through the photo menu that the view openID opens; the picker's media row holds path as its file. */
	public static void pickFromGallery(Activity screen, int openID, String path) {
		screen.findViewById(openID).performClick();
		// The photo menu is a popup window on the application, not a view inside screen.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.img_pic).performClick();
		Intent pick = shadowOf(screen).getNextStartedActivity();
		// The gallery answers with a content URI that Media resolves to path.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Media.add(path)));
	}

	/** A finger put down near the view's bottom, moved up by dy pixels slowly enough not to fling, and lifted. */
	public static void drag(View view, float dy) {
		long t = SystemClock.uptimeMillis();
		// Starts 10 px in from the left and bottom edges, so the touch falls inside the view.
		float x = 10, y = view.getHeight() - 10;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// 20 moves 100 ms apart, and a lift 3 s after the last move, keep the speed low; e.g. dy
		// 200 moves 10 px a step, 100 px/s.
		for (int i = 1; i <= 20; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x, y - dy * i / 20, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 5000, MotionEvent.ACTION_UP, x, y - dy, 0));
		// Lets the main thread act on the gesture before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The device's media store, which the host lacks: the camera intent's file (target SDK 22) is
	 * scanned into it on the way out, and the picker's content URI is resolved through it.
	 */
	public static class Media extends ContentProvider {
		public static final List<String> FILES = new ArrayList<String>();

		/** Empties the store and puts it in place of the device's. */
		public static void install() {
			FILES.clear();
			Robolectric.setupContentProvider(Media.class, "media");
		}

		public static Uri add(String path) {
			FILES.add(path);
			// A URI's last segment is the path's 1-based place in FILES; e.g. the third path added
			// is .../media/3.
			return Uri.parse("content://media/external/images/media/" + FILES.size());
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle answer = new Bundle();
			answer.putParcelable(Intent.EXTRA_STREAM, add(arg));
			return answer;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			// The row holds one value, so only a query for a single column works.
			MatrixCursor cursor = new MatrixCursor(columns);
			int id = Integer.parseInt(uri.getLastPathSegment());
			// An id past the end gives an empty cursor.
			if (id <= FILES.size()) {
				cursor.addRow(new Object[] { FILES.get(id - 1) });
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
