/*
 * Drives a view's auto-repeat by clicking the view and then rescheduling on the view's message
 * queue.
 */
package com.lordalin.apps.virtuoso.view;

/**
 * The auto-repeat of AutoRepeatImageView: clicks the view, then posts itself again after the
 * view's repeat interval, until stopRepeating removes it.
 */
final class RepeatClickRunnable implements Runnable {

	private final AutoRepeatImageView view;

	RepeatClickRunnable(AutoRepeatImageView view) {
		this.view = view;
	}

	@Override
	public final void run() {
		view.performClick();
		// Reposts the runnable held in view.repeatRunnable, not this instance, after
		// intervalMillis; the chain lasts until that posting is removed.
		view.postDelayed(view.repeatRunnable, view.intervalMillis);
	}

}
