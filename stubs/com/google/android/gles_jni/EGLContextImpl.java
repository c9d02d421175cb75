// Stand-in for the platform's native EGL context handle, built by EGL10's own constants; it starts
// no native GL.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    public EGLContextImpl(long handle) {
    }

    /**
     * Always null, unlike the platform's, which gives the context's GL.
     */
    @Override
    public GL getGL() {
        return null;
    }
}
