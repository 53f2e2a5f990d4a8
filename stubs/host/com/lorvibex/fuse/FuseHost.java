/*
 * Stand-in for the Android host (the device's window system), run by Robolectric: it launches
 * Fuse, creates and sizes its surface, hands it input and lifecycle events, and reads what the
 * engine stand-in received through its log. `start` is the README's start command; tests launch
 * the game through `launch` and end its render loop through `destroy`.
 */
package com.lorvibex.fuse;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FuseHost {
	static final String ENGINE_TAG = "FuseEngine";

	/** Launches Fuse, creates and sizes its surface as the window does, and waits for OnCreate. */
	public static ActivityController<Fuse> launch() throws InterruptedException {
		ActivityController<Fuse> controller = Robolectric.buildActivity(Fuse.class).setup();
		MainTask.RenderSurface surface = surface(controller.get());
		surface.surfaceCreated(surface.getHolder());
		surface.surfaceChanged(surface.getHolder(), PixelFormat.RGB_565, surface.getWidth(), surface.getHeight());
		awaitEngine("OnCreate(");
		return controller;
	}

	public static MainTask.RenderSurface surface(Fuse fuse) {
		return (MainTask.RenderSurface) fuse.getLayout().getChildAt(0);
	}

	/** Destroys Fuse without removing its window, and waits for its render loop to end. */
	public static void destroy(ActivityController<Fuse> controller) throws InterruptedException {
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(controller.get());
		Assert.assertTrue("render loop ended", MainTask.sEglSemaphore.tryAcquire(10, TimeUnit.SECONDS));
		MainTask.sEglSemaphore.release();
	}

	/** The calls the engine stand-in has logged so far, oldest first. */
	public static List<String> engineCalls() {
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ENGINE_TAG))
			calls.add(item.msg);
		return calls;
	}

	/** Waits, running the main looper, for the engine to log a call that starts with prefix. */
	public static String awaitEngine(String prefix) throws InterruptedException {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
		do {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			for (String call : engineCalls())
				if (call.startsWith(prefix))
					return call;
			Thread.sleep(5);
		} while (System.nanoTime() < end);
		throw new AssertionError("engine never got " + prefix + " in " + engineCalls());
	}

	@Test
	public void start() throws Exception {
		ActivityController<Fuse> controller = launch();
		MainTask.RenderSurface surface = surface(controller.get());
		surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 20, 0));
		surface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		surface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
		controller.pause();
		awaitEngine("OnEvent(0,2,0,");
		controller.resume();
		awaitEngine("OnEvent(0,2,1,");
		controller.get().finish();
		// Removing the window ends the program in MainTask's onDetachedFromWindow.
		controller.pause().stop().destroy();
	}
}
