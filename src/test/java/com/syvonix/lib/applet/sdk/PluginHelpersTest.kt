/*
 * Tests that open one applet through AppletFixture and route events through the SDK's helper
 * objects, recording every script the page bridge and the service bridge would run. The fields run
 * in order at construction: the fixture opens applet m1, the host and current page are taken, and
 * both bridges are replaced by recorders, so each test sees only the scripts sent after that. Map
 * events are checked for which bridge they reach and for the JSON they carry. Plugin events are
 * checked for registration and signature rules.
 */
package com.syvonix.lib.applet.sdk

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.AppletFixture
import com.syvonix.lib.applet.sdk.event.handler.ExtFinEventHandler
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import com.syvonix.lib.applet.sdk.event.helper.ExtFinEventHelper
import com.syvonix.lib.applet.sdk.event.helper.FinSubscribeHelper
import com.syvonix.lib.applet.sdk.map.CustomMapEventHelper
import com.syvonix.lib.applet.security.sign.event.SignUtils
import com.syvonix.lib.applet.service.JSBridgeSender
import com.syvonix.mop.plugins.TestPlugin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Map events and plugin events, sent through the SDK's helpers to an open applet. */
@RunWith(RobolectricTestRunner::class)
class PluginHelpersTest {

    /**
     * A new fixture for each test instance; close in the After method releases it.
     */
    private val gate = AppletFixture()
    private val home = gate.open(gate.info("m1"))
    private val host = home.appHost
    private val page = host.getCurrentPage()!!
    private val pageScripts = recorder().also { page.pageBridge = it }
    private val serviceScripts = recorder().also { host.serviceBridge = it }

    @After
    fun close() = gate.close()

    /**
     * The recorder is itself the list of scripts, so assertions compare it directly; the value
     * callback is never invoked.
     */
    private class Recorder : JSBridgeSender, ArrayList<String>() {
        override fun executeJavaScript(script: String, valueCallback: ValueCallback<String>?) {
            add(script)
        }
    }

    private fun recorder() = Recorder()

    /** A plugin's map view, placed on the page under its map id. */
    class MapFragment : Fragment() {
        // An empty frame is enough: the helpers only need a fragment added under the map id's tag.
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: android.os.Bundle?): View = FrameLayout(inflater.context)
    }

    @Test
    fun mapEventsReachTheMapsPageAndTheService() {
        val mapBox = FrameLayout(home).apply { id = View.generateViewId() }
        page.addView(mapBox)
        // commitNow attaches the fragment before any event is sent, so its map id can be found.
        home.supportFragmentManager.beginTransaction().add(mapBox.id, MapFragment(), "map1").commitNow()

        CustomMapEventHelper.notifyOnMarkerTap(host, "map1", 7L)
        // An event for a map id with no fragment sends nothing, which is why only two page scripts
        // are expected.
        CustomMapEventHelper.notifyOnMarkerTap(host, "nomap", 8L)
        // A region change with true is reported as type begin, both inside detail and at the top
        // level.
        CustomMapEventHelper.notifyOnRegionChange(host, "map1", true, "drag")
        assertEquals(listOf("""PageJSBridge.subscribeHandler("custom_event_onMapTask",""" +
            """{"mapId":"map1","eventName":"markertap","detail":{"markerId":7}},${page.pageId})""",
            """PageJSBridge.subscribeHandler("custom_event_onMapTask",""" +
            """{"mapId":"map1","eventName":"regionchange","detail":{"type":"begin","causedBy":"drag"},"type":"begin"},${page.pageId})"""), pageScripts)

        CustomMapEventHelper.notifyOnMarkerClusterClick(host, "map1", 3L, 39.9, 116.4, listOf(1L, 2L))
        // Cluster clicks go to the service bridge with page id 0, and the center lists longitude
        // before latitude.
        assertEquals(listOf("""ServiceJSBridge.subscribeHandler("mapMarkerClusterClick",""" +
            """{"mapId":"map1","cluster":{"clusterId":3,"center":{"longitude":116.4,"latitude":39.9},"markerIds":[1,2]}},0)"""), serviceScripts)
    }

    @Test
    fun onlyAPluginRegistersAndOnlySignedEventsArrive() {
        val invoked = mutableListOf<String>()
        val handler = object : ExtFinEventHandler(host) {
            override fun invoke(event: String, params: String?, callbackId: String?, eventHandler: FinEventHandler?) {
                invoked += "$event $params $callbackId"
            }
        }
        fun invoke(sign: String) = FinSubscribeHelper.invokeSubscribeHandler(host, "getSpeed", "{}", "c1", null, sign)
        val signed = SignUtils.sign("getSpeed", "{}", "c1")

        // Registering directly through the helper does not count: the signed call right after it
        // never reaches the handler.
        ExtFinEventHelper.registerEventHandler(handler)
        invoke(signed)
        TestPlugin.register(handler)
        // After the plugin registers the handler, an empty signature is still rejected; only the
        // signed call arrives.
        invoke("")
        invoke(signed)
        assertEquals(listOf("getSpeed {} c1"), invoked)

        val ids = intArrayOf(page.pageId)
        // An unsigned page notification is dropped, and the signed one reaches the page bridge.
        ExtFinEventHelper.notifyPageSubscribeHandler(host, "onSpeed", "{\"v\":1}", ids, "")
        ExtFinEventHelper.notifyPageSubscribeHandler(host, "onSpeed", "{\"v\":2}", ids, SignUtils.sign("onSpeed", "{\"v\":2}", ids))
        assertEquals(listOf("""PageJSBridge.subscribeHandler("onSpeed",{"v":2},${page.pageId})"""), pageScripts)
        // Unregisters so the handler does not stay in the helper's registry for later tests.
        ExtFinEventHelper.unregisterEventHandler(handler)
    }
}
