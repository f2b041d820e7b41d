/*
 * Defines the J2V8 engine contract: script execution with an optional result callback, plus
 * creating, filling and releasing an audio data buffer.
 */
package com.syvonix.lib.applet.service.j2v8

import android.webkit.ValueCallback

import com.syvonix.lib.applet.service.IJSEngine

internal interface IJ2V8Engine: IJSEngine {

    fun executeJavaScript(script: String, sourceUrl: String?, callback: ValueCallback<String>? = null)

    fun createAudioDataBuffer(size: Int)

    fun injectAudioDataBuffer(target: String, buffer: ByteArray, isLastFrame: Boolean)

    fun releaseAudioDataBuffer()
}
