/*
 * Runs a FinStoreServer over a temp directory and builds SDK configs that point at it, along with
 * helpers that wait for SDK callbacks. Tests fill the store with write, zip and applet, then call
 * appConfig to init the SDK against the server. After that they await each call or wait for
 * started. The server starts when the fixture is built and tests stop it. Both helpers run the
 * Robolectric main looper in 5 ms steps for up to 10 s.
 */
package com.syvonix.lib.applet.modules.store

import android.content.Intent
import com.syvonix.finstore.FinStoreServer
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicReference
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * The store server stand-in on loopback over applet files written here, and configs that point at
 * it. The store's framework is a zip whose service script has a ServiceJSBridge that keeps the
 * events it gets.
 */
class StoreFixture {
    /**
     * A fresh temp folder per fixture keeps one test's store files out of another test's server.
     */
    val root: File = Files.createTempDirectory("finstore").toFile()
    /**
     * The server is given KEY and SECRET, which storeConfig uses by default.
     */
    val server = FinStoreServer(root, KEY, SECRET).start()
    val apiServer get() = server.apiServer

    init {
        // Every store starts with framework sequence 1 and its zip under /packages. Deleting
        // framework.json makes the framework unavailable.
        write("framework.json", """{"version":"1.0.0","downUrl":"/packages/framework/framework.zip","sequence":1}""")
        zip("framework/framework.zip", "script/service.js" to
            "var events = []; var ServiceJSBridge = { subscribeHandler: function (e, d) { events.push(e + ' ' + JSON.stringify(d)); return 'got ' + e; } };")
    }

    fun storeConfig(key: String = KEY, secret: String = SECRET, apiServer: String = this.apiServer, cryptType: String = "MD5") =
        FinStoreConfig(key, secret, apiServer, "", "/api/v1/mop/", "", cryptType)

    /**
     * Inits the SDK with these stores as a host app does. No key can pass the licence gate, so
     * init answers 10000; the calls under test start behind it, on the config and manager init set.
     */
    fun appConfig(vararg stores: FinStoreConfig): FinAppConfig {
        val config = FinAppConfig.Builder().setFinStoreConfigs(stores.toList()).build()
        val code = await<Any> { FinAppClient.init(RuntimeEnvironment.getApplication(), config, it) }.code
        // check throws IllegalStateException naming the code, so a test fails here rather than
        // later in its own call.
        check(code == 10000) { "init answered $code" }
        return config
    }

    /**
     * apply returns the written File, and the parent folders are made so nested paths work.
     */
    fun write(path: String, text: String) = File(root, path).apply { parentFile!!.mkdirs(); writeText(text) }

    fun zip(path: String, vararg entries: Pair<String, String>) = File(root, path).apply {
        parentFile!!.mkdirs()
        // Each pair becomes one entry. use closes the stream, which finishes the zip before the
        // server reads it.
        ZipOutputStream(outputStream()).use { zip -> entries.forEach { zip.putNextEntry(ZipEntry(it.first)); zip.write(it.second.toByteArray()) } }
    }

    /**
     * An applet of the store, with its package at /packages/<appId>/app.zip: [script] as its
     * service script (a game's game.js) and its view frame, in one main package.
     */
    fun applet(appId: String, name: String, sequence: Int, script: String, game: Boolean = false) {
        // trimMargin strips each line up to |, leaving one JSON object. projectType is 1 for a
        // game and 0 otherwise, and calling again for the same appId overwrites both files, which
        // is how a newer sequence is published.
        write("$appId/info.json", """{"appId":"$appId","name":"$name","sequence":$sequence,"coreDescription":"about $name",
            |"groupName":"Org","logo":"/packages/$appId/logo.png","projectType":${if (game) 1 else 0},
            |"customData":{"sourceFile":[{"url":"/packages/$appId/app.zip","packageConfig":{"entryPagePath":"pages/index/index"},
            |"packages":[{"name":"main","filename":"main.zip","root":"/","pages":["pages/index/index"]}]}]}}""".trimMargin())
        zip("$appId/app.zip", (if (game) "game.js" else "appservice.app.js") to script, "view.html" to "<html><body>$name</body></html>")
    }

    /**
     * result is set on success and code on error, so a null code marks success.
     */
    class Answer<T>(val result: T?, val code: Int?)

    companion object {
        const val KEY = "sdk-key-1"
        const val SECRET = "sdk-secret-1"

        /** Makes the call and runs the main looper until its callback answers. */
        fun <T> await(call: (FinSimpleCallback<T>) -> Unit): Answer<T> {
            // An AtomicReference is used because the callback may arrive on a background thread
            // while this loop reads it.
            val answer = AtomicReference<Answer<T>>()
            call(object : FinSimpleCallback<T>() {
                override fun onSuccess(result: T) = answer.set(Answer(result, null))
                override fun onError(code: Int, error: String?) = answer.set(Answer(null, code))
            })
            val end = System.currentTimeMillis() + 10_000
            while (answer.get() == null && System.currentTimeMillis() < end) {
                // Idling the main looper runs callbacks posted to the main thread, and the sleep
                // gives background work time to finish.
                ShadowLooper.idleMainLooper()
                Thread.sleep(5)
            }
            // If nothing answers within 10 s, the test fails with AssertionError.
            return answer.get() ?: throw AssertionError("no answer")
        }

        /** Runs the main looper until the start (after the download) opens an activity. */
        fun started(): Intent {
            val end = System.currentTimeMillis() + 10_000
            while (System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper()
                // nextStartedActivity takes each started intent off the list, so a later call
                // waits for the next start.
                shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let { return it }
                Thread.sleep(5)
            }
            throw AssertionError("no activity started")
        }
    }
}
