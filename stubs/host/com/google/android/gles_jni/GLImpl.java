/*
 * Stand-in for the GPU's GL binding, on the test class path ahead of android-all, whose GLImpl
 * needs natives that Robolectric lacks. Empty: it only lets EGLContextImpl, and so the EGL10
 * constants, load.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.opengles.GL;

public class GLImpl implements GL {
}
