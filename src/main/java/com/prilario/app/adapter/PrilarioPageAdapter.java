package com.prilario.app.adapter;

import android.support.v4.app.FragmentActivity;

import com.prilario.app.adapter.base.BasePageAdapter;
import com.prilario.app.entity.CategorysEntity;
import com.prilario.app.entity.Glasses;
import com.prilario.app.fragment.DemeteProductListFragment;

import java.util.List;

/**
 * Shop pages: one product list per category, in the order of the lists given (0 sunglasses,
 * 1 myopia glasses); the category-based addFragment overloads do nothing here.
 */
public class PrilarioPageAdapter extends BasePageAdapter {

	public PrilarioPageAdapter( FragmentActivity activity ) {
		super( activity );
	}

	/**
	 * Left empty on purpose; pages come only from addGlassFragment.
	 */
	@Override
	public void addFragment( List< CategorysEntity > mList, List< Object > listObject ) {
	}

	@Override
	public void addFragment( List< Object > listObject ) {
	}

	/**
	 * Appends the titles, then one page per inner list in order; title i matches page i only when
	 * both lists line up and nothing was added before.
	 */
	public void addGlassFragment( List< CategorysEntity > mList, List< List< Glasses > > lists ) {
		tabs.addAll( mList );
		for ( List< Glasses > list : lists ) {
			addTab( new DemeteProductListFragment( list ) );
		}
	}
}
