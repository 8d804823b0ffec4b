package com.prilario.app.util.GlassImageUtil.Coordinate;

/**
 * A point in display pixels; a new one is at 0,0.
 */
public class Coordinate {

	private float	x;
	private float	y;

	public void setXY(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

}
