/*
 * Carries one entry for a media viewer through a Parcel: its type, URL, optional poster, and menu
 * and autoplay flags. The constructors set type and URL, and optionally the menu flag and poster.
 * autoPlay is set only through its setter and starts false. writeToParcel and the protected Parcel
 * constructor use the same field order.
 */
package com.syvonix.lib.applet.modules.mediaviewer;

import android.os.Parcel;
import android.os.Parcelable;

public class MediaViewerData implements Parcelable {
    /**
     * These are the values meant for type; nothing in this class checks that type is one of them.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    private int type;
    private String url;
    private String poster;
    private boolean showMenu;
    private boolean autoPlay;

    public MediaViewerData(int type, String url) {
        this.type = type;
        this.url = url;
    }

    public MediaViewerData(int type, String url, boolean showMenu) {
        this.type = type;
        this.url = url;
        this.showMenu = showMenu;
    }

    public MediaViewerData(int type, String url, String poster, boolean showMenu) {
        this.type = type;
        this.url = url;
        this.poster = poster;
        this.showMenu = showMenu;
    }

    public String getPoster() {
        return poster;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public boolean isShowMenu() {
        return showMenu;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setPoster(String poster) {
        this.poster = poster;
    }

    public void setShowMenu(boolean showMenu) {
        this.showMenu = showMenu;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor. Each boolean goes out as one byte, 1 or 0,
        // and any non-zero byte reads back as true.
        dest.writeInt(this.type);
        dest.writeString(this.url);
        dest.writeString(this.poster);
        dest.writeByte((byte) (this.showMenu ? 1 : 0));
        dest.writeByte((byte) (this.autoPlay ? 1 : 0));
    }

    protected MediaViewerData(Parcel in) {
        this.type = in.readInt();
        this.url = in.readString();
        this.poster = in.readString();
        this.showMenu = in.readByte() != 0;
        this.autoPlay = in.readByte() != 0;
    }

    /**
     * Used by Parcel to rebuild single instances and arrays of this class.
     */
    public static final Parcelable.Creator<MediaViewerData> CREATOR = new Parcelable.Creator<MediaViewerData>() {
        @Override
        public MediaViewerData createFromParcel(Parcel source) {
            return new MediaViewerData(source);
        }

        @Override
        public MediaViewerData[] newArray(int size) {
            return new MediaViewerData[size];
        }
    };
}
