/*
 * The caller builds the popup once with initmenu, fills it with setMenu and opens it under an
 * anchor view with showMenu; showMenu before initmenu has no window to show. A tap closes the
 * popup and picks the target from the item's tag. The WeChat targets get a web page link to
 * imageUrl with thumb, and the QQ targets get the file in the disc cache.
 */
package com.prilario.app.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.prilario.app.config.Constants;
import com.prilario.app.util.ShareUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Popup menu of share targets (WeChat friends, WeChat Moments, QQ, Qzone) for a loaded picture.
 * setMenu gives it the picture, the picture's URL and the text; QQ and Qzone share the copy of
 * the picture in the image loader's disc cache.
 */
public class SharePopMenu implements View.OnClickListener {

	/**
	 * These values are the positions in initmenu's names array, which are stored as each item's
	 * tag, so both must keep the same order.
	 */
	private static final int WX = 0, WX_MOMMENTS = 1, QQ = 2, QZONE = 3, CANCEL = 4;

	private Activity activity;
	private PopupWindow menu_;
	private Bitmap thumb;
	private String imageUrl;
	private String text;

	public SharePopMenu(Activity activity) {
		this.activity = activity;
	}

	public void initmenu() {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		String[] names = { "微信好友", "微信朋友圈", "QQ好友", "QQ空间", "取消" };
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14,
				activity.getResources().getDisplayMetrics());
		for (int i = 0; i < names.length; i++) {
			TextView item = new TextView(activity);
			item.setText(names[i]);
			// The tag is the index i, boxed as an Integer that onClick casts back.
			item.setTag(i);
			item.setGravity(Gravity.CENTER);
			item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			item.setTextColor(Color.DKGRAY);
			item.setPadding(padding, padding, padding, padding);
			item.setOnClickListener(this);
			layout.addView(item, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		menu_ = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background drawable is needed for outside touches and Back to dismiss the popup.
		menu_.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		menu_.setOutsideTouchable(true);
		menu_.setFocusable(true);
	}

	public void setMenu(Bitmap thumb, String imageUrl, String text) {
		this.thumb = thumb;
		this.imageUrl = imageUrl;
		this.text = text;
	}

	/**
	 * Shows the menu directly below the anchor, found by id in the activity, with no offset.
	 */
	public void showMenu(int anchorViewId) {
		menu_.showAsDropDown(activity.findViewById(anchorViewId), 0, 0);
	}

	@Override
	public void onClick(View v) {
		menu_.dismiss();
		int which = (Integer) v.getTag();
		// Without a URL from setMenu nothing is shared, though the popup still closes.
		if (which == CANCEL || imageUrl == null) {
			return;
		}
		switch (which) {
		case WX:
			ShareUtil.wxShare(Constants.APPNAME, text, thumb, imageUrl);
			break;
		case WX_MOMMENTS:
			ShareUtil.wxmommentsShare(Constants.APPNAME, text, thumb, imageUrl);
			break;
		case QQ:
			ShareUtil.qqShare_local(activity, Constants.APPNAME, text, cachedPath());
			break;
		case QZONE:
			ShareUtil.qzoneShare_local(activity, Constants.APPNAME, text, cachedPath());
			break;
		}
	}

	/**
	 * The file that the image loader's disc cache holds for imageUrl, handed to QQ as a local
	 * picture.
	 */
	private String cachedPath() {
		return ImageLoader.getInstance().getDiscCache().get(imageUrl).getAbsolutePath();
	}
}
