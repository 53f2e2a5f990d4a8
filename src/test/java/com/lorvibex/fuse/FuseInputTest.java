package com.lorvibex.fuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FuseInputTest {
	private static final int PAD_ID = 7;
	private ActivityController<Fuse> mController;
	private MainTask.RenderSurface mSurface;
	private int mFrom;
	private InputDevice mPad;

	@Before
	public void launch() throws Exception {
		ShadowBuild.setModel("R800i");
		mController = FuseHost.launch();
		mSurface = FuseHost.surface(mController.get());
		FuseHost.awaitEngine("OnEvent(1,4,");
		mFrom = FuseHost.engineCalls().size();
	}

	@After
	public void destroy() throws Exception {
		FuseHost.destroy(mController);
	}

	/** The engine calls with that prefix since the test began. */
	private List<String> calls(String prefix) {
		List<String> all = FuseHost.engineCalls();
		List<String> calls = new ArrayList<String>();
		for (String call : all.subList(mFrom, all.size()))
			if (call.startsWith(prefix))
				calls.add(call);
		return calls;
	}

	/** Pointers get the ids 0, 3, 6, ...; the event comes from mPad. */
	private MotionEvent event(int action, int source, int buttonState, PointerCoords... coords) {
		PointerProperties[] properties = new PointerProperties[coords.length];
		for (int i = 0; i < coords.length; i++) {
			properties[i] = new PointerProperties();
			properties[i].id = i * 3;
		}
		MotionEvent event = MotionEvent.obtain(0, 0, action, coords.length, properties, coords, 0, buttonState, 1, 1,
				PAD_ID, 0, source, 0);
		Shadows.shadowOf(event).setDevice(mPad);
		return event;
	}

	/** Coordinates from axis and value pairs. */
	private static PointerCoords axes(float... pairs) {
		PointerCoords coords = new PointerCoords();
		for (int i = 0; i < pairs.length; i += 2)
			coords.setAxisValue((int) pairs[i], pairs[i + 1]);
		return coords;
	}

	@Test
	public void touchIsScaledWithThePointerIdAboveBit16AndTouchpadIsTwoSticks() {
		mSurface.surfaceChanged(mSurface.getHolder(), PixelFormat.RGB_565, mSurface.getMeasuredWidth() * 2,
				mSurface.getMeasuredHeight() * 2);
		int x = MotionEvent.AXIS_X;
		int y = MotionEvent.AXIS_Y;
		int touchscreen = InputDevice.SOURCE_TOUCHSCREEN;
		mSurface.onTouchEvent(event(MotionEvent.ACTION_DOWN, touchscreen, 0, axes(x, 10, y, 20)));
		mSurface.onTouchEvent(event(MotionEvent.ACTION_UP, touchscreen, 0, axes(x, 10.6f, y, 20)));
		mSurface.onTouchEvent(event(MotionEvent.ACTION_MOVE, touchscreen, 0, axes(x, 5, y, 6), axes(x, 7, y, 8)));
		// The second finger, id 3, lifts: the action carries its index, 1.
		MotionEvent secondUp = event(MotionEvent.ACTION_POINTER_UP | (1 << 8), touchscreen, 0, axes(x, 5, y, 6), axes(x, 7, y, 8));
		mSurface.onTouchEvent(secondUp);
		mSurface.onTouchEvent(event(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_TOUCHPAD, 0, axes(x, 192, y, 60)));
		mSurface.onTouchEvent(event(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_TOUCHPAD, 0, axes(x, 600, y, 300)));
		mSurface.onTouchEvent(event(MotionEvent.ACTION_UP, InputDevice.SOURCE_TOUCHPAD, 0, axes(x, 600, y, 300)));
		// Before Gingerbread, an unscaled handler of its own.
		String sdk = Build.VERSION.SDK;
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", "8");
		try {
			FuseTouch.getInstance().onTouchEvent(secondUp);
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", sdk);
		}
		assertEquals(List.of("OnEvent(1,1,20,40,65536)", "OnEvent(1,1,21,40,65537)", "OnEvent(1,1,10,12,65538)",
				"OnEvent(1,1,14,16,262146)", "OnEvent(1,1,14,16,262150)", "OnEvent(1,3,32768,32768,0)",
				"OnEvent(1,3,43008,-65536,1)", "OnEvent(1,3,0,0,1)", "OnEvent(1,1,0,0,65536)", "OnEvent(1,1,7,8,262150)"),
				calls("OnEvent(1,"));
	}

	@Test
	public void keysSendDownAndUpScanCodesForKeyCodeZeroAndVolumeGoesOn() {
		assertTrue(mSurface.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertTrue(mSurface.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
		mSurface.onKeyDown(0, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, 0, 0, 0, 0, 464));
		mSurface.onKeyUp(0, new KeyEvent(0, 0, KeyEvent.ACTION_UP, 0, 0, 0, 0, 464));
		KeyEvent volume = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
		assertFalse(mSurface.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volume));
		// On an R800 model Back passes scan code 305 through, and stays Back for any other.
		mSurface.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0, 0, 0, 305));
		mSurface.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, 0, 158));
		assertEquals(List.of("OnEvent(1,0,29,0,1)", "OnEvent(1,0,29,0,0)", "OnEvent(1,0,464,0,1)",
				"OnEvent(1,0,464,0,0)", "OnEvent(1,0,24,0,1)", "OnEvent(1,0,305,0,1)", "OnEvent(1,0,4,0,0)"),
				calls("OnEvent(1,0,"));
	}

	@Test
	public void gamepadAxesTrackballAndTertiaryButton() {
		InputDevice.Builder pad = new InputDevice.Builder().setId(PAD_ID).setName("pad")
				.setSources(InputDevice.SOURCE_JOYSTICK);
		for (int axis : new int[] { MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ })
			pad.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, -1, 1, 0.1f, 0, 0);
		mPad = pad.build();
		int joystick = InputDevice.SOURCE_JOYSTICK;
		float[] sticks = { MotionEvent.AXIS_X, 0.5f, MotionEvent.AXIS_Y, -1, MotionEvent.AXIS_Z, 0.25f,
				MotionEvent.AXIS_LTRIGGER, 1 };
		assertTrue(mSurface.onGenericMotionEvent(event(MotionEvent.ACTION_MOVE, joystick, 0, axes(sticks))));
		mSurface.onGenericMotionEvent(event(MotionEvent.ACTION_MOVE, joystick, 0, axes(sticks)));
		float[] hat = { MotionEvent.AXIS_X, 0.5f, MotionEvent.AXIS_Y, -1, MotionEvent.AXIS_Z, 0.25f,
				MotionEvent.AXIS_LTRIGGER, 1, MotionEvent.AXIS_HAT_X, 2, MotionEvent.AXIS_HAT_Y, 1 };
		mSurface.onGenericMotionEvent(event(MotionEvent.ACTION_MOVE, joystick, 0, axes(hat)));
		hat[1] = 0.05f; // inside the flat zone
		mSurface.onGenericMotionEvent(event(MotionEvent.ACTION_MOVE, joystick, 0, axes(hat)));
		assertFalse(mSurface.onGenericMotionEvent(event(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_MOUSE, 0, axes())));
		assertFalse(mSurface.onTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0.5f, -0.25f, 0)));
		int mouse = InputDevice.SOURCE_MOUSE;
		int tertiary = MotionEvent.BUTTON_TERTIARY;
		mSurface.onTouchEvent(event(MotionEvent.ACTION_DOWN, mouse, tertiary, axes()));
		mSurface.onTouchEvent(event(MotionEvent.ACTION_UP, mouse, tertiary, axes()));
		assertEquals(List.of("OnEvent(1,5,32768,-65536,0)", "OnEvent(1,5,16384,0,1)", "OnEvent(1,5,65536,0,3)",
				"OnEvent(1,5,0,65536,2)", "OnEvent(1,5,0,-65536,0)", "OnEvent(1,2,32768,-16384,0)",
				"OnEvent(1,0,4,0,0)", "OnEvent(1,0,4,0,1)"), calls("OnEvent(1,"));
	}

	@Test
	public void hardKeyboardShownOrHiddenSendsTheKeyboardEvent() {
		Configuration config = new Configuration(mController.get().getResources().getConfiguration());
		config.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_YES;
		mController.get().onConfigurationChanged(config);
		config.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
		mController.get().onConfigurationChanged(config);
		assertEquals(List.of("OnEvent(1,4,0,0,0)", "OnEvent(1,4,1,0,0)"), calls("OnEvent(1,4,"));
	}
}
