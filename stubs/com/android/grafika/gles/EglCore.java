// Stand-in for the GL helper library's EGL core (com.android.grafika.gles.EglCore): no GL work is done.
package com.android.grafika.gles;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLSurface;

/**
 * EGL display and context. Here every call does nothing.
 */
public class EglCore {

    public EglCore(EGLContext sharedContext, int flags) {
    }

    /**
     * @return EGL14.EGL_NO_SURFACE: no window surface is created
     */
    public EGLSurface createWindowSurface(Object surface) {
        return EGL14.EGL_NO_SURFACE;
    }

    public void makeCurrent(EGLSurface eglSurface) {
    }

    public boolean swapBuffers(EGLSurface eglSurface) {
        // Returns true without swapping anything, while grafika's EglCore returns what
        // eglSwapBuffers reports.
        return true;
    }

    public void setPresentationTime(EGLSurface eglSurface, long nsecs) {
    }

    public void releaseSurface(EGLSurface eglSurface) {
    }

    public void release() {
    }
}
