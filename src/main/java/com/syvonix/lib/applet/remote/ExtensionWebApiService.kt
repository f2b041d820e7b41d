/*
 * Receives API calls from other processes over a Messenger bound to this service and runs the
 * named API from the host's registered extension APIs on the main thread. Each call gets a
 * RemoteCallback that holds the event and the caller's reply Messenger. Its outcome goes back
 * tagged with the event id, and is split into numbered segments when the result JSON is larger
 * than SEGMENTATION_SIZE bytes. A call stays in pending from invoke until its callback answers, so
 * an activity result can reach every API still waiting. Large incoming events are rebuilt from
 * their segments before they are invoked.
 */
package com.syvonix.lib.applet.remote

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import com.google.gson.Gson
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.modules.ext.Segmentation
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

/**
 * Runs, in the host app's process, the custom APIs the host registered on FinAppClient, for the
 * API managers of the applet processes. Over a Messenger: what 16 is an Event, 17 one segment of
 * a large Event (Gson JSON), 18 an activity result, -1 a ping. Replies carry the eventId: 16 ok,
 * 17 fail, 18 cancel, 19/20 start an activity (for result), and 21 segments of a large reply.
 */
class ExtensionWebApiService : Service() {

    companion object {
        private const val TAG = "ExtensionWebApiService"
        /**
         * A result of at most this many bytes goes whole in one reply. A 209715-byte result is
         * sent whole, while a 209716-byte one is handed to Segmentation.split.
         */
        private const val SEGMENTATION_SIZE = 209715
    }

    private val gson = Gson()
    /**
     * Maps an event id to the API and callback of each call not yet answered. Filled by invoke and
     * cleared when that call's callback answers; a call that never answers stays here.
     */
    private val pending = HashMap<String, Pair<IApi, ICallback>>()
    /**
     * Maps an event id to the segments received so far of a large incoming event, indexed by
     * segment number; an entry lives until every slot is filled.
     */
    private val segments = HashMap<String, Array<ByteArray?>>()

    /**
     * Bound to the main looper, so every message, and every API invocation it starts, runs on the
     * main thread one at a time.
     */
    private val messenger = Messenger(object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            val data = msg.data
            when (msg.what) {
                16 -> {
                    // getParcelable needs a class loader that can find Event; the bundle's default
                    // loader may not.
                    data.classLoader = Event::class.java.classLoader
                    data.getParcelable<Event>("event")?.let { invoke(it, msg.replyTo) }
                }
                17 -> {
                    // A segment without an event id is dropped.
                    val eventId = data.getString("eventId") ?: return
                    val size = data.getInt("size")
                    // The first segment of an event fixes the slot count from its size. Later
                    // segments reuse that array, whatever size they carry.
                    val parts = segments.getOrPut(eventId) { arrayOfNulls(size) }
                    parts[data.getInt("index")] = data.getByteArray("segmentation")
                    // Segments may arrive in any order. With size 3, the indexes 2, 0, 1 complete
                    // the event on the third message.
                    if (parts.none { it == null }) {
                        // Removed before merging, so a merge that yields null also discards the
                        // segments.
                        segments.remove(eventId)
                        val json = Segmentation.merge(parts) ?: return
                        // The merged bytes are the Event as Gson JSON, decoded with the platform
                        // default charset.
                        invoke(gson.fromJson(String(json), Event::class.java), msg.replyTo)
                    }
                }
                18 -> {
                    data.classLoader = Intent::class.java.classLoader
                    val intent = data.getParcelable<Intent>("intent")
                    // An activity result is not tied to one event, so every pending API gets it
                    // and tells by requestCode. The values are copied to a list first, because an
                    // API may answer during the loop and so remove itself from pending.
                    for ((api, callback) in pending.values.toList()) {
                        api.onActivityResult(data.getInt("requestCode"), data.getInt("resultCode"), intent, callback)
                    }
                }
            }
        }
    })

    /**
     * Clients reach the service only through this Messenger's binder.
     */
    override fun onBind(intent: Intent?): IBinder = messenger.binder

    /**
     * A page-side API wins over a service-side API of the same name.
     */
    private fun findApi(name: String): IApi? =
        FinAppClient.extensionWebApiManager.getRegisteredApis()[name]
            ?: FinAppClient.extensionApiManager.getRegisteredApis()[name]

    /**
     * When replyTo is null the API still runs, but its answers go nowhere.
     */
    private fun invoke(event: Event, replyTo: Messenger?) {
        val callback = RemoteCallback(event, replyTo)
        val api = findApi(event.name)
        // An unknown name fails at once and never enters pending.
        if (api == null) {
            callback.onFail(JSONObject().put("errMsg", "${event.name}:fail api not implemented"))
            return
        }
        // Registered before the API runs, because an API may answer synchronously, and answering
        // removes this entry.
        pending[event.id] = api to callback
        api.invoke(event.name, event.param, callback)
    }

    /**
     * One per call: it turns each ICallback outcome into a reply code and forwards activity starts
     * to the caller as messages.
     */
    private inner class RemoteCallback(private val event: Event, private val replyTo: Messenger?) : ICallback {

        override fun onSuccess(result: JSONObject?) = answer(16, result)

        /**
         * The overloads without a result send a null result string.
         */
        override fun onFail() = answer(17, null)

        override fun onFail(result: JSONObject?) = answer(17, result)

        override fun onCancel() = answer(18, null)

        override fun onCancel(result: JSONObject?) = answer(18, result)

        override fun getEvent(): Event = event

        override fun startActivity(intent: Intent?) {
            send(19, Bundle().apply { putParcelable("intent", intent) })
        }

        /**
         * The caller's result comes back as message 18, which is handed to every pending API.
         */
        override fun startActivityForResult(intent: Intent?, requestCode: Int) {
            send(20, Bundle().apply {
                putParcelable("intent", intent)
                putInt("requestCode", requestCode)
            })
        }

        private fun answer(what: Int, result: JSONObject?) {
            // Removed first, so an activity result no longer reaches a call that has answered; a
            // second answer from the same callback is still sent.
            pending.remove(event.id)
            val text = result?.toString()
            val bytes = text?.toByteArray()
            // A null or small result goes whole under "result". A larger one is sent as message 21
            // segments, each carrying the outcome code in "status" plus its index and the total
            // count, so the caller can reassemble them in any order.
            if (bytes == null || bytes.size <= SEGMENTATION_SIZE) {
                send(what, Bundle().apply { putString("result", text) })
                return
            }
            val parts = Segmentation.split(bytes, SEGMENTATION_SIZE)
            parts.forEachIndexed { index, part ->
                send(21, Bundle().apply {
                    putInt("status", what)
                    putInt("size", parts.size)
                    putInt("index", index)
                    putByteArray("segmentation", part)
                })
            }
        }

        private fun send(what: Int, bundle: Bundle) {
            // Every reply carries the event id so the caller can match it to its call.
            bundle.putString("eventId", event.id)
            try {
                replyTo?.send(Message.obtain(null, what).apply { data = bundle })
            } catch (e: RemoteException) {
                // A failed send is only logged; the call is already out of pending.
                FLog.e(TAG, "reply to ${event.name} failed", e)
            }
        }
    }
}
