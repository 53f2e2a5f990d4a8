/*
 * Stand-in for the GPU's EGL driver, on the test class path ahead of android-all, whose EGLImpl
 * needs natives that Robolectric lacks. One display with a small fixed set of configs, contexts
 * and window surfaces that are kept until destroyed or terminated, and a count of swaps per
 * surface. Members FuseEgl never calls return their failure value.
 */
package com.google.android.gles_jni;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10 {
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	/** Attributes a config must have at least; the others must match exactly. */
	private static final int[] SIZE_KEYS = { EGL_RED_SIZE, EGL_GREEN_SIZE, EGL_BLUE_SIZE, EGL_ALPHA_SIZE,
			EGL_DEPTH_SIZE, EGL_STENCIL_SIZE, EGL_SAMPLE_BUFFERS, EGL_SAMPLES };
	private static final int[][] CONFIG_SIZES = {
			{ 5, 6, 5, 0, 16, 0, 0, 0 },
			{ 5, 6, 5, 0, 24, 0, 0, 0 },
			{ 8, 8, 8, 8, 24, 8, 0, 0 },
			{ 8, 8, 8, 0, 24, 8, 1, 4 },
			{ 8, 8, 8, 0, 24, 8, 0, 0 },
			{ 8, 8, 8, 8, 16, 0, 0, 0 },
			{ 8, 8, 8, 0, 16, 0, 0, 0 } };
	/** Index of the one config with the slow caveat. */
	private static final int SLOW_CONFIG = 4;
	/** Index of the one config that renders OpenGL ES 1 only. */
	private static final int ES1_CONFIG = 5;
	/** Index of the one config without window surfaces. */
	private static final int PBUFFER_CONFIG = 6;

	private final EGLDisplay mDisplay = new EGLDisplayImpl(1);
	private final EGLConfig[] mConfigs = new EGLConfig[CONFIG_SIZES.length];
	/** Config index and client version of each live context. */
	private final Map<EGLContext, int[]> mContexts = new HashMap<EGLContext, int[]>();
	/** Config index and swap count of each live surface. */
	private final Map<EGLSurface, int[]> mSurfaces = new HashMap<EGLSurface, int[]>();
	private long mNextHandle = 1;
	private int mError = EGL_SUCCESS;
	private EGLContext mCurrentContext = EGL_NO_CONTEXT;
	private EGLSurface mCurrentDraw = EGL_NO_SURFACE;
	private EGLSurface mCurrentRead = EGL_NO_SURFACE;

	public EGLImpl() {
		for (int i = 0; i < mConfigs.length; i++)
			mConfigs[i] = new EGLConfigImpl(i + 1);
	}

	/** How many times eglSwapBuffers swapped this surface. */
	public synchronized int getSwapCount(EGLSurface surface) {
		return mSurfaces.containsKey(surface) ? mSurfaces.get(surface)[1] : 0;
	}

	private boolean result(int error) {
		mError = error;
		return error == EGL_SUCCESS;
	}

	private int indexOf(EGLConfig config) {
		for (int i = 0; i < mConfigs.length; i++)
			if (mConfigs[i] == config)
				return i;
		return -1;
	}

	/** The config's value of attribute, or null for an attribute it does not have. */
	private Integer attribute(int config, int attribute) {
		for (int i = 0; i < SIZE_KEYS.length; i++)
			if (SIZE_KEYS[i] == attribute)
				return CONFIG_SIZES[config][i];
		switch (attribute) {
		case EGL_CONFIG_ID:
			return config + 1;
		case EGL_CONFIG_CAVEAT:
			return config == SLOW_CONFIG ? EGL_SLOW_CONFIG : EGL_NONE;
		case EGL_SURFACE_TYPE:
			return config == PBUFFER_CONFIG ? EGL_PBUFFER_BIT : EGL_WINDOW_BIT | EGL_PBUFFER_BIT;
		case EGL_RENDERABLE_TYPE:
			return config == ES1_CONFIG ? 1 : 5; // OpenGL ES 1, and 2 (bit 4)
		case EGL_NATIVE_RENDERABLE:
			return 0; // EGL_FALSE
		default:
			return null;
		}
	}

	private boolean meets(int config, int[] attribList) {
		for (int a = 0; attribList != null && attribList[a] != EGL_NONE; a += 2) {
			Integer value = attribute(config, attribList[a]);
			boolean size = false;
			for (int key : SIZE_KEYS)
				size |= key == attribList[a];
			if (value == null || (size ? value < attribList[a + 1] : value != attribList[a + 1]))
				return false;
		}
		return true;
	}

	@Override
	public synchronized boolean eglChooseConfig(EGLDisplay display, int[] attrib_list, EGLConfig[] configs,
			int config_size, int[] num_config) {
		int count = 0;
		for (int c = 0; c < mConfigs.length; c++) {
			if (!meets(c, attrib_list))
				continue;
			if (configs != null && count < config_size)
				configs[count] = mConfigs[c];
			if (configs == null || count < config_size)
				count++;
		}
		num_config[0] = count;
		return result(EGL_SUCCESS);
	}

	@Override
	public synchronized boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
		int c = indexOf(config);
		if (c < 0)
			return result(EGL_BAD_CONFIG);
		Integer v = attribute(c, attribute);
		if (v == null)
			return result(EGL_BAD_ATTRIBUTE);
		value[0] = v;
		return result(EGL_SUCCESS);
	}

	@Override
	public synchronized EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share_context,
			int[] attrib_list) {
		int c = indexOf(config);
		if (c < 0) {
			result(EGL_BAD_CONFIG);
			return EGL_NO_CONTEXT;
		}
		int version = 1;
		for (int a = 0; attrib_list != null && attrib_list[a] != EGL_NONE; a += 2)
			if (attrib_list[a] == EGL_CONTEXT_CLIENT_VERSION)
				version = attrib_list[a + 1];
		if (version == 2 && (attribute(c, EGL_RENDERABLE_TYPE) & 4) == 0) {
			result(EGL_BAD_MATCH);
			return EGL_NO_CONTEXT;
		}
		EGLContext context = new EGLContextImpl(mNextHandle++);
		mContexts.put(context, new int[] { c, version });
		result(EGL_SUCCESS);
		return context;
	}

	@Override
	public synchronized EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object native_window,
			int[] attrib_list) {
		int c = indexOf(config);
		if (c < 0 || native_window == null) {
			result(c < 0 ? EGL_BAD_CONFIG : EGL_BAD_NATIVE_WINDOW);
			return EGL_NO_SURFACE;
		}
		if ((attribute(c, EGL_SURFACE_TYPE) & EGL_WINDOW_BIT) == 0) {
			result(EGL_BAD_MATCH);
			return EGL_NO_SURFACE;
		}
		EGLSurface surface = new EGLSurfaceImpl(mNextHandle++);
		mSurfaces.put(surface, new int[] { c, 0 });
		result(EGL_SUCCESS);
		return surface;
	}

	@Override
	public synchronized boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
		return result(mContexts.remove(context) != null ? EGL_SUCCESS : EGL_BAD_CONTEXT);
	}

	@Override
	public synchronized boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
		return result(mSurfaces.remove(surface) != null ? EGL_SUCCESS : EGL_BAD_SURFACE);
	}

	@Override
	public synchronized boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
		boolean release = context.equals(EGL_NO_CONTEXT) && draw.equals(EGL_NO_SURFACE) && read.equals(EGL_NO_SURFACE);
		if (!release && !mContexts.containsKey(context))
			return result(EGL_BAD_CONTEXT);
		if (!release && !(mSurfaces.containsKey(draw) && mSurfaces.containsKey(read)))
			return result(EGL_BAD_SURFACE);
		// Context and surfaces need configs of the same buffer sizes; no two configs here share them.
		if (!release && (mSurfaces.get(draw)[0] != mContexts.get(context)[0] || mSurfaces.get(read)[0] != mContexts.get(context)[0]))
			return result(EGL_BAD_MATCH);
		mCurrentContext = context;
		mCurrentDraw = draw;
		mCurrentRead = read;
		return result(EGL_SUCCESS);
	}

	@Override
	public synchronized boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
		if (!mSurfaces.containsKey(surface))
			return result(EGL_BAD_SURFACE);
		mSurfaces.get(surface)[1]++;
		return result(EGL_SUCCESS);
	}

	@Override
	public synchronized boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
		int[] state = mContexts.get(context);
		if (state == null)
			return result(EGL_BAD_CONTEXT);
		if (attribute != EGL_CONFIG_ID && attribute != EGL_CONTEXT_CLIENT_VERSION)
			return result(EGL_BAD_ATTRIBUTE);
		value[0] = attribute == EGL_CONFIG_ID ? state[0] + 1 : state[1];
		return result(EGL_SUCCESS);
	}

	@Override
	public synchronized boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
		int[] state = mSurfaces.get(surface);
		if (state == null)
			return result(EGL_BAD_SURFACE);
		if (attribute != EGL_CONFIG_ID)
			return result(EGL_BAD_ATTRIBUTE);
		value[0] = state[0] + 1;
		return result(EGL_SUCCESS);
	}

	@Override
	public synchronized EGLDisplay eglGetDisplay(Object native_display) {
		result(EGL_SUCCESS);
		return mDisplay;
	}

	@Override
	public synchronized boolean eglInitialize(EGLDisplay display, int[] major_minor) {
		major_minor[0] = 1;
		major_minor[1] = 4;
		return result(EGL_SUCCESS);
	}

	/** Releases every context and surface of the display. */
	@Override
	public synchronized boolean eglTerminate(EGLDisplay display) {
		mContexts.clear();
		mSurfaces.clear();
		mCurrentContext = EGL_NO_CONTEXT;
		mCurrentDraw = EGL_NO_SURFACE;
		mCurrentRead = EGL_NO_SURFACE;
		return result(EGL_SUCCESS);
	}

	/** The last call's error, then EGL_SUCCESS until another call fails. */
	@Override
	public synchronized int eglGetError() {
		int error = mError;
		mError = EGL_SUCCESS;
		return error;
	}

	@Override
	public synchronized EGLContext eglGetCurrentContext() {
		return mCurrentContext;
	}

	@Override
	public synchronized EGLDisplay eglGetCurrentDisplay() {
		return mCurrentContext.equals(EGL_NO_CONTEXT) ? EGL_NO_DISPLAY : mDisplay;
	}

	@Override
	public synchronized EGLSurface eglGetCurrentSurface(int readdraw) {
		return readdraw == EGL_READ ? mCurrentRead : mCurrentDraw;
	}

	@Override
	public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int config_size, int[] num_config) {
		return false;
	}

	@Override
	public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object native_pixmap) {
		return false;
	}

	@Override
	public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attrib_list) {
		return EGL_NO_SURFACE;
	}

	@Override
	public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object native_pixmap,
			int[] attrib_list) {
		return EGL_NO_SURFACE;
	}

	@Override
	public String eglQueryString(EGLDisplay display, int name) {
		return null;
	}

	@Override
	public boolean eglReleaseThread() {
		return false;
	}

	@Override
	public boolean eglWaitGL() {
		return false;
	}

	@Override
	public boolean eglWaitNative(int engine, Object bindTarget) {
		return false;
	}
}
