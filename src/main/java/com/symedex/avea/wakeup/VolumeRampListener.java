/*
 * Sets the shared player's left and right volume to each value the volume ramp produces. If
 * setVolume throws IllegalStateException, the ramp is cancelled so no further update reaches the
 * player.
 */
package com.symedex.avea.wakeup;

import android.animation.ValueAnimator;

class VolumeRampListener implements ValueAnimator.AnimatorUpdateListener
{
	final AlarmStartTask runnable;

	VolumeRampListener(AlarmStartTask runnable) {
		this.runnable = runnable;
	}

	@Override
	public void onAnimationUpdate(ValueAnimator valueAnimator) {
		try {
			WakeupService.mediaPlayer.setVolume((Float) valueAnimator.getAnimatedValue(), (Float) valueAnimator.getAnimatedValue());
		} catch (IllegalStateException e) {
			WakeupService.volumeRamp.cancel();
		}
	}
}
