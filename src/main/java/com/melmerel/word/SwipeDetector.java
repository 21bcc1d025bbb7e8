/*
 * Turns a touch stream into four-way swipe callbacks. ACTION_DOWN records the start point. Each
 * later MOVE or UP that has travelled more than 30 pixels along its dominant axis reports a swipe,
 * together with that start point.
 */
package com.melmerel.word;

import android.view.MotionEvent;

public class SwipeDetector {

	private int startX = -1;
	private int startY = -1;
	private SwipeListener listener;

	public SwipeDetector(SwipeListener listener) {
		this.listener = listener;
	}

	public interface SwipeListener {
		public void onSwipeLeft(final int startX, final int startY);

		public void onSwipeRight(final int startX, final int startY);

		public void onSwipeUp(final int startX, final int startY);

		public void onSwipeDown(final int startX, final int startY);
	}

	public void reset() {
		startX = -1;
		startY = -1;
	}

	public boolean onTouch(final MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			setStart((int) event.getX(), (int) event.getY());
			return true;
		} else if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_MOVE)) {
			// Nothing fires until a down event or setStart records a start; reset() restores -1,
			// so later moves are ignored.
			if ((startX > -1) && (startY > -1)) {
				int dx = ((int) event.getX()) - startX;
				int dy = ((int) event.getY()) - startY;
				// The larger displacement picks the axis, and ties go vertical. Down at (100,100)
				// and a move to (60,110) give dx -40 and dy 10, so onSwipeLeft fires.
				if (Math.abs(dx) > Math.abs(dy)) {
					if (dx < -30) {
						listener.onSwipeLeft(startX, startY);
						return true;
					} else if (dx > 30) {
						listener.onSwipeRight(startX, startY);
						return true;
					}
				} else {
					if (dy < -30) {
						listener.onSwipeUp(startX, startY);
						return true;
					} else if (dy > 30) {
						listener.onSwipeDown(startX, startY);
						return true;
					}
				}
			}
		}
		return false;
	}

	public void setStart(final int startX, final int startY) {
		this.startX = startX;
		this.startY = startY;
	}
}
