package com.prilario.app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

/**
 * Try-on overlay: laid over the portrait at the portrait's own size, it draws the glasses bitmap,
 * which one finger drags and two fingers pinch to scale.
 *
 * The try-on screen composites getBmp() onto the portrait at (getX(), getY()), so once glasses
 * are shown getX()/getY() return the top-left corner of the glasses inside this view (that is,
 * in portrait pixels), and getBmp() returns the glasses at the size they are drawn.
 */
public class ZoomImageView extends View {

	private static final float MIN_SCALE = 0.2f, MAX_SCALE = 5f;

	private Bitmap bmp;
	/** The glasses bitmap scaled to the user's zoom, made when getBmp asks for it. */
	private Bitmap scaledBmp;
	private float scale = 1;
	/** Centre of the glasses in this view. */
	private float centerX, centerY;
	private float lastX, lastY;
	private ScaleGestureDetector scaleDetector;
	private Matrix matrix = new Matrix();
	private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public ZoomImageView(Context context) {
		super(context);
		init(context);
	}

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		scaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE,
								scale * detector.getScaleFactor()));
						scaledBmp = null;
						invalidate();
						return true;
					}
				});
	}

	/**
	 * Shows the glasses centred in the view. The view may not have been laid out yet (it is hidden
	 * until the first glasses arrive), so its layout size stands in for its measured size.
	 */
	public void setImageBitmap(Bitmap bmp) {
		int width = getWidth(), height = getHeight();
		ViewGroup.LayoutParams lp = getLayoutParams();
		if (width == 0 && lp != null) {
			width = lp.width;
			height = lp.height;
		}
		setImageBitmap(bmp, width / 2f, height / 2f);
	}

	/** Shows the glasses unscaled with their centre at (centerX, centerY) in this view. */
	public void setImageBitmap(Bitmap bmp, float centerX, float centerY) {
		this.bmp = bmp;
		this.centerX = centerX;
		this.centerY = centerY;
		scale = 1;
		scaledBmp = null;
		invalidate();
	}

	/** The glasses as they are drawn, at the user's zoom. */
	public Bitmap getBmp() {
		if (bmp == null || scale == 1) {
			return bmp;
		}
		if (scaledBmp == null) {
			scaledBmp = Bitmap.createScaledBitmap(bmp,
					Math.max(1, Math.round(bmp.getWidth() * scale)),
					Math.max(1, Math.round(bmp.getHeight() * scale)), true);
		}
		return scaledBmp;
	}

	@Override
	public float getX() {
		if (bmp == null) {
			return super.getX();
		}
		return centerX - bmp.getWidth() * scale / 2;
	}

	@Override
	public float getY() {
		if (bmp == null) {
			return super.getY();
		}
		return centerY - bmp.getHeight() * scale / 2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bmp == null) {
			return;
		}
		matrix.reset();
		matrix.postScale(scale, scale);
		matrix.postTranslate(getX(), getY());
		canvas.drawBitmap(bmp, matrix, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Only a single finger drags; during a pinch the first finger is just followed.
			if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
				centerX += event.getX() - lastX;
				centerY += event.getY() - lastY;
				invalidate();
			}
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Continue from the finger that stays down, so the glasses do not jump.
			int stay = event.getActionIndex() == 0 ? 1 : 0;
			lastX = event.getX(stay);
			lastY = event.getY(stay);
			break;
		}
		return true;
	}
}
