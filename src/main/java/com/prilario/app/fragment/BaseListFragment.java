package com.prilario.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prilario.app.ui.R;
import com.prilario.app.widget.XListView;

/**
 * Base of the list screens: onCreateView inflates a page holding one XListView and leaves the page
 * in view, the list in listview and the inflater in mInflater for the subclass, which calls it
 * first and then sets itself as the list's listener.
 */
public abstract class BaseListFragment extends Fragment implements XListView.IXListViewListener {

	/**
	 * All three stay null until onCreateView has run.
	 */
	protected View view;

	protected XListView listview;

	protected LayoutInflater mInflater;

	public BaseListFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;
		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		view = inflater.inflate(R.layout.fragment_base_list, container, false);
		listview = (XListView) view.findViewById(R.id.base_list_listview);
		return view;
	}
}
