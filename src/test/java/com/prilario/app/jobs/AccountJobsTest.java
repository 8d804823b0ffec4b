/*
 * Drives the account screens as a user would: each test builds a screen, types into its fields,
 * clicks, and follows each started intent into the next screen. Network work runs on real threads,
 * and JobSupport.waitFor drains the answers through the main looper. Results are checked in three
 * places: the toasts, the "user_token" preferences together with MyApplication.userID, and the
 * server itself, read back through UserAction. Each test registers a fresh phone number, so tests
 * never collide over an account on the server.
 */
package com.prilario.app.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.prilario.app.JobSupport;
import com.prilario.app.JobSupport.Media;
import com.prilario.app.action.LoginAction;
import com.prilario.app.action.RegisterAction;
import com.prilario.app.action.UserAction;
import com.prilario.app.application.MyApplication;
import com.prilario.app.config.Constants;
import com.prilario.app.entity.JsonResult;
import com.prilario.app.entity.UserDetail;
import com.prilario.app.entity.UserToken;
import com.prilario.app.service.MainService;
import com.prilario.app.ui.ChangePasswdActivity;
import com.prilario.app.ui.LoginActivity;
import com.prilario.app.ui.MainActivity;
import com.prilario.app.ui.R;
import com.prilario.app.ui.RegisterActivity;
import com.prilario.app.ui.SettingsActivity;
import com.prilario.app.widget.wheel.WheelView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Registering, logging in, third-party sign-in and the settings screen, from the launcher against the server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountJobsTest {

	/**
	 * setup() runs create, start and resume, as a real launch would.
	 */
	private static LoginActivity launcher() {
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Idling the main looper lets handlers and toasts posted by the click run before the next
	 * assertion. Answers from background work still need waitFor.
	 */
	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The next activity may start only after a server answer, so the check polls.
	 * getNextStartedActivity removes the intent from the queue. The new screen is built from that
	 * same intent, so its extras carry over.
	 */
	private static <T extends Activity> T follow(Activity from, Class<T> cls) {
		Intent[] next = new Intent[1];
		JobSupport.waitFor(cls.getSimpleName(), () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(cls.getName(), next[0].getComponent().getClassName());
		return Robolectric.buildActivity(cls, next[0]).setup().get();
	}

	/**
	 * Only the latest toast is compared, so an identical earlier toast still counts unless toasts
	 * are reset first.
	 */
	private static void waitForToast(String text) {
		JobSupport.waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * These are the preferences where the app keeps the logged-in user's id, name, picture and
	 * login token.
	 */
	private static SharedPreferences saved() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("user_token", Context.MODE_PRIVATE);
	}

	/**
	 * The same id is passed as both arguments, and the call runs off the main thread as the
	 * screens run it.
	 */
	private static UserDetail profile(Activity activity, String userID) throws Exception {
		return JobSupport.offMain(() -> new UserAction(activity).getUserInfoShort(userID, userID)).getData();
	}

	@Test
	public void registerByPhoneWithAvatarOpensTheMainScreenLoggedIn() throws Exception {
		LoginActivity login = launcher();
		click(login, R.id.login_register);
		RegisterActivity register = follow(login, RegisterActivity.class);
		String phone = JobSupport.newPhone();
		type(register, R.id.register_phone, phone);
		type(register, R.id.register_passwd, "secret1");
		type(register, R.id.register_username, "新人" + phone);
		click(register, R.id.register_sex_female);

		click(register, R.id.register_local);
		PopupWindow place = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Finds the province's row index by its first entry. If no row matched, the index would
		// run past the array and throw.
		int hainan = 0;
		while (!Constants.city_cn[hainan][0].equals("海南")) {
			hainan++;
		}
		((WheelView) place.getContentView().findViewById(R.id.province_wheelview)).setCurrentItem(hainan);
		((WheelView) place.getContentView().findViewById(R.id.city_wheelview)).setCurrentItem(1);
		// Moving the wheels writes the field at once, as province and city joined by one space;
		// the second city in that row is expected here.
		assertEquals("海南 三亚", ((TextView) register.findViewById(R.id.register_local)).getText().toString());

		// the avatar from the gallery: the picker answers with a media store row of a picture made here
		click(register, R.id.register_avatar_layout);
		// The avatar row opens a popup whose picture button starts the gallery pick.
		PopupWindow pics = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		pics.getContentView().findViewById(R.id.img_pic).performClick();
		Intent pick = shadowOf(register).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// A real 300×300 JPEG is written so the upload carries real image data. Its width is
		// checked against the server copy below.
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.jpg");
		Bitmap bmp = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The stub media store must be installed before the result is delivered, so the content
		// URI resolves through it. Installing also empties the list, so this picture becomes row
		// 1.
		Media.install();
		shadowOf(register).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Media.add(picture.getPath())));

		// Submits the form.
		click(register, R.id.title_opt);
		// The intent is peeked, not taken, so it stays queued for follow() after its flags are
		// checked.
		JobSupport.waitFor("the main screen", () -> shadowOf(register).peekNextStartedActivity() != null);
		// the main screen starts a new task: back leaves the app, not into the register and login screens
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
		// Only the two task flags are masked in, so any other flags on the intent don't affect the
		// check.
		assertEquals(flags, shadowOf(register).peekNextStartedActivity().getFlags() & flags);
		follow(register, MainActivity.class);
		// The saved id and the in-memory MyApplication.userID must both be set, and they must
		// agree.
		String userID = saved().getString("userID", "");
		assertFalse(userID.isEmpty());
		assertEquals(userID, MyApplication.userID);
		assertEquals("新人" + phone, saved().getString("userName", null));

		UserDetail user = profile(register, userID);
		// Picking female stores sex 1 on the server.
		assertEquals(1, user.getSex());
		assertEquals("海南", user.getProvince());
		assertEquals("三亚", user.getCity());
		// The saved picture URL must be the server's URL. Reading the image back at width 300
		// shows the uploaded file is the picture made above, at full size.
		assertEquals(saved().getString("userPic", null), user.getUserPic());
		try (InputStream in = new URL(user.getUserPic()).openStream()) {
			assertEquals(300, ImageIO.read(in).getWidth());
		}
		// Every captured log message is scanned for the saved token's text.
		String token = saved().getString("loginToken", "?");
		assertFalse("the login token is in the device log", ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains(token)));
	}

	@Test
	public void registerRefusesWhatTheScreenChecksAndAPhoneAlreadyRegisteredAndLeavesThePickedPhotoAsItIs() throws Exception {
		LoginActivity login = launcher();
		String phone = JobSupport.newPhone();
		// The phone is registered first through the action, so the screen's own attempt hits a
		// number that is already taken.
		JobSupport.register(login, phone, "secret1", "先来的");
		click(login, R.id.login_register);
		RegisterActivity register = follow(login, RegisterActivity.class);
		type(register, R.id.register_phone, phone);
		type(register, R.id.register_passwd, "secret2");
		click(register, R.id.title_opt);
		// The field checks run on the main thread, so the toast is there as soon as the click's
		// looper work is done, with no wait.
		assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
		type(register, R.id.register_username, "后来的");
		click(register, R.id.title_opt);
		assertEquals("所在地不能为空", ShadowToast.getTextOfLatestToast());
		click(register, R.id.register_local);
		((WheelView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.city_wheelview)).setCurrentItem(1);
		// Only the city wheel was moved here; the province stays at its first row.
		click(register, R.id.title_opt);
		assertEquals("请选择性别", ShadowToast.getTextOfLatestToast());

		// With sex chosen, every field check passes, so the next submissions reach the server.
		click(register, R.id.register_sex_male);
		// a picked row without a file: no avatar is shown
		Media.install();
		// The stub row holds a null file, so no avatar is set from it.
		JobSupport.pickFromGallery(register, R.id.register_avatar_layout, null);
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "mine.jpg");
		Bitmap bmp = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The file's bytes are kept to prove below that submitting never rewrites the user's
		// picked photo.
		byte[] mine = Files.readAllBytes(picture.toPath());
		JobSupport.pickFromGallery(register, R.id.register_avatar_layout, picture.getPath());
		// the phone is taken: each try is refused, and the user's own photo stays as it was
		click(register, R.id.title_opt);
		// The refusal comes from the server, so the test waits for it, and no screen is started.
		waitForToast("注册失败");
		assertNull(shadowOf(register).getNextStartedActivity());
		// Resetting keeps the next wait from matching the first refusal's toast.
		ShadowToast.reset();
		click(register, R.id.title_opt);
		waitForToast("注册失败");
		// After two refused submissions, the picked file still holds exactly its original bytes.
		assertArrayEquals(mine, Files.readAllBytes(picture.toPath()));
	}

	@Test
	public void logInByPhoneSavesTheUserAndOpensTheMainScreen() throws Exception {
		LoginActivity login = launcher();
		String phone = JobSupport.newPhone();
		String pic = "http://127.0.0.1/avatar/" + phone + ".jpg";
		JsonResult<UserToken> made = JobSupport.offMain(() -> new RegisterAction(login).submit(pic, "老用户", phone, "secret1", 0, "北京", "东城"));
		// Clearing the preferences means every value read afterwards can only have been written by
		// the login.
		saved().edit().clear().commit();

		MainActivity main = JobSupport.logIn(phone, "secret1");
		assertEquals(made.getData().getUserID(), saved().getString("userID", null));
		assertEquals("老用户", saved().getString("userName", null));
		assertEquals(pic, saved().getString("userPic", null));
		assertEquals(made.getData().getLoginToken(), saved().getString("loginToken", null));
		assertEquals(made.getData().getUserID(), MyApplication.userID);
		// Opening the main screen also starts MainService.
		assertEquals(MainService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void logInRefusesEmptyFieldsAndShowsTheServersAnswerToAWrongPassword() throws Exception {
		LoginActivity login = launcher();
		String phone = JobSupport.newPhone();
		JobSupport.register(login, phone, "secret1", "记不住");
		click(login, R.id.phone_login);
		// With the number empty, the number check fails first; with only the password empty, the
		// password check fails.
		assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
		type(login, R.id.phone_login_number, phone);
		click(login, R.id.phone_login);
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		type(login, R.id.phone_login_passwd, "wrong");
		click(login, R.id.phone_login);
		// A wrong password is refused by the server, not by the screen, so the test waits for the
		// answer and no screen starts.
		waitForToast("手机号或密码错误");
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void qqAndWeChatSignInAreUnavailableAndTheScreenStaysOnLogin() {
		LoginActivity login = launcher();
		click(login, R.id.others_login);
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		menu.getContentView().findViewById(R.id.login_qq).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// QQ sign-in shows no toast.
		assertNull(ShadowToast.getLatestToast());
		menu.getContentView().findViewById(R.id.login_wx).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// WeChat sign-in shows a toast instead of starting anything, and the login screen stays
		// open.
		assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
	}

	@Test
	public void aWeChatAnswerForABoundAccountSignsThatUserIn() throws Exception {
		LoginActivity login = launcher();
		String phone = JobSupport.newPhone();
		UserToken user = JobSupport.register(login, phone, "secret1", "微信用户");
		String openid = "wx-" + phone;
		// Binding the openid to the registered user must succeed (ret 0) before the broadcast
		// below can find that account.
		assertEquals(0, JobSupport.offMain(() -> new LoginAction(login).bind(openid, "at", 0, user.getUserID(), user.getLoginToken())).getRet());
		// The preferences are cleared so the saved values must come from the WeChat sign-in.
		saved().edit().clear().commit();

		// what WXEntryActivity broadcasts once WeChat has answered
		LocalBroadcastManager.getInstance(login).sendBroadcast(new Intent("WX_ACTION").putExtra("openid", openid).putExtra("access_token", "at"));
		// The broadcast stands in for WeChat's answer and is sent the way WXEntryActivity sends
		// it. The login screen then opens the main screen and closes itself.
		follow(login, MainActivity.class);
		assertTrue(login.isFinishing());
		assertEquals(user.getUserID(), saved().getString("userID", null));
		assertEquals("微信用户", saved().getString("userName", null));
	}

	/**
	 * Settings are reached the way a user reaches them: the me tab, then its settings entry.
	 */
	private static SettingsActivity openSettings(MainActivity main) {
		click(main, R.id.main_tab_me);
		click(main, R.id.main_me_setting);
		return follow(main, SettingsActivity.class);
	}

	@Test
	public void changePasswordFromTheMeTabAndTheNewOneLogsIn() throws Exception {
		String phone = JobSupport.newPhone();
		JobSupport.register(launcher(), phone, "secret1", "改密码");
		SettingsActivity settings = openSettings(JobSupport.logIn(phone, "secret1"));
		click(settings, R.id.settings_change_passwd);
		ChangePasswdActivity change = follow(settings, ChangePasswdActivity.class);
		type(change, R.id.setting_change_psswd_old, "secret1");
		type(change, R.id.setting_change_psswd_new, "secret2");
		type(change, R.id.setting_change_psswd_again, "secret2");
		click(change, R.id.title_opt);
		waitForToast("修改密码成功");

		// A fresh launcher tries the old password, which the server now refuses. Then logIn shows
		// the new password opens the main screen.
		LoginActivity login = launcher();
		type(login, R.id.phone_login_number, phone);
		type(login, R.id.phone_login_passwd, "secret1");
		click(login, R.id.phone_login);
		waitForToast("手机号或密码错误");
		JobSupport.logIn(phone, "secret2");
	}

	@Test
	public void changePasswordRefusesEmptyFieldsAWrongOldPasswordAndUnequalNewOnes() throws Exception {
		String phone = JobSupport.newPhone();
		JobSupport.register(launcher(), phone, "secret1", "改不成");
		JobSupport.logIn(phone, "secret1");
		// The screen is built directly after logIn, so it works on behalf of the logged-in user.
		ChangePasswdActivity change = Robolectric.buildActivity(ChangePasswdActivity.class).setup().get();
		click(change, R.id.title_opt);
		assertEquals("旧密码不能为空", ShadowToast.getTextOfLatestToast());
		type(change, R.id.setting_change_psswd_old, "nope");
		type(change, R.id.setting_change_psswd_new, "secret2");
		click(change, R.id.title_opt);
		// With the old and new fields filled, the empty repeat field is the check that fails.
		assertEquals("重复新密码不能为空", ShadowToast.getTextOfLatestToast());
		type(change, R.id.setting_change_psswd_again, "secret2");
		click(change, R.id.title_opt);
		// Once all three fields are filled and the new ones match, the server checks the old
		// password and refuses it.
		waitForToast("原密码错误");
		type(change, R.id.setting_change_psswd_old, "secret1");
		type(change, R.id.setting_change_psswd_again, "secret3");
		click(change, R.id.title_opt);
		// With the right old password but unequal new ones, the mismatch is refused.
		waitForToast("两次输入的新密码不一致");
		// The original password still logs in, so none of the refused tries changed it.
		JobSupport.logIn(phone, "secret1");
	}

	@Test
	public void logOutGoesBackToLoginClearsTheSavedLoginAndStopsTheService() throws Exception {
		String phone = JobSupport.newPhone();
		JobSupport.register(launcher(), phone, "secret1", "要走了");
		SettingsActivity settings = openSettings(JobSupport.logIn(phone, "secret1"));
		assertNotNull(saved().getString("loginToken", null));
		click(settings, R.id.settings_logout);
		follow(settings, LoginActivity.class);
		// Logging out removes every saved preference and clears the in-memory user id.
		assertTrue(saved().getAll().isEmpty());
		assertEquals("", MyApplication.userID);
		// Logging out stops MainService, and the settings screen closes.
		assertEquals(MainService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertTrue(settings.isFinishing());
	}
}
