package com.lorvibex.fuse.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.facebook.InMemoryGraph;
import com.facebook.Session;
import com.lorvibex.fuse.Fuse;
import com.lorvibex.fuse.FuseHost;
import com.lorvibex.fuse.FuseMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FuseFaceBookTest {
	private ActivityController<Fuse> mController;
	private FuseFaceBook mFacebook;

	@Before
	public void launch() throws Exception {
		InMemoryGraph.clear();
		Session.setActiveSession(null);
		InMemoryGraph.addUser("100", "Me");
		InMemoryGraph.addUser("200", "Ann").put("installed", true).put("locale", "en_GB");
		InMemoryGraph.addUser("300", "Bob");
		InMemoryGraph.addFriends("100", "200");
		InMemoryGraph.addFriends("100", "300");
		mController = FuseHost.launch();
		mFacebook = new FuseFaceBook(mController.get(), "1234");
	}

	@After
	public void destroy() throws Exception {
		if (!mController.get().isDestroyed())
			FuseHost.destroy(mController);
	}

	private void signIn(int resultCode, String userId) {
		mFacebook.Login();
		answer(resultCode, userId);
	}

	/** Answers the sign-in screen through Fuse, as the device does. */
	private void answer(int resultCode, String userId) {
		Intent login = Shadows.shadowOf(mController.get()).getNextStartedActivityForResult().intent;
		assertEquals(Session.LOGIN_ACTION, login.getAction());
		mController.get().onActivityResult(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, resultCode,
				new Intent().putExtra(Session.EXTRA_USER_ID, userId));
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> events() {
		List<String> events = new ArrayList<String>();
		for (String call : FuseHost.engineCalls())
			if (call.startsWith("OnEventMessage(6,4,"))
				events.add(call.substring("OnEventMessage(6,4,".length(), call.length() - 1));
		return events;
	}

	@Test
	public void loginFriendsLogoutAndDestroy() throws Exception {
		signIn(Activity.RESULT_OK, "100");
		mFacebook.Login();
		mFacebook.GetFriends(false);
		mFacebook.Logout();
		assertEquals(List.of("48,0,100", "48,0,100",
				"50,0,me:100,id:200&name:Ann&installed:true&picture:null&birthday:null&country:en_GB&link:null"
						+ "&devices:null&email:null,id:300&name:Bob&installed:false&picture:null&birthday:null"
						+ "&country:null&link:null&devices:null&email:null",
				"49,0,logout"), events());

		FuseHost.destroy(mController);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		for (ShadowApplication.Wrapper wrapper : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			assertFalse(wrapper.getBroadcastReceiver() == mFacebook);
	}

	@Test
	public void anotherApplicationsMessagesDoNotReachTheSession() throws Exception {
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(other);
		Context sender = RuntimeEnvironment.getApplication().createPackageContext(other.packageName, 0);
		sender.sendBroadcast(new Intent(FuseMessage.ACTION).putExtra("type", "destroy"));
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		signIn(Activity.RESULT_OK, "100");
		assertEquals(List.of("48,0,100"), events());
	}

	@Test
	public void cancelledSignInAndUnknownUserAreLoginErrors() {
		signIn(Activity.RESULT_CANCELED, "100");
		signIn(Activity.RESULT_OK, "999");
		assertEquals(List.of("48,-1,login error", "48,-1,login error"), events());
	}

	@Test
	public void postsGoToTheChosenFeedAndLikesToTheObject() throws Exception {
		signIn(Activity.RESULT_OK, "100");
		mFacebook.PostOnWall("Caption", "", "", "", "Name", "");
		answer(Activity.RESULT_OK, "100"); // grants the publish permissions
		mFacebook.PostOnWall("", "Hi Ann", "", "", "", "200");
		mFacebook.PostOnWall("", "Hi", "", "", "", "999");
		mFacebook.Like("100_1");
		mFacebook.Like("nothing");
		List<String> events = events();
		assertEquals(List.of("48,0,100", "51,0,100_1", "51,0,200_2"), events.subList(0, 3));
		int likes = events.size() - 2;
		for (String failedPost : events.subList(3, likes))
			assertEquals("51,-1,", failedPost.substring(0, 6));
		assertEquals("52,0,100_1", events.get(likes));
		assertEquals("52,-1,", events.get(likes + 1).substring(0, 6));
		assertEquals("Caption", InMemoryGraph.feed("100").get(0).getString("caption"));
		assertEquals("Hi Ann", InMemoryGraph.feed("200").get(0).getString("description"));
		assertEquals(List.of("100"), InMemoryGraph.likes("100_1"));
	}
}
