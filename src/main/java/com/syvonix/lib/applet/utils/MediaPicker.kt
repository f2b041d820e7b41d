/*
 * Opens a system picker for images, videos or both, whose result later arrives in the activity's
 * onActivityResult under the given request code. onSuccess means only that the picker was
 * launched, not that anything was chosen. Any Exception raised while building or starting the
 * intent, such as when no app handles it, is logged and reported through onError.
 */
package com.syvonix.lib.applet.utils

import android.app.Activity
import android.content.Intent
import com.syvonix.lib.applet.modules.log.FLog

object MediaPicker {

    fun pickImage(
        activity: Activity,
        multiple: Boolean,
        requestCode: Int,
        onSuccess: (() -> Unit)?,
        onError: (() -> Unit)?
    ) {
        try {
            val intent = Intent(Intent.ACTION_PICK)
            // setTypeAndNormalize lower-cases the MIME type and clears any data URI on the intent.
            intent.setTypeAndNormalize("image/*")
            intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*"))
            // Allowing multiple items is a request to the picker, which may still return only one.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple)
            activity.startActivityForResult(intent, requestCode)
            onSuccess?.invoke()
        } catch (e: Exception) {
            FLog.e("MediaPickerUtil", null, e)
            onError?.invoke()
        }
    }

    fun pickImageOrVideo(
        activity: Activity,
        multiple: Boolean,
        requestCode: Int,
        onSuccess: (() -> Unit)?,
        onError: (() -> Unit)?
    ) {
        try {
            val mimeTypeArray = listOf("image/*", "video/*")
            // GET_CONTENT is used here because one type string cannot name two groups. The type
            // joins both patterns with a comma, while EXTRA_MIME_TYPES lists them one by one.
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = mimeTypeArray.joinToString(",")
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypeArray.toTypedArray())
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple)
            activity.startActivityForResult(intent, requestCode)
            onSuccess?.invoke()
        } catch (e: Exception) {
            FLog.e("MediaPickerUtil", null, e)
            onError?.invoke()
        }
    }

    fun pickVideo(
        activity: Activity,
        multiple: Boolean,
        requestCode: Int,
        onSuccess: (() -> Unit)?,
        onError: (() -> Unit)?
    ) {
        try {
            val intent = Intent(Intent.ACTION_PICK)
            intent.setTypeAndNormalize("video/*")
            intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("video/*"))
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple)
            activity.startActivityForResult(intent, requestCode)
            onSuccess?.invoke()
        } catch (e: Exception) {
            FLog.e("MediaPickerUtil", null, e)
            onError?.invoke()
        }
    }
}
