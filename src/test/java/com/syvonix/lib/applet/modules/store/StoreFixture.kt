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

/** The store server stand-in on loopback over applet files written here, and configs that point at it. */
class StoreFixture {
    val root: File = Files.createTempDirectory("finstore").toFile()
    val server = FinStoreServer(root, KEY, SECRET).start()
    val apiServer get() = server.apiServer

    fun storeConfig(key: String = KEY, secret: String = SECRET, apiServer: String = this.apiServer, cryptType: String = "MD5") =
        FinStoreConfig(key, secret, apiServer, "", "/api/v1/mop/", "", cryptType)

    /**
     * Inits the SDK with these stores as a host app does. No key can pass the licence gate, so
     * init answers 10000; the calls under test start behind it, on the config and manager init set.
     */
    fun appConfig(vararg stores: FinStoreConfig): FinAppConfig {
        val config = FinAppConfig.Builder().setFinStoreConfigs(stores.toList()).build()
        val code = await<Any> { FinAppClient.init(RuntimeEnvironment.getApplication(), config, it) }.code
        check(code == 10000) { "init answered $code" }
        return config
    }

    fun write(path: String, text: String) = File(root, path).apply { parentFile!!.mkdirs(); writeText(text) }

    /** An applet of the store, with its package at /packages/<appId>/app.zip. */
    fun applet(appId: String, name: String, sequence: Int, pkg: String) {
        write("$appId/info.json", """{"appId":"$appId","name":"$name","sequence":$sequence,"coreDescription":"about $name",
            |"groupName":"Org","logo":"/packages/$appId/logo.png",
            |"customData":{"sourceFile":[{"url":"/packages/$appId/app.zip"}]}}""".trimMargin())
        write("$appId/app.zip", pkg)
    }

    class Answer<T>(val result: T?, val code: Int?)

    companion object {
        const val KEY = "sdk-key-1"
        const val SECRET = "sdk-secret-1"

        /** Makes the call and runs the main looper until its callback answers. */
        fun <T> await(call: (FinSimpleCallback<T>) -> Unit): Answer<T> {
            val answer = AtomicReference<Answer<T>>()
            call(object : FinSimpleCallback<T>() {
                override fun onSuccess(result: T) = answer.set(Answer(result, null))
                override fun onError(code: Int, error: String?) = answer.set(Answer(null, code))
            })
            val end = System.currentTimeMillis() + 10_000
            while (answer.get() == null && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper()
                Thread.sleep(5)
            }
            return answer.get() ?: throw AssertionError("no answer")
        }

        /** Runs the main looper until the start (after the download) opens an activity. */
        fun started(): Intent {
            val end = System.currentTimeMillis() + 10_000
            while (System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper()
                shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let { return it }
                Thread.sleep(5)
            }
            throw AssertionError("no activity started")
        }
    }
}
