/*
 * Stand-in for the audio device behind AudioTrack, on top of Robolectric's shadow (registered in
 * robolectric.properties): it keeps the position notification period and the stereo gain, which
 * Robolectric's AudioTrack drops.
 */
package com.lorvibex.fuse.host;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class AudioTrackShadow extends ShadowAudioTrack {
	private int mPeriod;
	private float mLeftGain = 1.0f;
	private float mRightGain = 1.0f;

	@Implementation
	protected int native_set_pos_update_period(int period) {
		mPeriod = period;
		return AudioTrack.SUCCESS;
	}

	@Implementation
	protected int native_get_pos_update_period() {
		return mPeriod;
	}

	@Implementation
	protected void native_setVolume(float left, float right) {
		mLeftGain = left;
		mRightGain = right;
	}

	public float getLeftGain() {
		return mLeftGain;
	}

	public float getRightGain() {
		return mRightGain;
	}
}
