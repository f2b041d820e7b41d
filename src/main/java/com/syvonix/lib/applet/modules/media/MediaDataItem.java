/*
 * Wraps one shared media entry, held either as a plain Uri or as a ClipData.Item, and builds lists
 * of these entries from an Intent's ClipData or data URI, or from a Bundle's EXTRA_STREAM extra.
 * getFileName and getMimeType resolve their values lazily from the URI and cache them in fields.
 * They retry on later calls while the result is still null, whereas getSize queries the source on
 * every call. filterValid drives this resolution over a list and keeps only entries with a URI, a
 * local path and a size under the limit. Parcel writing and the private Parcel constructor must
 * keep the same field order.
 */
package com.syvonix.lib.applet.modules.media;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syvonix.lib.applet.modules.log.FLog;
import com.syvonix.lib.applet.utils.FileUtils;
import com.syvonix.lib.applet.utils.ResourceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class MediaDataItem implements Parcelable {
    /**
     * Set only by the public constructor or by the parcel; when present it takes precedence over
     * clipItem in getUri.
     */
    private Uri uri;
    /**
     * Cache filled by getMimeType; null means not yet resolved, so a failed lookup is tried again
     * on the next call.
     */
    private String mimeType;
    private ClipData.Item clipItem;
    /**
     * Cache filled by getFileName, with the same rule that null means unresolved as for mimeType.
     */
    private String fileName;

    /**
     * Turns null or empty text into an empty string so the parcel always carries a string;
     * nullIfEmpty undoes this on read.
     */
    private static String toStringOrEmpty(CharSequence text) {
        return TextUtils.isEmpty(text) ? "" : text.toString();
    }

    @NonNull
    private static String emptyIfNull(@Nullable String str) {
        return TextUtils.isEmpty(str) ? "" : str;
    }

    @Nullable
    private static String nullIfEmpty(@Nullable String str) {
        return TextUtils.isEmpty(str) ? null : str;
    }

    /**
     * Used by fromIntent for each ClipData entry; uri stays null, so getUri reads the URI from the
     * wrapped item.
     */
    private MediaDataItem(ClipData.Item clipItem, String mimeType) {
        this.clipItem = clipItem;
        this.mimeType = mimeType;
    }

    public MediaDataItem(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        if (uri != null) {
            return uri;
        } else if (clipItem != null) {
            return clipItem.getUri();
        }

        return null;
    }

    /**
     * For content URIs the provider's display name is used, falling back to the last path segment
     * plus the extension of the resolved MIME type, e.g. segment 42 with image/jpeg gives 42.jpg.
     * For file URIs the name is the last path segment. Any other scheme leaves the name null, and
     * a null result is looked up again on every call.
     */
    public String getFileName(Context context) {
        if (fileName == null && getUri() != null) {
            Uri uri = getUri();
            if (uri != null) {
                if (uri.toString().startsWith("content://")) {
                    fileName = FileUtils.queryDisplayName(context, uri);

                    if (TextUtils.isEmpty(fileName)) {
                        List<String> pathSegments = uri.getPathSegments();
                        // This call may also resolve and cache the item's MIME type as a side
                        // effect.
                        String mimeType = getMimeType(context);
                        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();

                        String extension = mimeTypeMap.getExtensionFromMimeType(mimeType);
                        fileName = pathSegments.get(pathSegments.size() - 1) + "." + extension;
                    }

                } else if (uri.toString().startsWith("file://")) {
                    try {
                        fileName = uri.getLastPathSegment();
                    } catch (Exception e) {
                        Log.e("MediaDataItem", "## getFileName failed " + e.getMessage());
                    }

                    // An empty segment is stored as null so callers see a single value for "no
                    // name".
                    if (TextUtils.isEmpty(fileName)) {
                        fileName = null;
                    }
                }
            }
        }

        return fileName;
    }


    /**
     * The result is not cached. Content URIs read OpenableColumns.SIZE from the first row of a
     * provider query, and file URIs use File.length, which gives 0 for a missing file. Other
     * schemes, an empty cursor or any exception all yield 0.
     */
    public long getSize(Context context) {
        Uri uri = getUri();

        if (uri != null) {
            if (uri.toString()
                    .startsWith("content://")) {
                Cursor returnCursor = null;
                try {
                    returnCursor = context.getContentResolver().query(uri, null, null, null, null);
                    if (returnCursor != null && returnCursor.moveToFirst()) {
                        long size = returnCursor.getLong(returnCursor.getColumnIndex(OpenableColumns.SIZE));
                        return size;
                    }
                } catch (Exception e) {
                    Log.e("MediaDataItem", "cursor.getString " + e.getMessage());
                } finally {
                    if (returnCursor != null) {
                        returnCursor.close();
                    }
                }
            } else if (uri.toString().startsWith("file://")) {
                try {
                    return new File(uri.getPath()).length();
                } catch (Exception e) {
                    Log.e("MediaDataItem", "## getFileName failed " + e.getMessage());
                }
            }
        }

        return 0L;
    }


    /**
     * Each ClipData entry becomes one item wrapping its ClipData.Item, and the intent's data URI
     * is used only when there is no ClipData. A null intent gives an empty list, never null.
     */
    public static List<MediaDataItem> fromIntent(Intent intent) {
        List<MediaDataItem> out = new ArrayList<>();

        if (intent != null) {
            ClipData clipData = intent.getClipData();

            if (clipData != null) {
                List<String> mimeTypes;

                if (clipData.getDescription() != null &&
                        clipData.getDescription().getMimeTypeCount() != 0) {
                    mimeTypes = new ArrayList<>();
                    for (int i = 0; i < clipData.getDescription().getMimeTypeCount(); i++) {
                        mimeTypes.add(clipData.getDescription().getMimeType(i));
                    }

                    if ((1 == mimeTypes.size()) && mimeTypes.get(0).endsWith("/*")) {
                        mimeTypes = null;
                    }
                } else {
                    mimeTypes = null;
                }

                String mimeType;
                int count = clipData.getItemCount();
                for (int i = 0; i < count; i++) {
                    ClipData.Item item = clipData.getItemAt(i);

                    if (mimeTypes != null) {
                        if (i < mimeTypes.size()) {
                            mimeType = mimeTypes.get(i);
                        } else {
                            mimeType = mimeTypes.get(0);
                        }
                        TextUtils.equals(mimeType, "text/uri-list");
                    }

                    // The MIME type is left null so getMimeType resolves it from the URI later.
                    out.add(new MediaDataItem(item, null));
                }
            } else if (intent.getData() != null) {
                out.add(new MediaDataItem(intent.getData()));
            }
        }

        return out;
    }

    /**
     * Tries, in order, FileUtils.getFileTypeFromUri, the ContentResolver's type, and the
     * MimeTypeMap type for the file extension, then stores the lowercased result. Any exception is
     * logged and keeps whatever was found so far, so a null value is looked up again on the next
     * call.
     */
    public String getMimeType(Context context) {
        if (mimeType == null && getUri() != null) {
            try {
                Uri uri = getUri();
                mimeType = FileUtils.getFileTypeFromUri(context, uri);

                if (TextUtils.isEmpty(mimeType)) {
                    mimeType = context.getContentResolver()
                            .getType(uri);
                }

                if (TextUtils.isEmpty(mimeType)) {
                    String filename;
                    //Fetch file's extension from uri
                    if (uri.toString().startsWith("content://"))
                        filename = FileUtils.queryDisplayName(context, uri);
                    else
                        filename = uri.toString();

                        // Takes the text after the last dot, e.g. photo.jpg gives jpg. With no
                        // dot, lastIndexOf returns -1 and the whole name is used as the extension.
                        // A null display name throws here and ends in the catch below.
                        String extension = filename.substring(filename.lastIndexOf(".") + 1);
                        MimeTypeMap mime = MimeTypeMap.getSingleton();
                    mimeType = mime.getMimeTypeFromExtension(extension);
                }
                if (mimeType != null) {
                    mimeType = mimeType.toLowerCase();
                }
            } catch (Exception e) {
                Log.e("MediaDataItem", "Failed to open resource input stream", e);
            }
        }
        return mimeType;
    }

    /**
     * Returns null when there is no bundle or no EXTRA_STREAM key. Otherwise it returns a list,
     * which is empty if the extra holds neither a Uri nor a list; list entries that are not a Uri
     * are skipped.
     */
    public static ArrayList<MediaDataItem> fromBundle(Bundle bundle) {
        if (bundle == null) {
            return null;
        }

        // Set before reading so that the Uri values in the bundle unmarshal with this class
        // loader.
        bundle.setClassLoader(MediaDataItem.class.getClassLoader());
        if (!bundle.containsKey(Intent.EXTRA_STREAM)) {
            return null;
        }

        final ArrayList<MediaDataItem> out = new ArrayList<>();

        try {
            Object sharedContent = bundle.get(Intent.EXTRA_STREAM);

            if (sharedContent instanceof Uri) {
                out.add(new MediaDataItem((Uri) sharedContent));
            } else if (sharedContent instanceof List) {
                final List<Object> sharedArray = (List<Object>) sharedContent;

                for (Object o : sharedArray) {
                    if (o instanceof Uri) {
                        out.add(new MediaDataItem((Uri) o));
                    }
                }
            }
        } catch (Exception e) {
            Log.e("MediaDataItem", "Fail to extract the extra stream: " + e.getMessage());
        }

        return out;
    }


    /**
     * Returns null for a null or empty input. Each item has its name and MIME type resolved, which
     * also caches them on the item. Entries of type text/vnd.android.intent are skipped, and the
     * rest need a URI, a path from FileUtils.getPathFromUri and a size below the limit.
     */
    public static ArrayList<MediaDataItem> filterValid(Context context, List<MediaDataItem> items) {
        if (items != null && !items.isEmpty()) {
            ArrayList<MediaDataItem> validedItems = new ArrayList<>();
            String mimeType;
            for (MediaDataItem item : items) {
                String fileName = item.getFileName(context);

                mimeType = item.getMimeType(context);
                if (mimeType == null) {
                    mimeType = "";
                }

                if ("text/vnd.android.intent".equals(mimeType)) {
                    // Do not manage this kind of intent
                    Log.e("MediaDataItem", "Unsupported mime type: " + mimeType + ", skip " + fileName);
                } else if ((item.getUri() != null) || !("text/plain".equals(mimeType) || "text/html".equals(mimeType)) && item.getUri() != null) {
                    String videoPath = FileUtils.getPathFromUri(context, item.getUri());
                    if (videoPath != null) {
                        // 1024 * 1024 * 1024 is 2^30 and still fits in an int; multiplying by
                        // 1024L widens the result to long, giving 1,099,511,627,776 bytes. A size
                        // of 0 from a failed lookup passes this check.
                        if (item.getSize(context) >= (1024 * 1024 * 1024 * 1024L)) {
                            FLog.d("MediaDataItem", "file is too large");
                        } else {
                            validedItems.add(item);
                        }
                    } else {
                        FLog.d("MediaDataItem", "file not found");
                    }
                }
            }

            return validedItems;
        } else {
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes uri, mimeType, the clip item's text, HTML text and URI, then fileName. The Parcel
     * constructor reads them in this exact order, and null strings go out as empty strings that it
     * turns back into null.
     */
    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeParcelable(uri, 0);
        dest.writeString(emptyIfNull(mimeType));

        if (clipItem == null) {
            // Placeholders keep the slot count fixed when there is no clip item, so the reader
            // stays aligned.
            dest.writeString("");
            dest.writeString("");
            dest.writeParcelable(null, 0);
        } else {
            dest.writeString(toStringOrEmpty(clipItem.getText()));
            dest.writeString(toStringOrEmpty(clipItem.getHtmlText()));
            dest.writeParcelable(clipItem.getUri(), 0);
        }

        dest.writeString(emptyIfNull(fileName));
    }

    public static final Creator CREATOR = new Creator() {
        public MediaDataItem createFromParcel(Parcel source) {
            return new MediaDataItem(source);
        }

        public MediaDataItem[] newArray(int size) {
            return new MediaDataItem[size];
        }
    };

    private MediaDataItem(@NonNull Parcel in) {
        uri = in.readParcelable(Uri.class.getClassLoader());
        mimeType = nullIfEmpty(in.readString());
        String text = nullIfEmpty(in.readString());
        String htmlText = nullIfEmpty(in.readString());
        Uri plainTextUri = in.readParcelable(Uri.class.getClassLoader());

        // The clip item is rebuilt only if one of its three parts survived; only text, HTML text
        // and URI travel through the parcel, so the item's intent is not restored.
        if ((!TextUtils.isEmpty(text)) ||
                !TextUtils.isEmpty(htmlText) ||
                (plainTextUri) != null) {
            clipItem = new ClipData.Item(
                    text,
                    htmlText,
                    null,
                    plainTextUri);
        }

        fileName = nullIfEmpty(in.readString());
    }
}
