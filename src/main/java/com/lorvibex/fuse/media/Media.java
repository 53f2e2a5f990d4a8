/*
 * Wraps one VideoView that the constructor adds over the activity's content at wrapped size. play
 * sets the file path and a media controller and starts playback, and playback errors are only
 * logged.
 */
package com.lorvibex.fuse.media;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.lorvibex.fuse.MainTask;

/**
 * Plays video in a VideoView added on top of the activity's content. pause, resume and stop act on
 * that view and return 1.
 */
public class Media implements MediaPlayer.OnErrorListener {
	static final boolean mDebug = true;
	static final String LOG_TAG = "FuseMedia";
	private Context mContext;
	private VideoView mVideoView;
	
	public Media(Context c, MainTask tMainTask) {
		mVideoView = new VideoView(c);
		
		mVideoView.setOnErrorListener(this);
		mVideoView.setZOrderMediaOverlay(true);
		
		mContext = c;
		// The context must be an Activity, or this cast throws ClassCastException.
		Activity a = (Activity)mContext;
		a.addContentView(mVideoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}
	
	public int play(String szFilename, int x, int y, int w, int h) {
		if(mDebug) Log.i(LOG_TAG, "play file:"+szFilename);
		mVideoView.setVideoPath(szFilename);
		// A new MediaController is attached on every play call.
		mVideoView.setMediaController(new MediaController(mContext));
		mVideoView.requestFocus();
		mVideoView.start();
	  return 1;
	}

	public int pause() {
		mVideoView.pause();
		return 1;
	}

	public int resume() {
		// Goes on from where pause left it.
		mVideoView.start();
		return 1;
	}

	public int stop() {
		mVideoView.stopPlayback();
		return 1;
	}
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if(mDebug) Log.i(LOG_TAG, "onMeasure w:"+widthMeasureSpec+" h:"+heightMeasureSpec);
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(LOG_TAG, "onError what:"+what+" extra:"+extra);
		// Returning true marks the error as handled, so VideoView shows no error dialog of its own
		// and its completion listener is not called.
		return true;
	}
}
