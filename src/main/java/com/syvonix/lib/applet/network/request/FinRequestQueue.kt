/*
 * Deduplicates concurrent requests by url. In the waiting map, the first entry of each list is the
 * request in flight and the rest wait behind it. Callers start work through enqueue and must
 * report each outcome through notifySuccess or notifyFailure. Otherwise later requests for that
 * url wait forever.
 */
package com.syvonix.lib.applet.network.request

/**
 * Runs one request per url at a time. Requests for a url that is already loading wait; a success
 * answers every waiting request, and a failure answers the failed one and starts the next.
 */
object FinRequestQueue {
    /**
     * Guarded by the object's lock; the unchecked casts below assume every request under one url
     * has the same result type.
     */
    private val waiting = mutableMapOf<String, MutableList<FinRequest<*>>>()

    fun <T> enqueue(request: FinRequest<T>, starter: (FinRequest<T>) -> Unit) {
        val first = synchronized(this) {
            // size == 1 means no request for this url was in flight, so only this caller starts
            // work.
            waiting.getOrPut(request.url) { mutableListOf() }.run { add(request); size == 1 }
        }
        if (first) {
            starter(request)
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> notifySuccess(request: FinRequest<T>, result: T) {
        // Takes every waiting request at once; when the url is no longer waiting, only the given
        // request is answered.
        val requests = synchronized(this) { waiting.remove(request.url) } ?: listOf(request)
        requests.forEach { (it as FinRequest<T>).callback.onSuccess(result) }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> notifyFailure(request: FinRequest<T>, code: Int, error: String, next: (FinRequest<T>) -> Unit) {
        val nextRequest = synchronized(this) {
            // The failed request leaves the list, and the new head becomes the next one to run.
            waiting[request.url]?.run {
                remove(request)
                if (isEmpty()) waiting.remove(request.url)
                firstOrNull() as FinRequest<T>?
            }
        }
        request.callback.onError(code, error)
        // Callbacks and the restart run outside the lock.
        nextRequest?.let(next)
    }
}
