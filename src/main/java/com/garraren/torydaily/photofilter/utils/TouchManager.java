/*
 * Turns the raw MotionEvent stream into a fixed set of finger slots that gesture code reads after
 * each update call. update must see every event of a gesture in order. It packs the pointers
 * present into slots from 0 upwards, keeps a slot's previous position only when the same pointer
 * id held that slot last time, and empties all slots on the final up or a cancel. The read methods
 * compare previousPoints with points, so they describe the step between the last two updates.
 */
package com.garraren.torydaily.photofilter.utils;

import android.view.MotionEvent;

/**
 * Follows up to maxNumberOfPointers fingers, in the order they are down, keeping each finger's
 * position at this event and at the one before. A finger's movement (pan) and the vector between
 * two fingers now and before (zoom by its length, rotate by its direction) are read from here.
 */
public class TouchManager {
	/**
	 * The three arrays share this length and are indexed by slot. A slot is filled only when every
	 * slot below it is, so getPressCount is also the index of the first empty slot.
	 */
	private final int maxNumberOfPointers;
	private final Vector2D[] points;
	private final Vector2D[] previousPoints;
	private final int[] pointerIds;

	public TouchManager(final int maxNumberOfPointers) {
		this.maxNumberOfPointers = maxNumberOfPointers;
		points = new Vector2D[maxNumberOfPointers];
		previousPoints = new Vector2D[maxNumberOfPointers];
		pointerIds = new int[maxNumberOfPointers];
	}

	/**
	 * The number of fingers down (at most maxNumberOfPointers).
	 */
	public int getPressCount() {
		int count = 0;
		for (Vector2D point : points) {
			if (point != null) {
				count++;
			}
		}
		return count;
	}

	/**
	 * How far finger index moved since the previous event.
	 */
	public Vector2D moveDelta(int index) {
		if (points[index] == null) {
			return new Vector2D();
		}
		return difference(previousPoints[index], points[index]);
	}

	/**
	 * From finger indexA to finger indexB, now.
	 */
	public Vector2D getVector(int indexA, int indexB) {
		// Both indices must be below getPressCount(), since difference reads the coordinates of
		// both points.
		return difference(points[indexA], points[indexB]);
	}

	/**
	 * From finger indexA to finger indexB, at the previous event.
	 */
	public Vector2D getPreviousVector(int indexA, int indexB) {
		return difference(previousPoints[indexA], previousPoints[indexB]);
	}

	private static Vector2D difference(Vector2D from, Vector2D to) {
		return new Vector2D(to.getX() - from.getX(), to.getY() - from.getY());
	}

	public void update(MotionEvent event) {
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			for (int i = 0; i < maxNumberOfPointers; i++) {
				points[i] = null;
				previousPoints[i] = null;
			}
			return;
		}

		// The finger going up leaves; the others move down a slot. A finger seen for the first time
		// in its slot starts without movement, so nothing jumps when fingers come or go.
		int upIndex = -1;
		if (action == MotionEvent.ACTION_POINTER_UP) {
			// Only POINTER_UP carries the leaving pointer's index in these bits. The loop below
			// compares this index, not the pointer id.
			upIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		}
		int slot = 0;
		for (int i = 0; i < event.getPointerCount() && slot < maxNumberOfPointers; i++) {
			if (i == upIndex) {
				continue;
			}
			int id = event.getPointerId(i);
			Vector2D point = new Vector2D(event.getX(i), event.getY(i));
			// Example: fingers A and B fill slots 0 and 1, then A lifts. B moves into slot 0 and
			// finds A's id there, so it starts with previous equal to now. Its delta is zero
			// rather than a jump the size of the gap between the two fingers.
			previousPoints[slot] = (points[slot] != null && pointerIds[slot] == id) ? points[slot] : point;
			points[slot] = point;
			pointerIds[slot] = id;
			slot++;
		}
		// Clears the slots past the last stored pointer, such as the top slot after a finger
		// lifts. Pointers beyond maxNumberOfPointers are never stored.
		for (; slot < maxNumberOfPointers; slot++) {
			points[slot] = null;
			previousPoints[slot] = null;
		}
	}
}
