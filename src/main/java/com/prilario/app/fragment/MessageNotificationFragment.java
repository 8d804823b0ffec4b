/*
 * Shows two entries, new fans and new comments, each with a badge whose count is read from private
 * preferences under the MainService keys. The counts are reread on every resume, so counts written
 * while the page was away appear when it comes back. A tap removes the matching key, redraws both
 * badges and only then opens the list activity for that kind.
 */
package com.prilario.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prilario.app.service.MainService;
import com.prilario.app.ui.NewCommentListActivity;
import com.prilario.app.ui.NewFansListActivity;
import com.prilario.app.ui.R;

/**
 * 通知: the new fans and new comments pushed over chat, each with the count MainService keeps in
 * the "user_token" preferences. Opening a list clears its count.
 */
public class MessageNotificationFragment extends Fragment implements View.OnClickListener {

	private View fans_, comments_;
	private TextView fans_count_, comments_count_;
	private SharedPreferences share;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_message_notification,
				container, false);
		// The fragment only reads counts from this file and removes their keys; it never writes a
		// count.
		share = getActivity().getSharedPreferences("user_token", Context.MODE_PRIVATE);
		fans_ = view.findViewById(R.id.message_notification_fans);
		comments_ = view.findViewById(R.id.message_notification_comments);
		fans_count_ = (TextView) view
				.findViewById(R.id.message_notification_fans_count);
		comments_count_ = (TextView) view
				.findViewById(R.id.message_notification_comments_count);
		fans_.setOnClickListener(this);
		comments_.setOnClickListener(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Done here rather than in onCreateView, so that coming back from a list screen, or counts
		// added in the meantime, are shown on each return.
		showCounts();
	}

	/**
	 * A count of 0 hides its badge.
	 */
	private void showCounts() {
		showCount(fans_count_, share.getInt(MainService.NEW_FANS, 0));
		showCount(comments_count_, share.getInt(MainService.NEW_COMMENTS, 0));
	}

	/**
	 * Example: a count of 3 shows "3". A count of 0, or any negative value, hides the badge with
	 * GONE, so the badge also gives up its space.
	 */
	private void showCount(TextView count_, int count) {
		if (count > 0) {
			count_.setText(String.valueOf(count));
			count_.setVisibility(View.VISIBLE);
		} else {
			count_.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.message_notification_fans:
			// Removing the key rather than writing 0 makes getInt fall back to its default of 0.
			// commit writes synchronously, so showCounts already sees the key gone and hides the
			// badge before the list opens.
			share.edit().remove(MainService.NEW_FANS).commit();
			showCounts();
			startActivity(new Intent(getActivity(), NewFansListActivity.class));
			break;
		case R.id.message_notification_comments:
			share.edit().remove(MainService.NEW_COMMENTS).commit();
			showCounts();
			startActivity(new Intent(getActivity(),
					NewCommentListActivity.class));
			break;
		}
	}
}
