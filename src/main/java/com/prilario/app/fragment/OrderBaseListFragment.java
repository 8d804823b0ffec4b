package com.prilario.app.fragment;

/**
 * Base of the order list: the same page as the other list screens (view, listview, mInflater).
 */
public abstract class OrderBaseListFragment extends BaseListFragment {
}
