package com.lorvibex.fuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FuseSensorTest {
	static {
		System.loadLibrary(NativeLibrary.Name);
	}

	private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();
	private final ShadowSensorManager mManager = Shadows.shadowOf(
			(SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE));
	private final Sensor mAccelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

	/** What the engine gets for the reading (1, 2, 9.81) on a display of that rotation and size. */
	private String reading(int rotation, int width, int height) {
		ShadowDisplay display = Shadows.shadowOf(ShadowDisplay.getDefaultDisplay());
		display.setRotation(rotation);
		display.setWidth(width);
		display.setHeight(height);
		new FuseSensor(mActivity).onSensorChanged(
				SensorEventBuilder.newBuilder(mAccelerometer, new float[] { 1f, 2f, 9.81f }).build());
		List<String> calls = FuseHost.engineCalls();
		return calls.get(calls.size() - 1);
	}

	@Test
	public void accelerometerRegistersOnceAndFollowsPauseAndResume() {
		mManager.addSensor(mAccelerometer);
		FuseSensor sensor = new FuseSensor(mActivity);
		assertEquals(List.of("OnEvent(4,0,0,0,0)"), FuseHost.engineCalls());
		assertTrue(sensor.ActivateAccelerometer(true));
		assertTrue(sensor.ActivateAccelerometer(true));
		assertEquals(List.of(sensor), mManager.getListeners());
		sensor.onPause();
		assertFalse(mManager.hasListener(sensor));
		sensor.onResume();
		assertTrue(mManager.hasListener(sensor, mAccelerometer));
		assertFalse(sensor.ActivateAccelerometer(false));
		sensor.onResume();
		assertFalse(mManager.hasListener(sensor));
	}

	@Test
	public void readingsAreRemappedToTheDisplayRotation() {
		mManager.addSensor(mAccelerometer);
		assertEquals("OnEvent(4,0,6553,13106,64284)", reading(Surface.ROTATION_0, 320, 480));
		assertEquals("OnEvent(4,0,13106,-6553,64284)", reading(Surface.ROTATION_90, 320, 480));
		assertEquals("OnEvent(4,0,-6553,-13106,64284)", reading(Surface.ROTATION_180, 320, 480));
		assertEquals("OnEvent(4,0,-13106,6553,64284)", reading(Surface.ROTATION_270, 320, 480));
		// A landscape-natural screen: rotation 0 is read as 90, and 90 as 0.
		assertEquals("OnEvent(4,0,13106,-6553,64284)", reading(Surface.ROTATION_0, 480, 320));
		assertEquals("OnEvent(4,0,6553,13106,64284)", reading(Surface.ROTATION_90, 480, 320));
	}

	@Test
	public void withoutAnAccelerometerNothingRegisters() {
		FuseSensor sensor = new FuseSensor(mActivity);
		assertFalse(sensor.ActivateAccelerometer(true));
		assertTrue(mManager.getListeners().isEmpty());
	}
}
