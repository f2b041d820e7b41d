/*
 * Exposes two GL extensions, vertex array objects and instanced drawing, to Kotlin callers through
 * two interfaces. Each interface call writes a debug log line, then forwards its arguments to a
 * matching private JNI function. The singleton loads the native library once, on first use. Both
 * extension fields are fixed instances that keep no state of their own.
 */
package com.syvonix.lib.applet.page.components.canvas.webgl

import android.util.Log

internal object WebGLNative {
    private const val TAG = "WebGLNative"

    init {
        // Kotlin runs this block once, on first access to the object and before the field
        // initializers below it. That loads the native library before either extension object can
        // reach an external function; if the library cannot be loaded, the call throws and the
        // object fails to initialize.
        System.loadLibrary("webgl")
    }

    interface OESVertexArrayObject {
        fun createVertexArrayOES(): Int
        fun bindVertexArrayOES(va: Int)
        fun deleteVertexArrayOES(va: Int)
        fun isVertexArrayOESv(va: Int): Boolean
    }

    interface ANGLEInstancedArrays {
        fun drawArraysInstancedANGLE(mode: Int, first: Int, count: Int, primcount: Int)
        fun drawElementsInstancedANGLE(mode: Int, count: Int, type: Int, offset: Int, primcount: Int)

        fun vertexAttribDivisorANGLE(index: Int, divisor: Int)
    }

    /**
     * These JNI entry points are private, so callers reach them only through the two extension
     * objects, which pass each argument on unchanged.
     */
    private external fun createVertexArrayOES(): Int
    private external fun bindVertexArrayOES(va: Int)
    private external fun deleteVertexArrayOES(va: Int)
    private external fun isVertexArrayOESv(va: Int): Boolean

    private external fun drawArraysInstancedANGLE(mode: Int, first: Int, count: Int, primcount: Int)
    private external fun drawElementsInstancedANGLE(mode: Int, count: Int, type: Int, offset: Int, primcount: Int)
    private external fun vertexAttribDivisorANGLE(index: Int, divisor: Int)

    /**
     * The this@WebGLNative qualifier is required because the anonymous object's overrides have the
     * same names as the externals; an unqualified call would resolve to the override itself and
     * recurse.
     */
    val extOESVertexArrayObject: OESVertexArrayObject = object : OESVertexArrayObject {
        override fun createVertexArrayOES(): Int {
            Log.d(TAG, "createVertexArrayOES")
            return this@WebGLNative.createVertexArrayOES()
        }

        override fun bindVertexArrayOES(va: Int) {
            Log.d(TAG, "bindVertexArrayOES")
            return this@WebGLNative.bindVertexArrayOES(va)
        }

        override fun deleteVertexArrayOES(va: Int) {
            Log.d(TAG, "deleteVertexArrayOES")
            return this@WebGLNative.deleteVertexArrayOES(va)
        }

        override fun isVertexArrayOESv(va: Int): Boolean {
            Log.d(TAG, "isVertexArrayOESv")
            return this@WebGLNative.isVertexArrayOESv(va)
        }
    }

    /**
     * As with the vertex array wrapper, only the method name is logged, never its arguments, and
     * each call goes straight to the native function.
     */
    val extANGLEInstancedArrays: ANGLEInstancedArrays = object : ANGLEInstancedArrays {
        override fun drawArraysInstancedANGLE(mode: Int, first: Int, count: Int, primcount: Int) {
            Log.d(TAG, "drawArraysInstancedANGLE")
            return this@WebGLNative.drawArraysInstancedANGLE(mode, first, count, primcount)
        }

        override fun drawElementsInstancedANGLE(mode: Int, count: Int, type: Int, offset: Int, primcount: Int) {
            Log.d(TAG, "drawElementsInstancedANGLE")
            return this@WebGLNative.drawElementsInstancedANGLE(mode, count, type, offset, primcount)
        }

        override fun vertexAttribDivisorANGLE(index: Int, divisor: Int) {
            Log.d(TAG, "vertexAttribDivisorANGLE")
            return this@WebGLNative.vertexAttribDivisorANGLE(index, divisor)
        }
    }
}
