package com.lorvibex.fuse;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class FuseSystemTest {
	private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();
	private final ShadowTelephonyManager mPhone = Shadows.shadowOf(mActivity.getSystemService(TelephonyManager.class));

	@Test
	public void deviceFactsComeFromTheDevice() {
		mPhone.setLine1Number("+441632960000");
		mPhone.setDeviceId("356938035643809");
		mPhone.setSimCountryIso("gb");
		mPhone.setSimOperatorName("Lorvibex Mobile");
		ShadowBuild.setModel("Pixel 9");
		FuseSystem system = new FuseSystem(mActivity);
		assertEquals("+441632960000", system.GetPhoneNr());
		assertEquals("356938035643809", system.GetIMEI());
		assertEquals("gb", system.GetCountryCode());
		assertEquals("Lorvibex Mobile", system.GetOperatorName());
		assertEquals("Pixel 9", system.GetModelName());
		assertEquals("35", system.GetPlatformVersion());

		system.LaunchUrl("https://example.com/news");
		Intent browser = Shadows.shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("https://example.com/news"), browser.getData());
	}

	@Test
	public void imeiFallsBackToAndroidIdWhenMissingOrRefused() {
		Settings.Secure.putString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		mPhone.setDeviceId(null);
		assertEquals("9774d56d682e549c", new FuseSystem(mActivity).GetIMEI());
		mPhone.setReadPhoneStatePermission(false);
		assertEquals("9774d56d682e549c", new FuseSystem(mActivity).GetIMEI());
	}

	@Test
	public void screenInchesInFixedPointAndTabletHintForLargeScreens() {
		ShadowDisplay display = Shadows.shadowOf(ShadowDisplay.getDefaultDisplay());
		display.setWidth(480);
		display.setHeight(800);
		display.setXdpi(240);
		display.setYdpi(240);
		assertEquals(254758, new FuseSystem(mActivity).GetScreenInches());
		assertEquals(0, new FuseSystem(mActivity).GetDeviceTypeHint());
		RuntimeEnvironment.setQualifiers("+large");
		Activity tablet = Robolectric.buildActivity(Activity.class).setup().get();
		assertEquals(1, new FuseSystem(tablet).GetDeviceTypeHint());
	}
}
