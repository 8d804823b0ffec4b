/*
 * Shows the total praise count of the logged-in user's pictures in one line of text. Each resume
 * starts a PraiseTask, which asks the server for the user's short info off the main thread and
 * then writes either the count or a failure message.
 */
package com.prilario.app.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prilario.app.action.UserAction;
import com.prilario.app.application.MyApplication;
import com.prilario.app.entity.JsonResult;
import com.prilario.app.entity.UserDetail;
import com.prilario.app.ui.R;

/**
 * 赞: how many praises the user's pictures have received, asked from the server each time the page
 * resumes (MainService keeps nothing for praise pushes).
 */
public class MessagePraiseFragment extends Fragment {

	private TextView praise_num_;
	private UserAction userAction;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_message_praise,
				container, false);
		praise_num_ = (TextView) view
				.findViewById(R.id.message_praise_num);
		userAction = new UserAction(getActivity());
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The thread pool executor lets this task run alongside other AsyncTasks instead of
		// queuing behind them on the default serial executor.
		new PraiseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	class PraiseTask extends AsyncTask<String, String, UserDetail> {

		@Override
		protected UserDetail doInBackground(String... params) {
			JsonResult<UserDetail> jsonResult = userAction.getUserInfoShort(
					MyApplication.userID, MyApplication.userID);
			// A null result and a result with null data both reach onPostExecute as null, and both
			// show 加载失败.
			if (jsonResult == null)
				return null;
			else
				return jsonResult.getData();
		}

		@Override
		protected void onPostExecute(UserDetail user) {
			super.onPostExecute(user);
			if (user != null) {
				// Example: a praise count of 5 reads 你的照片共被赞5次.
				praise_num_.setText("你的照片共被赞" + user.getPraiseNum() + "次");
			} else {
				praise_num_.setText("加载失败");
			}
		}
	}
}
