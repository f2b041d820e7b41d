/*
 * Opens content behind a Uri. The MIME type comes from the caller, else the content resolver, else
 * the URL's file extension; the app then grants itself read access and opens an input stream, and
 * any failure is logged and yields null. getFilePath uses that open only as a readability check,
 * closing the stream before mapping the Uri to a path.
 */
package com.syvonix.lib.applet.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.InputStream;

public class ResourceUtils {

    public static ResourceStream openResourceStream(Context context, Uri uri, String mimeType) {
        try {

            if (TextUtils.isEmpty(mimeType)) {
                mimeType = context.getContentResolver().getType(uri);

                if (mimeType == null) {
                    // The URL is lowercased first because MimeTypeMap's extension lookup is
                    // case-sensitive and keyed on lowercase extensions.
                    String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString().toLowerCase());
                    if (extension != null) {
                        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    }
                }
            }

            context.grantUriPermission(context.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

            return new ResourceStream(context.getContentResolver().openInputStream(uri), mimeType);
        } catch (Exception e) {
            Log.e("ResourceUtils", "Failed to open resource input stream", e);
            return null;
        }
    }

    /**
     * The path of the resource behind uri, or null when it can't be opened.
     */
    public static String getFilePath(Context context, Uri uri, String mimeType) {
        ResourceStream stream = openResourceStream(context, uri, mimeType);
        if (stream == null || stream.inputStream == null) {
            return null;
        }
        // The stream only proves the Uri can be opened, so it is closed here to avoid leaking it.
        IoUtils.closeQuietly(stream.inputStream);
        return FileUtils.getPathFromUri(context, uri);
    }

    public static class ResourceStream {
        public InputStream inputStream;

        public ResourceStream(InputStream inputStream, String mimeType) {
            this.inputStream = inputStream;
        }
    }
}
