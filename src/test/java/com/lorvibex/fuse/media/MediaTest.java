package com.lorvibex.fuse.media;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
	@Test
	public void playPauseResumeStopDriveTheVideoView() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Media media = new Media(activity, null);
		VideoView view = (VideoView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		ShadowVideoView video = Shadows.shadowOf(view);

		assertEquals(1, media.play("/sdcard/intro.mp4", 0, 0, 320, 240));
		assertEquals("/sdcard/intro.mp4", video.getVideoPath());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		assertEquals(1, media.pause());
		assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
		assertEquals(1, media.resume());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		assertEquals(ShadowVideoView.PAUSE, video.getPrevVideoState());
		assertEquals(1, media.stop());
		assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
	}
}
