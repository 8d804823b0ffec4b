package com.prilario.app.widget.wheel;

/**
 * Told whenever a WheelView's current item changes.
 */
public interface OnWheelChangedListener {
	/**
	 * Called after currentItem is updated, so getCurrentItem() already returns newValue.
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
