package com.syvonix.lib.applet.network.request

import com.syvonix.lib.applet.interfaces.FinCallback
import okhttp3.Request

/**
 * One queued HTTP request: [FinRequestQueue] runs one request per [url] at a time and hands its
 * result to [callback].
 */
class FinRequest<T>(val url: String, val request: Request, val callback: FinCallback<T>)
