package com.prilario.app.widget.wheel.adapters;

/**
 * The items a WheelView shows.
 */
public interface WheelViewAdapter {
	int getItemsCount();

	/**
	 * WheelView asks only for an index from 0 to getItemsCount() - 1.
	 */
	CharSequence getItemText(int index);
}
