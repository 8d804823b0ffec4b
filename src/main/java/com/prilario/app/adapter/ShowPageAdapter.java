/*
 * Builds show tabs from a category list plus two fragments, an image list and a news list, both
 * filled from one ShowCategory.
 */
package com.prilario.app.adapter;

import android.support.v4.app.FragmentActivity;

import com.prilario.app.adapter.base.BasePageAdapter;
import com.prilario.app.entity.CategorysEntity;
import com.prilario.app.entity.ShowCategory;
import com.prilario.app.fragment.ShowImgListFragment;
import com.prilario.app.fragment.ShowNewsListFragment;

import java.util.List;

public class ShowPageAdapter extends BasePageAdapter {


	public ShowPageAdapter( FragmentActivity activity ) {
		super( activity );
	}

	@Override
	public void addFragment( List< CategorysEntity > mList, List< Object > listObject ) {
		// Only the categories are appended; listObject is ignored and no fragment is added.
		tabs.addAll( mList );
	}

	/**
	 * 增加
	 */
	public void addShowFragment( List< CategorysEntity > mList, ShowCategory showCategory ) {
		// Categories are appended before the two fragments, and showCategory must not be null
		// because both of its getters are called.
		tabs.addAll( mList );
		addTab( new ShowImgListFragment( showCategory.getImgInfoList() ) );
		addTab( new ShowNewsListFragment( showCategory.getUserNewses() ) );
	}
	
	@Override
	public void addFragment( List< Object > listObject )
	{
	}
}
