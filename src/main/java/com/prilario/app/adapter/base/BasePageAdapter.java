package com.prilario.app.adapter.base;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;

import com.prilario.app.entity.CategorysEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter over the fragments added with addTab. getItem returns the very instance that was
 * added, so callers can keep it and call into the page; the page count is the number of fragments
 * (the category list is kept for the subclasses but callers leave it empty).
 */
public abstract class BasePageAdapter extends FragmentPagerAdapter {

	protected List< CategorysEntity >	tabs		= new ArrayList< CategorysEntity >();

	/**
	 * Page order is insertion order; getItem and getCount both read this list.
	 */
	private List< Fragment >		fragments	= new ArrayList< Fragment >();

	public BasePageAdapter( FragmentActivity activity ) {
		// Pages belong to the activity's fragment manager, not to a fragment's child manager.
		super( activity.getSupportFragmentManager() );
	}

	public abstract void addFragment( List< CategorysEntity > mList, List< Object > listObject );

	public abstract void addFragment( List< Object > listObject );

	/**
	 * Adding after the pager has read getCount needs notifyDataSetChanged, or ViewPager throws on
	 * the changed count.
	 */
	public void addTab( Fragment fragment ) {
		fragments.add( fragment );
	}

	@Override
	public Fragment getItem( int position ) {
		// Throws IndexOutOfBoundsException for a position that was never added.
		return fragments.get( position );
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}
