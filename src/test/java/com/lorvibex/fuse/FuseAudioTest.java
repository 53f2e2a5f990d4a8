package com.lorvibex.fuse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.media.AudioManager;
import android.media.AudioTrack;

import com.lorvibex.fuse.host.AudioTrackShadow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FuseAudioTest {
	static {
		System.loadLibrary(NativeLibrary.Name);
	}

	private final List<byte[]> mWrites = new ArrayList<byte[]>();
	private AudioTrack mTrack;
	private final ShadowAudioTrack.OnAudioDataWrittenListener mListener = (track, data, format) -> {
		mTrack = track;
		mWrites.add(data);
	};
	private final FuseAudio mAudio = new FuseAudio(RuntimeEnvironment.getApplication());

	@Before
	public void listen() {
		ShadowAudioTrack.addAudioDataListener(mListener);
		mAudio.AudioCreate(44100, 2, 16, 0);
	}

	@After
	public void stopListening() {
		ShadowAudioTrack.removeAudioDataListener(mListener);
	}

	@Test
	public void periodicNotificationsWriteTheBlockMixedBefore() {
		assertEquals(1, mAudio.AudioStart());
		assertEquals(0, mAudio.AudioStart());
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, mTrack.getPlayState());
		int size = mWrites.get(0).length;
		assertArrayEquals(new byte[size], mWrites.get(0));
		assertEquals(size / 8, mTrack.getPositionNotificationPeriod());

		mAudio.onPeriodicNotification(mTrack);
		mAudio.onPeriodicNotification(mTrack);
		assertArrayEquals(new byte[size / 2], mWrites.get(1));
		byte[] mixed = mWrites.get(2);
		assertEquals(size / 2, mixed.length);
		for (int i = 0; i < mixed.length; i++)
			assertEquals((byte) (mixed[0] + i), mixed[i]);
		assertEquals("AudioMix(" + size / 8, FuseHost.engineCalls().get(0).split(",")[0]);

		mAudio.AudioStop();
		mAudio.onPeriodicNotification(mTrack);
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, mTrack.getPlayState());
		assertEquals(3, mWrites.size());
	}

	@Test
	public void volumeFollowsThePercentageAndTheRingerMode() {
		mAudio.AudioStart();
		mAudio.AudioSetVolume(50, 0);
		AudioTrackShadow track = Shadow.extract(mTrack);
		assertEquals(0.5f, track.getLeftGain(), 0.0001f);
		assertEquals(0.5f, track.getRightGain(), 0.0001f);

		AudioManager manager = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
		manager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		assertEquals(1, mAudio.AudioGetVolume());
		manager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		assertEquals(0, mAudio.AudioGetVolume());
		manager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		assertEquals(0, mAudio.AudioGetVolume());
	}
}
