/*
 * Mutable pair of floats that TouchManager uses for finger positions and the differences between
 * them. add changes this object and returns it for chaining.
 */
package com.garraren.torydaily.photofilter.utils;

/**
 * A point or a displacement on the screen, in pixels.
 */
public class Vector2D {
	private float x;
	private float y;

	public Vector2D() {
	}

	public Vector2D(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public void set(float x, float y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Moves this vector by another one, in place.
	 */
	public Vector2D add(Vector2D other) {
		x += other.getX();
		y += other.getY();
		return this;
	}

	public float getLength() {
		// Euclidean length, e.g. (3, 4) gives 5.
		return (float) Math.sqrt(x * x + y * y);
	}
}
