package com.lorvibex.fuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class FuseWebViewTest {
	private static void assertPlaced(WebView view, String url, int x, int y, int width, int height) {
		AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
		assertEquals(url, Shadows.shadowOf(view).getLastLoadedUrl());
		assertEquals(x + "," + y + " " + width + "x" + height,
				params.x + "," + params.y + " " + params.width + "x" + params.height);
	}

	@Test
	public void openPlacesTheWebViewAndCloseRemovesIt() throws Exception {
		ActivityController<Fuse> controller = FuseHost.launch();
		try {
			Fuse fuse = controller.get();
			ViewGroup layout = fuse.getLayout();
			FuseWebView web = new FuseWebView(fuse);
			assertEquals(1, web.open("https://example.com/news", 10, 20, 300, 200));
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			WebView view = (WebView) layout.getChildAt(1);
			assertPlaced(view, "https://example.com/news", 10, 20, 300, 200);

			web.open("https://example.com/scores", 30, 40, 100, 50);
			fuse.sendBroadcast(new Intent("com.lorvibex.fuse.custom.intent.action.FuseWebView")
					.setPackage(fuse.getPackageName()).putExtra("object", "another").putExtra("action", "close"));
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			assertEquals(2, layout.getChildCount());
			assertPlaced((WebView) layout.getChildAt(1), "https://example.com/scores", 30, 40, 100, 50);

			web.close();
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			assertEquals(1, layout.getChildCount());
			for (ShadowApplication.Wrapper wrapper : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
				assertNotSame(web, wrapper.getBroadcastReceiver());
		} finally {
			FuseHost.destroy(controller);
		}
	}

	@Test
	public void withoutALayoutTheWebViewGoesOnTheWindow() {
		Fuse fuse = Robolectric.buildActivity(Fuse.class).get();
		FuseWebView web = new FuseWebView(fuse);
		web.open("https://example.com/news", 10, 20, 300, 200);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		ViewGroup content = fuse.findViewById(android.R.id.content);
		assertEquals("https://example.com/news", Shadows.shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
		web.close();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, content.getChildCount());
	}
}
