package com.prilario.app.widget.wheel.adapters;

import android.content.Context;

/**
 * Wheel items taken from an array, shown as their toString() text.
 */
public class ArrayWheelAdapter<T> implements WheelViewAdapter {

	/**
	 * The array is kept as given, so later changes to it show on the next draw.
	 */
	private T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		this.items = items;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	public CharSequence getItemText(int index) {
		return items[index].toString();
	}
}
