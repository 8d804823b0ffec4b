/*
 * Shows the settings page with a password change entry and a logout button. Logout runs a
 * LogoutTask: onPreExecute shows a waiting dialog, the server call runs off the main thread, and
 * onPostExecute dismisses the dialog, drops the local login state and stops MainService whatever
 * the answer was. It then starts LoginActivity in a cleared task and finishes this screen.
 */
package com.prilario.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.prilario.app.action.UserAction;
import com.prilario.app.application.MyApplication;
import com.prilario.app.entity.JsonResult;
import com.prilario.app.service.MainService;
import com.umeng.analytics.MobclickAgent;

/**
 * 设置: change the password, or log out. Logging out tells the server, then forgets the login
 * whatever it answered (preferences and the shared fields), stops the chat service and goes back
 * to the login page in a fresh task.
 */
public class SettingsActivity extends Activity implements View.OnClickListener {

	private ImageButton back_;
	private TextView title_;
	private View change_passwd_;
	private Button logout_;
	private AlertDialog ad;
	private UserAction userAction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		userAction = new UserAction(this);

		back_ = (ImageButton) findViewById(R.id.title_back);
		title_ = (TextView) findViewById(R.id.title_text);
		change_passwd_ = findViewById(R.id.settings_change_passwd);
		logout_ = (Button) findViewById(R.id.settings_logout);
		title_.setText("设置");
		// Built once and reused: it is shown before each logout call and dismissed when the call
		// returns. It has no buttons, so the dialog itself offers no way to end the wait.
		ad = new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.wait))
				.setMessage("正在退出...").create();

		back_.setOnClickListener(this);
		change_passwd_.setOnClickListener(this);
		logout_.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.settings_change_passwd:
			startActivity(new Intent(this, ChangePasswdActivity.class));
			break;
		case R.id.settings_logout:
			// Runs on the thread pool, so the logout call does not queue behind other AsyncTasks
			// on the serial executor.
			new LogoutTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			break;
		}
	}

	class LogoutTask extends AsyncTask<String, String, JsonResult<String>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ad.show();
		}

		@Override
		protected JsonResult<String> doInBackground(String... params) {
			// Runs off the main thread. onPostExecute does not look at the result, so a null or
			// error answer still ends in a full logout.
			return userAction.logout();
		}

		@Override
		protected void onPostExecute(JsonResult<String> result) {
			super.onPostExecute(result);
			ad.dismiss();
			// clear removes every key in the file, not only the token, so the new fan and new
			// comment counts kept in the same file are dropped too.
			getSharedPreferences("user_token", MODE_PRIVATE).edit().clear()
					.commit();
			// Set to empty strings rather than null, so code reading these shared fields after
			// logout gets an empty value instead of a null.
			MyApplication.userID = "";
			MyApplication.loginToken = "";
			MyApplication.userName = "";
			MyApplication.userPic = "";
			// The service is stopped only after the stored and shared login state is gone.
			stopService(new Intent(SettingsActivity.this, MainService.class));

			Intent intent = new Intent(SettingsActivity.this,
					LoginActivity.class);
			// NEW_TASK together with CLEAR_TASK removes every activity of the old task, so
			// pressing back on the login page cannot lead to a logged-in screen.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		}
	}
}
