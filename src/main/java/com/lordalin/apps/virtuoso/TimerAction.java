/*
 * Runs a delayed action on the Timer thread. Mode 0 closes the window, which must then be a
 * GammaActivity or the cast fails, and any other mode clears StartupActivity.exitPending.
 */
package com.lordalin.apps.virtuoso;

import java.util.TimerTask;

final class TimerAction extends TimerTask {

	public final int mode;

	final CustomWindow window;

	public TimerAction(final CustomWindow window, final int mode) {
		this.mode = mode;
		this.window = window;
	}

	@Override
	public final void run() {
		switch (this.mode) {
		case 0:
			((GammaActivity) this.window).finish();
			break;
		default:
			StartupActivity.exitPending = false;
			break;
		}
	}
}
