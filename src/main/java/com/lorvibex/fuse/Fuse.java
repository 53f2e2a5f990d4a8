/*
 * Hosts the native program in one Android activity. The static block loads the native library
 * before any instance exists. onCreate builds a MainTask from the package code path and current
 * configuration, then shows its view full-screen inside an AbsoluteLayout. Each lifecycle callback
 * is passed on to FuseMessage and, where present, to mMainTask. mMainTask is null before onCreate
 * and after onDestroy, so the null checks make passing calls to it a no-op at those times.
 */
package com.lorvibex.fuse;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

public class Fuse extends Activity {
	static final String LOG_TAG = "Fuse";
	static final boolean mDebug = true;
	static {
		System.loadLibrary(NativeLibrary.Name);
	}

    private ViewGroup mLayout;
	private MainTask mMainTask = null;


	// Only logs the id.
	public void TelemetrySubmit(String id) {
		Log.i(LOG_TAG, "TelemetrySubmit id = " + id);
	}
	
	
	public ViewGroup getLayout(){
		return mLayout;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.i(LOG_TAG, "onActivityResult Code = " + requestCode + "Result = " + resultCode + " data = " + data);
		// A copy of the result intent is passed on, and a null one becomes an empty Intent, so the
		// receiver always gets a non-null Intent.
		FuseMessage.ActivityResult(this, requestCode, resultCode,
				data != null ? new Intent(data) : new Intent());
	}

	@Override
	public void onConfigurationChanged(Configuration newConf) {
		super.onConfigurationChanged(newConf);
		Log.i(LOG_TAG, "onConfigurationChanged(" + newConf.hardKeyboardHidden + "," + newConf.keyboardHidden + ")");
		if(mMainTask != null) {
			mMainTask.onConfigurationChanged(newConf);
		}
	}

	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 String model = Build.MODEL;
		 Log.i(LOG_TAG, "Build.VERSION.SDK:" + Build.VERSION.SDK);
		 Log.i(LOG_TAG, "android.os.Build.MODEL:" + model);
		 mMainTask = new MainTask(this, getPackageCodePath(), getResources().getConfiguration());

		mLayout = new AbsoluteLayout(this);
		mLayout.addView(mMainTask.GetView(), new AbsoluteLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, 0, 0)  );
		setContentView(mLayout);

	 }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(LOG_TAG, "onDestroy");
       	// FuseMessage hears of destruction before the task leaves; clearing mMainTask afterwards
       	// makes any later configuration, pause or resume call skip the task.
       	FuseMessage.Destroy(this);
       	if(mMainTask != null) {
       		mMainTask.onLeave();
       	}
       	mMainTask = null;
        Log.i(LOG_TAG, "<onDestroy");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(LOG_TAG, "onPause");
    	if(mMainTask != null) {
    		// The task is paused before FuseMessage is told, and onResume below uses the same
    		// order: task first, then FuseMessage.
    		mMainTask.onPause(true);
    	}
    	FuseMessage.Pause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(LOG_TAG, "onResume");
        if(mMainTask != null) {
        	mMainTask.onResume();
        }
        FuseMessage.Resume(this);
        System.gc();
    }


    @Override
    protected void onStart() {
        Log.i(LOG_TAG, "onStart");
        super.onStart();
       	FuseMessage.Start(this);
    }

    @Override
    protected void onStop() {
        Log.i(LOG_TAG, "onStop");
        super.onStop();
       	FuseMessage.Stop(this);
    }

}
