package com.lorvibex.fuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FuseTest {
	static List<Intent> messages() {
		List<Intent> messages = new ArrayList<Intent>();
		for (Intent intent : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (FuseMessage.ACTION.equals(intent.getAction()))
				messages.add(intent);
		return messages;
	}

	static List<String> messageTypes() {
		List<String> types = new ArrayList<String>();
		for (Intent intent : messages())
			types.add(intent.getStringExtra("type"));
		return types;
	}

	@Test
	public void launchWithSurfaceCreatesTheEngineRun() throws Exception {
		ActivityController<Fuse> controller = FuseHost.launch();
		Fuse fuse = controller.get();
		assertTrue(FuseHost.engineCalls().get(1).startsWith("FuseOnInit(" + fuse + ",com.lorvibex.fuse.MainTask@"));
		assertEquals("OnCreate(" + fuse.getPackageCodePath() + "," + fuse.getFilesDir().getAbsolutePath() + "/)",
				FuseHost.awaitEngine("OnCreate("));
		FuseHost.awaitEngine("OnEvent(1,4,1,0,0)");
		assertEquals(List.of("start", "resume"), messageTypes());
		FuseHost.destroy(controller);
	}

	@Test
	public void pauseResumeAndDestroyReachTheEngineAndTheMessages() throws Exception {
		ActivityController<Fuse> controller = FuseHost.launch();
		controller.pause();
		FuseHost.awaitEngine("OnEvent(0,2,0,1,0)");
		controller.resume();
		FuseHost.awaitEngine("OnEvent(0,2,1,1,0)");
		controller.pause().stop();
		// The render thread sends the second pause on its own; destroy's events must come after it.
		for (int i = 0; i < 2000 && Collections.frequency(FuseHost.engineCalls(), "OnEvent(0,2,0,1,0)") < 2; i++)
			Thread.sleep(5);
		FuseHost.destroy(controller);
		List<String> calls = FuseHost.engineCalls();
		assertEquals("OnDestroy()", calls.get(calls.size() - 1));
		assertEquals("OnEvent(0,0,0,0,0)", calls.get(calls.size() - 2));
		assertEquals(List.of("start", "resume", "pause", "resume", "pause", "stop", "destroy"), messageTypes());
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void activityResultIsRelayedWithItsCodesAndExtras() {
		Fuse fuse = Robolectric.buildActivity(Fuse.class).get();
		fuse.onActivityResult(7, Activity.RESULT_OK, new Intent().putExtra("token", "abc"));
		fuse.onActivityResult(8, Activity.RESULT_CANCELED, null);
		List<Intent> messages = messages();
		assertEquals(2, messages.size());
		assertEquals("activityResult", messages.get(0).getStringExtra("type"));
		assertEquals(7, messages.get(0).getIntExtra("requestCode", 0));
		assertEquals(Activity.RESULT_OK, messages.get(0).getIntExtra("resultCode", 0));
		assertEquals("abc", messages.get(0).getStringExtra("token"));
		assertEquals(8, messages.get(1).getIntExtra("requestCode", 0));
		assertEquals(Activity.RESULT_CANCELED, messages.get(1).getIntExtra("resultCode", -1));
		assertEquals(fuse.getPackageName(), messages.get(1).getPackage());
	}

	@Test
	public void telemetrySubmitLogsTheId() {
		Robolectric.buildActivity(Fuse.class).get().TelemetrySubmit("level-3");
		assertEquals("TelemetrySubmit id = level-3", ShadowLog.getLogsForTag("Fuse").get(0).msg);
	}
}
