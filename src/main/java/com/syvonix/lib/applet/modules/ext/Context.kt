/*
 * Stateless helpers over Context, Activity, View, Intent and File that the rest of the SDK calls
 * directly. Each Kotlin extension has a top-level or @JvmStatic twin for Java. Where the two would
 * compile to the same JVM signature, a @JvmName renames one of them. The thread helpers send work
 * to the main looper, and the intent helpers build explicit intents whose extras are typed by
 * value.
 */
@file:Suppress("DEPRECATION")
@file:JvmName("ContextKt")

package com.syvonix.lib.applet.modules.ext

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Toast
import java.io.File
import java.io.Serializable
import java.net.URLConnection

/* Context, Activity, View, Intent and File helpers. */

/** Runs [block] now on the main thread, or posts it there from any other thread. */
fun Context.runOnUiThread(block: () -> Unit) {
    // On the main thread, block runs before this returns. From any other thread it runs later,
    // after the caller has moved on, through a new Handler on the main looper created on each
    // call.
    if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
}

fun Context.showToast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

/**
 * Without this name, the function would compile to the same static showToast(Context, String) as
 * the extension above, and the two would clash.
 */
@JvmName("showToastOf")
fun showToast(context: Context, text: String) = context.showToast(text)

/**
 * Background callers use this one, because the toast is then made on the main thread.
 */
fun Context.toastOnUiThread(text: String) = runOnUiThread { showToast(text) }

fun Context.toastOnUiThread(resId: Int) = toastOnUiThread(getString(resId))

@JvmName("toastOnUiThreadOf")
fun toastOnUiThread(context: Context, text: String) = context.toastOnUiThread(text)

/** Whether the app's manifest asks for [permission]. */
fun Context.isPermissionDeclared(permission: String): Boolean = try {
    // GET_PERMISSIONS fills requestedPermissions. An app that asks for none leaves it null, which
    // gives false, and a failed package lookup lands in the catch.
    packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
        .requestedPermissions?.contains(permission) == true
} catch (e: Exception) {
    false
}

/** Registers a receiver for this app's own broadcasts, with the flag that Android 13 requires. */
fun registerReceiverCompat(
    context: Context, receiver: BroadcastReceiver, filter: IntentFilter, permission: String?, handler: Handler?
): Intent? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away from the receiver. The result is
    // the sticky intent that matched the filter, or null.
    context.registerReceiver(receiver, filter, permission, handler, Context.RECEIVER_NOT_EXPORTED)
} else {
    context.registerReceiver(receiver, filter, permission, handler)
}

/**
 * Renamed for Java, because this extension and the function above share one JVM signature.
 */
@JvmName("registerReceiverCompatExt")
fun Context.registerReceiverCompat(
    receiver: BroadcastReceiver, filter: IntentFilter, permission: String?, handler: Handler?
): Intent? = registerReceiverCompat(this, receiver, filter, permission, handler)

fun Context.getDensity(): Float = resources.displayMetrics.density

/**
 * Adding 0.5 before the truncating toInt rounds to the nearest pixel for non-negative values. For
 * example, 10 dp at density 2.75 is 27.5, plus 0.5 is 28.0, which gives 28.
 */
fun Context.dp2px(dp: Float): Int = (dp * getDensity() + 0.5f).toInt()

fun Context.dp2px(dp: Int): Int = dp2px(dp.toFloat())

fun View.dp2px(dp: Float): Int = context.dp2px(dp)

fun View.dp2px(dp: Int): Int = context.dp2px(dp)

fun Int.dpToPx(context: Context): Int = context.dp2px(this)

fun dp2pixels(context: Context, dp: Int): Int = context.dp2px(dp)

object DensityUtils {
    @JvmStatic fun dp2px(context: Context, dp: Int): Int = context.dp2px(dp)
    @JvmStatic fun dp2px(context: Context, dp: Float): Int = context.dp2px(dp)
    @JvmStatic fun dp2px(view: View, dp: Int): Int = view.dp2px(dp)
    @JvmStatic fun dp2px(view: View, dp: Float): Int = view.dp2px(dp)
    @JvmStatic fun dpToPx(context: Context, dp: Float): Int = context.dp2px(dp)
    @JvmStatic fun dpToPx(view: View, dp: Float): Int = view.dp2px(dp)
}

object ScreenUtil {
    @JvmStatic fun screenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels
    @JvmStatic fun screenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels
}

object LayoutDirectionUtil {
    /** Whether the view has been laid out at least once since it was last attached. */
    @JvmStatic fun isLayoutReady(view: View): Boolean = view.isLaidOut
    @JvmStatic fun isVisible(view: View): Boolean = view.visibility == View.VISIBLE
}

val View.isVisible: Boolean
    get() = visibility == View.VISIBLE

/** Whether the view sits on the right, as a start-side view does in a right-to-left layout. */
fun View.isOnRight(): Boolean = layoutDirection == View.LAYOUT_DIRECTION_RTL

fun Context.getStatusBarHeightInPixel(): Int {
    // The id is looked up by name in the framework's resources. An id of 0 means the dimension is
    // absent, and the height is then 0.
    val id = resources.getIdentifier("status_bar_height", "dimen", "android")
    return if (id > 0) resources.getDimensionPixelSize(id) else 0
}

/** The activity behind this context, unwrapping context wrappers; null when there is none. */
fun Context.findActivity(): Activity? {
    var context: Context? = this
    // An Activity is itself a ContextWrapper, so it is tested before unwrapping. The loop ends at
    // the first base context that is not a wrapper.
    while (context is ContextWrapper) {
        if (context is Activity) return context
        context = context.baseContext
    }
    return null
}

/**
 * The masked size is compared as a number, so both SIZE_LARGE and SIZE_XLARGE count as tablets.
 */
fun isTablet(context: Context): Boolean =
    (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >=
        Configuration.SCREENLAYOUT_SIZE_LARGE

fun Activity?.isFinishingOrDestroyed(): Boolean = this == null || isFinishing || isDestroyed

fun Activity.screenOrientation(): Int = resources.configuration.orientation

/**
 * Runs [create] and then puts the activity's configuration back, since creating a WebView may
 * reset it (for example its locale).
 */
fun <T> Activity.createWithConfigurationRestore(create: () -> T): T {
    // The copy is taken before create runs so the old values survive whatever create changes. If
    // create throws, the exception propagates without the restore.
    val configuration = Configuration(resources.configuration)
    val result = create()
    resources.updateConfiguration(configuration, resources.displayMetrics)
    return result
}

fun Context.overridePendingTransition(enterAnim: Int, exitAnim: Int) {
    (this as? Activity)?.overridePendingTransition(enterAnim, exitAnim)
}

fun Intent.addNewTaskFlag(): Intent = addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

fun Intent.addClearTopFlag(): Intent = addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

/**
 * condition is evaluated once per call. When it is false, the intent comes back unchanged.
 */
fun Intent.addFlagIf(flag: Int, condition: () -> Boolean): Intent = if (condition()) addFlags(flag) else this

/** Lets the intent start an activity from any context, the application's included. */
fun Intent.prepareForStart(): Intent = addNewTaskFlag()

/** Starts the activity, in a new task when [context] is no activity. */
fun Intent.startActivity(context: Context) {
    // A context that is not an Activity has no task to start in, so the new-task flag is added.
    // The flag stays on this intent afterwards.
    if (context !is Activity) addNewTaskFlag()
    context.startActivity(this)
}

fun Intent.startWith(context: Context) = startActivity(context)

/** Puts each value under its own type; null is put as a null string. */
private fun Intent.putExtraPairs(params: Array<out Pair<String, Any?>>): Intent {
    params.forEach { (key, value) ->
        when (value) {
            // Branch order matters: a Bundle is also Parcelable and boxed numbers are
            // Serializable, so the narrower types are tested first. Null goes in as a typed null
            // String, so getStringExtra reads it back as null. Any other value, such as a List, is
            // stored as its toString, and a repeated key keeps the later value.
            null -> putExtra(key, null as String?)
            is String -> putExtra(key, value)
            is Int -> putExtra(key, value)
            is Long -> putExtra(key, value)
            is Boolean -> putExtra(key, value)
            is Float -> putExtra(key, value)
            is Double -> putExtra(key, value)
            is Bundle -> putExtra(key, value)
            is Parcelable -> putExtra(key, value)
            is Serializable -> putExtra(key, value)
            else -> putExtra(key, value.toString())
        }
    }
    return this
}

fun Context.createIntent(cls: Class<*>, vararg params: Pair<String, Any?>): Intent =
    Intent(this, cls).putExtraPairs(params)

object ActivityIntents {
    @JvmStatic
    fun createIntent(context: Context, cls: Class<*>, vararg params: Pair<String, Any?>): Intent =
        context.createIntent(cls, *params)

    // A vararg compiles to an array, so without its own name this overload would clash with the
    // one above on the JVM. It lets Java pass an existing array.
    @JvmStatic
    @JvmName("createIntentOf")
    fun createIntent(context: Context, cls: Class<*>, params: Array<out Pair<String, Any?>>): Intent =
        context.createIntent(cls, *params)
}

/** Creates the directory with its parents when it does not exist yet. */
fun File?.ensureDirExists(): File? = this?.apply { if (!exists()) mkdirs() }

fun File?.isMissing(): Boolean = this == null || !exists()

/** The MIME type from the file's extension; null when it is unknown. */
fun File.getMimeType(): String? =
    MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.lowercase())
        ?: URLConnection.guessContentTypeFromName(name)
