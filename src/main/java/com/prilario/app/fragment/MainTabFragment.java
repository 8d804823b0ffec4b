package com.prilario.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prilario.app.ui.MainActivity;
import com.prilario.app.ui.R;

/**
 * Bottom tab bar of MainActivity: 0 show, 1 shop, 2 camera, 3 messages, 4 me. A tap asks the
 * activity to switch content, which in turn calls switchTab to move the highlight. The first tab
 * is opened here once the bar exists, since MainActivity.onCreate opens none.
 */
public class MainTabFragment extends Fragment implements View.OnClickListener {

	/**
	 * Indexed by tab number, so these slots must stay in the order switchContent numbers the tabs.
	 */
	private TextView[] tabs_ = new TextView[5];

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_main_tab, container,
				false);
		tabs_[0] = (TextView) view.findViewById(R.id.main_tab_show);
		tabs_[1] = (TextView) view.findViewById(R.id.main_tab_shop);
		tabs_[2] = (TextView) view.findViewById(R.id.main_tab_camera);
		tabs_[3] = (TextView) view.findViewById(R.id.main_tab_message);
		tabs_[4] = (TextView) view.findViewById(R.id.main_tab_me);
		for (TextView tab : tabs_) {
			tab.setOnClickListener(this);
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cast holds only while this fragment sits inside MainActivity.
		MainActivity mainActivity = (MainActivity) getActivity();
		// startType 0 is a normal start; 1 (chat), 2 (new fan or comment) and 3 (praise) come
		// from a notification and open the messages tab.
		if (mainActivity.startType == 0) {
			// Opening a tab waits until the activity exists, so it is done here rather than in
			// onCreateView.
			mainActivity.switchContent(0);
		} else {
			mainActivity.switchContent(3);
		}
	}

	/**
	 * Highlights tab tabNum. The camera tab (2) only opens a menu over the current content, so the
	 * highlight stays where it is; its own look never changes.
	 */
	public void switchTab(int tabNum) {
		if (tabNum == 2)
			return;
		for (int i = 0; i < tabs_.length; i++) {
			// Index 2 is skipped, so the camera tab keeps the colour its layout gives it.
			if (i == 2) {
				continue;
			} else if (i == tabNum) {
				tabs_[i].setTextColor(getResources().getColor(
						R.color.dark_orange));
			} else {
				tabs_[i].setTextColor(getResources().getColor(
						R.color.light_gray));
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Taps only ask the activity to switch; the highlight moves when the activity calls
		// switchTab back.
		case R.id.main_tab_show:
			((MainActivity) getActivity()).switchContent(0);
			break;
		case R.id.main_tab_shop:
			((MainActivity) getActivity()).switchContent(1);
			break;
		// Camera also goes through the activity, and switchTab then returns at once for 2.
		case R.id.main_tab_camera:
			((MainActivity) getActivity()).switchContent(2);
			break;
		case R.id.main_tab_message:
			((MainActivity) getActivity()).switchContent(3);
			break;
		case R.id.main_tab_me:
			((MainActivity) getActivity()).switchContent(4);
			break;
		}
	}
}
