package com.lorvibex.fuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.graphics.Canvas;
import android.graphics.Bitmap;
import android.os.Looper;

import com.lorvibex.fuse.host.SurfaceViewShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainTaskCanvasTest {
	@Test
	public void dispParamsFixTheSurfaceSizeTheCanvasDrawsAt() throws Exception {
		ActivityController<Fuse> controller = FuseHost.launch();
		try {
			MainTask task = ReflectionHelpers.getField(controller.get(), "mMainTask");
			SurfaceViewShadow.ScreenHolder holder = (SurfaceViewShadow.ScreenHolder) task.mSurfaceHolder;
			task.setDispParams(160, 120);
			Shadows.shadowOf(Looper.getMainLooper()).runOneTask();
			// The surface has the new size, but surfaceChanged has not told MainTask yet.
			assertEquals(160, holder.getSurfaceFrame().width());
			assertNull(task.displayLockCanvas());
			Bitmap posted = holder.getPosted();
			assertEquals(160, posted.getWidth());

			FuseHost.awaitEngine("OnEvent(3,0,160,120,0)");
			Canvas canvas = task.displayLockCanvas();
			assertEquals(160, canvas.getWidth());
			assertEquals(120, canvas.getHeight());
			task.displayUnlockCanvas();
			assertNotSame(posted, holder.getPosted());
			assertEquals(120, holder.getPosted().getHeight());
		} finally {
			FuseHost.destroy(controller);
		}
	}
}
