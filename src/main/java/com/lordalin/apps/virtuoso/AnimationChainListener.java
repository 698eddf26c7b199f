/*
 * Chains the fade animations of the activity's antenna image. When an animation this listener is
 * attached to ends, mode 0 starts the fade-in and any other mode starts the fade-out, so two
 * listeners can keep the image pulsing.
 */
package com.lordalin.apps.virtuoso;

import android.view.animation.Animation;

final class AnimationChainListener implements Animation.AnimationListener {

	public final int mode;

	final SearchingActivity activity;

	public AnimationChainListener(final SearchingActivity activity,
			final int mode) {
		this.mode = mode;
		this.activity = activity;
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
		switch (this.mode) {
		case 0:
			this.activity.antennaImage
					.startAnimation(this.activity.fadeInAnimation);
			break;
		default:
			this.activity.antennaImage
					.startAnimation(this.activity.fadeOutAnimation);
			break;
		}
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
	}

	@Override
	public final void onAnimationStart(Animation animation) {
	}
}
