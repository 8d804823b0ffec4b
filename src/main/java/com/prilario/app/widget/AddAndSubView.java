/*
 * Builds its three children in code, each 48dp wide, and keeps the count in num, which getNum
 * reads. Every click changes num and rewrites the middle text.
 */
package com.prilario.app.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Quantity selector "- n +": the minus button stops at 1.
 */
public class AddAndSubView extends LinearLayout implements View.OnClickListener {

	private int num;
	private Button sub_, add_;
	private TextView num_;

	/**
	 * The starting num is shown as given, because the lower bound applies only to clicks. A start
	 * below 1 stays until plus is pressed; for example, 0 stays 0 on minus and becomes 1 on plus.
	 */
	public AddAndSubView(Context context, int num) {
		super(context);
		this.num = num;
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
				context.getResources().getDisplayMetrics());
		sub_ = new Button(context);
		sub_.setText("-");
		num_ = new TextView(context);
		num_.setGravity(Gravity.CENTER);
		num_.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		add_ = new Button(context);
		add_.setText("+");
		addView(sub_, new LayoutParams(width, LayoutParams.WRAP_CONTENT));
		addView(num_, new LayoutParams(width, LayoutParams.WRAP_CONTENT));
		addView(add_, new LayoutParams(width, LayoutParams.WRAP_CONTENT));
		sub_.setOnClickListener(this);
		add_.setOnClickListener(this);
		num_.setText(String.valueOf(num));
	}

	public int getNum() {
		return num;
	}

	@Override
	public void onClick(View v) {
		// Any view other than add_ counts as minus: at 2 it drops to 1, and at 1 it stays.
		if (v == add_) {
			num++;
		} else if (num > 1) {
			num--;
		}
		num_.setText(String.valueOf(num));
	}
}
