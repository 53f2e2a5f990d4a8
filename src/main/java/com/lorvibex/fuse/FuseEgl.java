/*
 * Sets up EGL10 rendering to an Android SurfaceHolder and keeps one display, config, context and
 * window surface for the life of the object. EglCreate must run first. It initializes the display
 * and picks a config by scanning candidates against wanted depth, alpha, stencil and red sizes. It
 * then creates a context (ES 1, or ES 2 when asked) and binds a window surface through
 * ActivateEgl. Activate afterwards detaches or rebuilds only the surface and keeps the context, so
 * SetSurfaceHolder followed by Activate(true) moves rendering to a new surface. EglUpdateDisplay
 * presents frames, and end releases the surface, context and display in that order.
 */
package com.lorvibex.fuse;

import android.util.Log;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class FuseEgl {
	static final String LOG_TAG = "FuseEgl";
	private EGL10 						mEgl = null;
	private EGLDisplay    				mEglDisplay;
	private EGLSurface    				mEglSurface;
	private EGLConfig     				mEglConfig = null;
	/**
	 * Fallback config: the first RGB565 match with 16-bit depth, used when the scan finds nothing
	 * or when a context or surface cannot be made.
	 */
	private EGLConfig     				mEglDefaultConfig = null;
	private EGLContext 					mEglContext;

	private static boolean	mDebug = Jni.IsLogging(Jni.kLogEGL);

	/**
	 * Counts swap calls; it is never reset, so only the first call on this instance skips the
	 * buffer swap.
	 */
	private int dummycnt=0;
	private SurfaceHolder				mSurfaceHolder;

	public FuseEgl(SurfaceHolder p) {
		mSurfaceHolder = p;
	}


	private boolean swap() {
		   if (mEglSurface != null) {
			   // The very first call skips eglSwapBuffers, yet the error check below still runs
			   // and reports any error left by earlier EGL calls; the method returns true in every
			   // case.
			   if( dummycnt != 0 )
			   mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);
			   dummycnt++;

		      int error = mEgl.eglGetError();
		      if (error != EGL10.EGL_SUCCESS) {
		          Log.e(LOG_TAG, "EGL error:"+error);
		      }
		   }
		   return true;
	}

	// *******************************SDK Egl
	public boolean Activate(boolean active)
	{
		return ActivateEgl(active);
	}

	
	// *******************************SDK Egl
	boolean ActivateEgl(boolean active) {
		// Returns false before EglCreate has run, when activating without a holder, or when the
		// new surface cannot be made current.
		if(mEgl==null) {
			return false;
		}

		if(active) {
			if(mSurfaceHolder ==null) {
				return false;
			}

			if(mDebug) {Log.i(LOG_TAG, "createEglSurface");}
			EGL10 egl = mEgl;
			// An existing surface is unbound before it is destroyed, so calling this twice with
			// true replaces the surface rather than keeping the old one alive.
			if (mEglSurface != null) {
				egl.eglMakeCurrent( mEglDisplay, EGL10.EGL_NO_SURFACE,
		                        EGL10.EGL_NO_SURFACE,EGL10.EGL_NO_CONTEXT);

				egl.eglDestroySurface(mEglDisplay, mEglSurface);
			}

			if(mDebug){Log.i(LOG_TAG, ">eglCreateWindowSurface err:="+egl.eglGetError()); }
			if(mDebug) {
				Log.i(LOG_TAG,"tid="+Thread.currentThread().getId());
			}
			mEglSurface = egl.eglCreateWindowSurface(mEglDisplay, mEglConfig, mSurfaceHolder, null);
			if(mDebug){Log.i(LOG_TAG, "<eglCreateWindowSurface err:="+egl.eglGetError()); }

			if (! egl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface,mEglContext)) {
				Log.e(LOG_TAG, "eglMakeCurrent failed: ctx="+mEglContext+"surf="+mEglSurface);
				return false;
			}
			System.gc();
		} else {
			// detach surface from display
			if(mEglSurface != null) {
				// Only the surface is released here; the context survives, so a later
				// Activate(true) can bind a fresh surface to it.
				mEgl.eglMakeCurrent( mEglDisplay, EGL10.EGL_NO_SURFACE,
                        EGL10.EGL_NO_SURFACE,EGL10.EGL_NO_CONTEXT);
				mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
				mEglSurface = null;
			}
		}

		return true;
	}

	public boolean EglCreate(int[] att) {
		if(mDebug) {Log.i(LOG_TAG, "createEgl");}
		mEgl = (EGL10) EGLContext.getEGL();
		EGL10 egl = mEgl;

		mEglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

		int[] version = new int[2];
		egl.eglInitialize(mEglDisplay, version);

		EGLConfig[] configs;
		int[] tmpconfignumres = new int[1];
		int[] tmpres = new int[1];
		int numconfigs;

		int opengles_version = 1;		// normal gles 1
		int wantedalpha = 0;
		int wanteddepth = 24;
		int wantedstencil = 0;
		int wantedred = 5;	//optimal

	    // A first query with no attributes and no output array only counts all configs; that count
	    // sizes configs and bounds every later eglChooseConfig.
	    egl.eglChooseConfig(mEglDisplay, null, null, 1,tmpconfignumres);
	    numconfigs = tmpconfignumres[0];
	    configs = new EGLConfig[tmpconfignumres[0]];

	    mEglConfig = null;

		int[] tmpconfig_attrib={
			EGL10.EGL_RED_SIZE, 5,
            EGL10.EGL_GREEN_SIZE, 6,
            EGL10.EGL_BLUE_SIZE, 5,
            EGL10.EGL_ALPHA_SIZE, 0,
            EGL10.EGL_DEPTH_SIZE, 16,
            EGL10.EGL_STENCIL_SIZE, 0,
            EGL10.EGL_NONE
        };

		// this is optimal config used always first...
		egl.eglChooseConfig(mEglDisplay, tmpconfig_attrib, configs, 1, tmpconfignumres);
		if(tmpconfignumres[0]==0)
			Log.e(LOG_TAG, "eglChooseConfig failed");
		// If nothing matched, configs is still freshly allocated and this stores null.
		mEglDefaultConfig = configs[0];

		// loop throught all configs for test purposes

		if(mDebug) {
			egl.eglChooseConfig(mEglDisplay, null, configs,numconfigs, tmpconfignumres);
			for(int a=0;a<tmpconfignumres[0];a++) {
				Log.i(LOG_TAG, "iterate all config = " + a);
				egl.eglGetConfigAttrib(mEglDisplay, configs[a], EGL10.EGL_DEPTH_SIZE, tmpres);
				Log.i(LOG_TAG, "depth = " + tmpres[0]);
				egl.eglGetConfigAttrib(mEglDisplay, configs[a], EGL10.EGL_ALPHA_SIZE, tmpres);
				Log.i(LOG_TAG, "alpha = " + tmpres[0]);
				egl.eglGetConfigAttrib(mEglDisplay, configs[a], EGL10.EGL_SAMPLE_BUFFERS, tmpres);
				Log.i(LOG_TAG, "samples = " + tmpres[0]);
				egl.eglGetConfigAttrib(mEglDisplay, configs[a], EGL10.EGL_STENCIL_SIZE, tmpres);
				Log.i(LOG_TAG, "stencil = " + tmpres[0]);
				egl.eglGetConfigAttrib(mEglDisplay, configs[a], EGL10.EGL_RED_SIZE, tmpres);
				Log.i(LOG_TAG, "redbits = " + tmpres[0]);
				egl.eglGetConfigAttrib(mEglDisplay, configs[a], EGL10.EGL_SURFACE_TYPE, tmpres);
				Log.i(LOG_TAG, "Surface Type:" + tmpres[0]);
				egl.eglGetConfigAttrib(mEglDisplay, configs[a], EGL10.EGL_NATIVE_RENDERABLE, tmpres);
				Log.i(LOG_TAG, "Native rendable:" + tmpres[0]);
				egl.eglGetConfigAttrib(mEglDisplay, configs[a], EGL10.EGL_RENDERABLE_TYPE, tmpres);
				Log.i(LOG_TAG, "Rendable type:" + tmpres[0]);
				egl.eglGetConfigAttrib(mEglDisplay, configs[a], EGL10.EGL_CONFIG_CAVEAT, tmpres);
				Log.i(LOG_TAG, "Config Caveat:" + tmpres[0]);
				egl.eglGetConfigAttrib(mEglDisplay, configs[a], EGL10.EGL_CONFIG_ID, tmpres);
				Log.i(LOG_TAG, "Config ID:" + tmpres[0]);
			}
		}

	    // The user list is read as key/value pairs and must contain EGL_NONE at an even index,
	    // since that is the loop's only exit; keys it does not know are passed through to
	    // eglChooseConfig unchanged.
	    if( att != null ) {
	    int a=0;
	    for(;;) {
	    	if(mDebug) {Log.i(LOG_TAG, "userconfig:"+att[a*2]+", "+att[a*2+1]);}
	    	if(att[a*2]==EGL10.EGL_ALPHA_SIZE) {
	    		wantedalpha = att[a*2+1];
	    	}
	    	if(att[a*2]==EGL10.EGL_RED_SIZE) {
	    		wantedred = att[a*2+1];
	    	}
	    	else if(att[a*2]==EGL10.EGL_DEPTH_SIZE) {
	    		wanteddepth = att[a*2+1];
	    	}
	    	else if(att[a*2]==EGL10.EGL_STENCIL_SIZE) {
	    		wantedstencil = att[a*2+1];
	    	}
	    	else if(att[a*2]==EGL10.EGL_RENDERABLE_TYPE) {
	    		// Only the exact value 4 selects ES 2; a combined mask such as 5 leaves the
	    		// version at 1.
	    		if(att[a*2+1]== 4) {// OPENGL_ES2_BIT
	    			opengles_version =2;
	    		}
	    	}
	    	else if(att[a*2]==EGL10.EGL_MAX_PBUFFER_WIDTH) {
	    		// drop this attribute pair from the user config, moving the rest of the list up
	    		System.arraycopy(att, a*2+2, att, a*2, att.length-a*2-2);
	    		// Decrementing offsets the a++ below, so the pair that moved into this slot is
	    		// examined next.
	    		a--;

			}
	    	else if(att[a*2]==EGL10.EGL_MAX_PBUFFER_HEIGHT) {
	    		System.arraycopy(att, a*2+2, att, a*2, att.length-a*2-2);
	    		a--;

			}
	    	else if(att[a*2]==EGL10.EGL_NONE) {
	    		// The list, now without pbuffer size pairs, filters the configs; any match refills
	    		// configs and its count, which the scan below walks.
	    		egl.eglChooseConfig(mEglDisplay, att, configs, numconfigs, tmpconfignumres);
		    	if(tmpconfignumres[0]>0)
		    		mEglConfig=configs[0];
	    		break;
	    	}
	    	a++;
	    }
	    }

	    // With no user list or no match, configs is refilled with every config, so the scan runs
	    // over all of them.
	    if(mEglConfig==null) {
	    	egl.eglChooseConfig(mEglDisplay, null, configs, numconfigs, tmpconfignumres);
	    }

		int conf = -1;
		int conf2 = -1;

		if(mDebug) {
			Log.i(LOG_TAG, "eglChooseConfig numconfigs = " + tmpconfignumres[0]);
			Log.i(LOG_TAG, "-----------Wanted config----------");
			Log.i(LOG_TAG, "alpha = " + wantedalpha);
			Log.i(LOG_TAG, "depth = " + wanteddepth);
			Log.i(LOG_TAG, "stencil = " + wantedstencil);
			Log.i(LOG_TAG, "samples = " + 0);

			Log.i(LOG_TAG, "red = " + wantedred);
		}

	    // Each candidate needs depth at least wanteddepth, alpha exactly wantedalpha, no sample
	    // buffers, no slow caveat and stencil at least wantedstencil. conf2 tracks the latest such
	    // config, and conf the latest one that also has red exactly wantedred, stopping at the
	    // first red match that is not native-renderable. Example with the defaults (depth 24, red
	    // 5): A with depth 16 is skipped; B with depth 24 and red 8 sets conf2=1; C with red 5 and
	    // native 1 sets conf=2; D with red 5 and native 0 sets conf=3 and ends the loop.
	    for(int a=0;a<tmpconfignumres[0];a++) {
	    	if(mDebug) {
	    		Log.i(LOG_TAG, "iterate matching config = " + a);
	    		egl.eglGetConfigAttrib(mEglDisplay, configs[a], EGL10.EGL_SURFACE_TYPE, tmpres);
	    		Log.i(LOG_TAG, "Surface Type:" + tmpres[0]);
	    		egl.eglGetConfigAttrib(mEglDisplay, configs[a], EGL10.EGL_NATIVE_RENDERABLE, tmpres);
	    		Log.i(LOG_TAG, "Native rendable:" + tmpres[0]);
	    		egl.eglGetConfigAttrib(mEglDisplay, configs[a], EGL10.EGL_RENDERABLE_TYPE, tmpres);
	    		Log.i(LOG_TAG, "Rendable type:" + tmpres[0]);
	    		egl.eglGetConfigAttrib(mEglDisplay, configs[a], EGL10.EGL_CONFIG_CAVEAT, tmpres);
	    		Log.i(LOG_TAG, "Config Caveat:" + tmpres[0]);
	    		egl.eglGetConfigAttrib(mEglDisplay, configs[a], EGL10.EGL_CONFIG_ID, tmpres);
	    		Log.i(LOG_TAG, "Config ID:" + tmpres[0]);
	    	}

	    	egl.eglGetConfigAttrib(mEglDisplay, configs[a], EGL10.EGL_DEPTH_SIZE, tmpres);
	    	if(mDebug) {Log.i(LOG_TAG, "depth = " + tmpres[0]);}
	    	if(tmpres[0]< wanteddepth)
	    		continue;

	    	egl.eglGetConfigAttrib(mEglDisplay, configs[a], EGL10.EGL_ALPHA_SIZE, tmpres);
	    	if(mDebug) {Log.i(LOG_TAG, "alpha = " + tmpres[0]);}
	    	if(tmpres[0]!= wantedalpha)
	    		continue;

	    	egl.eglGetConfigAttrib(mEglDisplay, configs[a], EGL10.EGL_SAMPLE_BUFFERS, tmpres);
	    	if(mDebug) {Log.i(LOG_TAG, "samples = " + tmpres[0]);}
	    	if(tmpres[0]>0)
	    		continue;

	    	egl.eglGetConfigAttrib(mEglDisplay, configs[a], EGL10.EGL_CONFIG_CAVEAT, tmpres);
	    	if(tmpres[0]== EGL10.EGL_SLOW_CONFIG)
	    		continue;

	    	egl.eglGetConfigAttrib(mEglDisplay, configs[a], EGL10.EGL_STENCIL_SIZE, tmpres);
	    	if(mDebug) {Log.i(LOG_TAG, "stencil = " + tmpres[0]);}
	    	if(tmpres[0]< wantedstencil)
	    		continue;

	    	conf2=a;

	    	egl.eglGetConfigAttrib(mEglDisplay, configs[a], EGL10.EGL_RED_SIZE, tmpres);
	    	if(mDebug) {Log.i(LOG_TAG, "redbits = " + tmpres[0]);}
	    	if(tmpres[0]!= wantedred)
	    		continue;

	    	conf=a;
	    	egl.eglGetConfigAttrib(mEglDisplay, configs[a], EGL10.EGL_NATIVE_RENDERABLE, tmpres);
	    	if( tmpres[0]==0 ) { // stop at the first non-native-renderable match
	    		break;
	    	}
	    }

	    // A red match wins over a config that only passed the other tests; with neither, the
	    // default config is used, so the user-list choice made above is always replaced at this
	    // point.
	    if(conf2>=0) {
	    	if(mDebug){Log.i(LOG_TAG,">eglChooseConfig: = "+conf2);}
	    	if(conf>=0)
	    		mEglConfig = configs[conf];
	    	else
	    		mEglConfig = configs[conf2];
	    } else {
	    	mEglConfig = mEglDefaultConfig;
	    }


	    if(mDebug) {
	    	Log.i(LOG_TAG, "createEgl UserConfig:");
	    	egl.eglGetConfigAttrib(mEglDisplay, mEglConfig, EGL10.EGL_DEPTH_SIZE, tmpres);
	    	Log.i(LOG_TAG, "depth = " + tmpres[0]);
	    	egl.eglGetConfigAttrib(mEglDisplay, mEglConfig, EGL10.EGL_ALPHA_SIZE, tmpres);
	    	Log.i(LOG_TAG, "alpha = " + tmpres[0]);
	    	egl.eglGetConfigAttrib(mEglDisplay, mEglConfig, EGL10.EGL_SAMPLE_BUFFERS, tmpres);
	    	Log.i(LOG_TAG, "samples = " + tmpres[0]);
	    	egl.eglGetConfigAttrib(mEglDisplay, mEglConfig, EGL10.EGL_STENCIL_SIZE, tmpres);
	    	Log.i(LOG_TAG, "stencil = " + tmpres[0]);
	    	egl.eglGetConfigAttrib(mEglDisplay, mEglConfig, EGL10.EGL_RED_SIZE, tmpres);
	    	Log.i(LOG_TAG, "redbits = " + tmpres[0]);
	    	egl.eglGetConfigAttrib(mEglDisplay, mEglConfig, EGL10.EGL_SURFACE_TYPE, tmpres);
	    	Log.i(LOG_TAG, "Surface Type:" + tmpres[0]);
	    	egl.eglGetConfigAttrib(mEglDisplay, mEglConfig, EGL10.EGL_NATIVE_RENDERABLE, tmpres);
	    	Log.i(LOG_TAG, "Native rendable:" + tmpres[0]);
	    	egl.eglGetConfigAttrib(mEglDisplay, mEglConfig, EGL10.EGL_RENDERABLE_TYPE, tmpres);
	    	Log.i(LOG_TAG, "Rendable type:" + tmpres[0]);
	    	egl.eglGetConfigAttrib(mEglDisplay, mEglConfig, EGL10.EGL_CONFIG_CAVEAT, tmpres);
	    	Log.i(LOG_TAG, "Config Caveat:" + tmpres[0]);
	    	egl.eglGetConfigAttrib(mEglDisplay, mEglConfig, EGL10.EGL_CONFIG_ID, tmpres);
	    	Log.i(LOG_TAG, "Config ID:" + tmpres[0]);
	    }

		mEglSurface = null;

		boolean wantOpenGL20 = opengles_version ==2;
		// EGL_CONTEXT_CLIENT_VERSION, 2
		int[] contextAttrs = new int[] {
			    12440, 2,
			    EGL10.EGL_NONE
			};
		egl.eglGetConfigAttrib(mEglDisplay, mEglConfig, EGL10.EGL_ALPHA_SIZE, tmpres);
	    if(tmpres[0]>0) {
	    }

		// Client-version attributes are passed only for ES 2; ES 1 gets null.
		// A failed creation returns EGL_NO_CONTEXT. The fallback moves the config too, so the
		// surface is built from the context's config.
		mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT, wantOpenGL20 ? contextAttrs : null );
		if(mEglContext==EGL10.EGL_NO_CONTEXT) { // fall back with defaultconfig
			mEglConfig = mEglDefaultConfig;
			mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglDefaultConfig, EGL10.EGL_NO_CONTEXT, wantOpenGL20 ? contextAttrs : null );
			if(mEglContext==EGL10.EGL_NO_CONTEXT) {
				Log.e(LOG_TAG, "eglCreateContext failed");
				// Failing on the default config too ends the process, so the return after it is
				// not reached.
				System.exit(1);
				return false;
			}
		}

		// If no surface can be bound, the context and the surface are rebuilt on the default
		// config, and the second activation's result is returned.
		if(!ActivateEgl(true)) {
			// The first context is destroyed before being replaced, so only one context exists
			// when activation is retried.
			mEgl.eglDestroyContext(mEglDisplay, mEglContext);
			mEglConfig = mEglDefaultConfig;
			mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglDefaultConfig, EGL10.EGL_NO_CONTEXT, wantOpenGL20 ? contextAttrs : null );
			if(mEglContext==EGL10.EGL_NO_CONTEXT) {
				Log.e(LOG_TAG, "eglCreateContext failed");
				System.exit(1);
				return false;
			}

			return ActivateEgl(true);

		}

		return true;
	}

	public boolean EglUpdateDisplay()
	{
		return swap();
	}


	/**
	 * Only stores the holder; the surface switches to it at the next Activate(true).
	 */
	public void SetSurfaceHolder(SurfaceHolder p)
	{
		mSurfaceHolder = p;
	}

	public void end()
	{
		endEgl();
	}

	
	// ******************************************SDK Egl
	void endEgl() {
		if(mDebug) {Log.i(LOG_TAG, ">endEgl");}
		// A call before EglCreate does nothing.
		if(mEgl==null)
			return;
		EGL10 egl = mEgl;

		// Teardown releases the surface, then the context, then the display, unbinding before
		// destroying; each field is nulled, so a second call skips all three steps.
		if (mEglSurface != null) {
			egl.eglMakeCurrent( mEglDisplay, EGL10.EGL_NO_SURFACE,
										 EGL10.EGL_NO_SURFACE,EGL10.EGL_NO_CONTEXT);

			egl.eglDestroySurface(mEglDisplay, mEglSurface);
			mEglSurface = null;
		}

		if (mEglContext != null) {
			egl.eglDestroyContext(mEglDisplay, mEglContext);
			mEglContext = null;
		}

		if (mEglDisplay != null) {
			egl.eglTerminate(mEglDisplay);
			mEglDisplay = null;
		}
	}

}
