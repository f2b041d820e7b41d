/*
 * Sets up EGL for one window surface in one of two forms. The EGL10 constructor fills the fields
 * ending in 10, the EGL14 constructor fills those ending in 14, and every later method picks its
 * form by whether egl10 is set. Each constructor initialises the default display, picks an RGBA
 * 8888 config that can render ES 2, then creates a context sharing with the given one and a window
 * surface. Any failed step throws IllegalStateException carrying the EGL error code. makeCurrent
 * binds everything on the calling thread before drawing, swapBuffers shows the frame, and teardown
 * runs releaseSurface and then release.
 */
package com.tencent.tcic;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;

import javax.microedition.khronos.egl.EGL10;

/**
 * An OpenGL ES 2 context drawing onto a window surface, made with EGL10 or EGL14 after the context
 * it shares textures with (none when that is null).
 */
public class EglCore {
    /**
     * Key of the context attribute that sets the client API version; CONTEXT pairs it with 2 to
     * ask for an ES 2 context.
     */
    public static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    /**
     * Attribute list of key and value pairs ended by EGL_NONE, asking for eight bits per channel
     * and ES 2 rendering; both constructors pass this same array.
     */
    public static final int[] CONFIG = {EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
            EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE};
    public static final int[] CONTEXT = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};

    /**
     * Set only by the EGL10 constructor, so a non-null value marks the EGL10 form for every method
     * below; the other form's fields stay null.
     */
    public EGL10 egl10;
    public javax.microedition.khronos.egl.EGLDisplay display10;
    public javax.microedition.khronos.egl.EGLContext context10;
    public javax.microedition.khronos.egl.EGLSurface surface10;

    public EGLDisplay display14;
    public android.opengl.EGLContext context14;
    public EGLSurface surface14;

    public EglCore(javax.microedition.khronos.egl.EGLContext shared, Surface surface) {
        egl10 = (EGL10) javax.microedition.khronos.egl.EGLContext.getEGL();
        display10 = egl10.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        javax.microedition.khronos.egl.EGLConfig[] configs = new javax.microedition.khronos.egl.EGLConfig[1];
        int[] count = new int[1];
        // A zero count means no config matched CONFIG, which eglChooseConfig does not report as a
        // failure by itself.
        if (!egl10.eglInitialize(display10, new int[2]) || !egl10.eglChooseConfig(display10, CONFIG, configs, 1, count)
                || count[0] == 0) {
            throw new IllegalStateException("EGL10 config failed: " + egl10.eglGetError());
        }
        // A null shared context becomes EGL_NO_CONTEXT, giving a context that shares textures with
        // none.
        context10 = egl10.eglCreateContext(display10, configs[0], shared == null ? EGL10.EGL_NO_CONTEXT : shared, CONTEXT);
        surface10 = egl10.eglCreateWindowSurface(display10, configs[0], surface, new int[]{EGL10.EGL_NONE});
        if (context10 == null || context10 == EGL10.EGL_NO_CONTEXT || surface10 == null || surface10 == EGL10.EGL_NO_SURFACE) {
            throw new IllegalStateException("EGL10 context or surface failed: " + egl10.eglGetError());
        }
    }

    public EglCore(android.opengl.EGLContext shared, Surface surface) {
        display14 = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (display14 == null || !EGL14.eglInitialize(display14, new int[2], 0, new int[2], 1)
                || !EGL14.eglChooseConfig(display14, CONFIG, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            throw new IllegalStateException("EGL14 config failed: " + EGL14.eglGetError());
        }
        context14 = EGL14.eglCreateContext(display14, configs[0], shared == null ? EGL14.EGL_NO_CONTEXT : shared, CONTEXT, 0);
        surface14 = EGL14.eglCreateWindowSurface(display14, configs[0], surface, new int[]{EGL14.EGL_NONE}, 0);
        if (context14 == null || context14 == EGL14.EGL_NO_CONTEXT || surface14 == null || surface14 == EGL14.EGL_NO_SURFACE) {
            throw new IllegalStateException("EGL14 context or surface failed: " + EGL14.eglGetError());
        }
    }

    public void makeCurrent() {
        if (egl10 != null) {
            egl10.eglMakeCurrent(display10, surface10, surface10, context10);
        } else {
            EGL14.eglMakeCurrent(display14, surface14, surface14, context14);
        }
    }

    public boolean swapBuffers() {
        return egl10 != null ? egl10.eglSwapBuffers(display10, surface10) : EGL14.eglSwapBuffers(display14, surface14);
    }

    public void releaseSurface() {
        if (egl10 != null) {
            // Unbinds context and surface from this thread first, so the surface is not current
            // when it is destroyed.
            egl10.eglMakeCurrent(display10, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            egl10.eglDestroySurface(display10, surface10);
        } else {
            EGL14.eglMakeCurrent(display14, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display14, surface14);
        }
    }

    public void release() {
        if (egl10 != null) {
            // Destroys only the context and does not unbind it, which is why releaseSurface goes
            // first.
            egl10.eglDestroyContext(display10, context10);
        } else {
            EGL14.eglDestroyContext(display14, context14);
        }
    }
}
