package com.prilario.app.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.prilario.app.fragment.UserDetailFrgment;
import com.umeng.analytics.MobclickAgent;

/**
 * Another user's profile: the same page as the "me" tab, built for the String extra "userID"; the
 * extra "userName" is the title.
 */
public class UserDetailActivity extends FragmentActivity implements View.OnClickListener {

	private ImageButton back_;
	private TextView title_;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_detail);
		back_ = (ImageButton) findViewById(R.id.title_back);
		title_ = (TextView) findViewById(R.id.title_text);
		title_.setText(getIntent().getStringExtra("userName"));
		back_.setOnClickListener(this);

		String userID = getIntent().getStringExtra("userID");
		// A screen the system rebuilds gets its page fragment back from the saved state.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction()
				.add(R.id.user_detail_frame, new UserDetailFrgment(userID))
				.commit();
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
		}
	}
}
