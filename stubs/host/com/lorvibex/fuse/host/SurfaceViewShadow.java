/*
 * Stand-in for the screen surface behind a SurfaceView (registered in robolectric.properties),
 * since Robolectric's holder draws nothing and ignores setFixedSize. The surface has the view's
 * size, or the fixed size once one is set; a locked canvas draws on a bitmap of that size, which
 * unlocking posts. As on a device, a new fixed size reaches the callbacks' surfaceChanged on the
 * main looper after the surface has taken it. Robolectric calls a SurfaceView method on the shadow
 * of SurfaceView, so the shadow of VideoView must be one too: this extends Robolectric's video
 * shadow, and ForVideoView (also registered) keeps VideoView on it.
 */
package com.lorvibex.fuse.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.List;

@Implements(SurfaceView.class)
public class SurfaceViewShadow extends ShadowVideoView {
	/** Robolectric looks for VideoView's methods on this class alone, so it names those Media calls. */
	@Implements(VideoView.class)
	public static class ForVideoView extends SurfaceViewShadow {
		@Implementation
		@Override
		protected void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
			super.setOnErrorListener(listener);
		}

		@Implementation
		@Override
		protected void setVideoPath(String path) {
			super.setVideoPath(path);
		}

		@Implementation
		@Override
		protected void start() {
			super.start();
		}

		@Implementation
		@Override
		protected void pause() {
			super.pause();
		}

		@Implementation
		@Override
		protected void stopPlayback() {
			super.stopPlayback();
		}
	}

	@RealObject
	private SurfaceView mView;
	private final ScreenHolder mHolder = new ScreenHolder();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return mHolder;
	}

	public class ScreenHolder implements SurfaceHolder {
		private final List<Callback> mCallbacks = new ArrayList<Callback>();
		private int mFixedWidth;
		private int mFixedHeight;
		private Bitmap mLocked;
		private Bitmap mPosted;

		/** The last bitmap that unlockCanvasAndPost posted, or null. */
		public Bitmap getPosted() {
			return mPosted;
		}

		@Override
		public Rect getSurfaceFrame() {
			return mFixedWidth > 0 ? new Rect(0, 0, mFixedWidth, mFixedHeight)
					: new Rect(0, 0, mView.getWidth(), mView.getHeight());
		}

		@Override
		public void setFixedSize(int width, int height) {
			mFixedWidth = width;
			mFixedHeight = height;
			final Rect frame = getSurfaceFrame();
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					for (Callback callback : new ArrayList<Callback>(mCallbacks))
						callback.surfaceChanged(ScreenHolder.this, PixelFormat.RGB_565, frame.width(), frame.height());
				}
			});
		}

		@Override
		public void setSizeFromLayout() {
			setFixedSize(0, 0);
		}

		@Override
		public Canvas lockCanvas() {
			Rect frame = getSurfaceFrame();
			if (frame.isEmpty())
				return null;
			mLocked = Bitmap.createBitmap(frame.width(), frame.height(), Bitmap.Config.RGB_565);
			return new Canvas(mLocked);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			mPosted = mLocked;
		}

		@Override
		public void addCallback(Callback callback) {
			mCallbacks.add(callback);
		}

		@Override
		public void removeCallback(Callback callback) {
			mCallbacks.remove(callback);
		}

		@Override
		public boolean isCreating() {
			return false;
		}

		@Override
		public void setType(int type) {
		}

		@Override
		public void setFormat(int format) {
		}

		@Override
		public void setKeepScreenOn(boolean screenOn) {
		}

		@Override
		public Surface getSurface() {
			return null;
		}
	}
}
