/*
 * Hosts one RelationshipListFragment under a title bar whose text names the kind of list, and
 * passes the fragment the user ID and list type from the launching intent. The back button closes
 * the screen. Resume and pause report the page to the analytics agent.
 */
package com.prilario.app.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.prilario.app.fragment.RelationshipListFragment;
import com.umeng.analytics.MobclickAgent;

/**
 * Follow list (extra "type" 0) or fan list (1) of the user in the String extra "userID".
 */
public class RelationshipListActivity extends FragmentActivity implements View.OnClickListener {

	private ImageButton back_;
	private TextView title_;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_relationship_list);
		// A missing extra gives null, which is handed to the fragment as it is.
		String userID = getIntent().getStringExtra("userID");
		// A missing "type" counts as 0, the follow list. Any value other than 0 titles the screen
		// as fans.
		int type = getIntent().getIntExtra("type", 0);

		back_ = (ImageButton) findViewById(R.id.title_back);
		title_ = (TextView) findViewById(R.id.title_text);
		if (type == 0)
			title_.setText("关注");
		else
			title_.setText("粉丝");
		back_.setOnClickListener(this);

		// A screen the system rebuilds gets its list fragment back from the saved state.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction()
				.add(R.id.relationship_list_frame,
						new RelationshipListFragment(userID, type)).commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Page start and resume here pair with page end and pause in onPause, so each visit is
		// timed by the analytics agent under the page name "SplashScreen".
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
