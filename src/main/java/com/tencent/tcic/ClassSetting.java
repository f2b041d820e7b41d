/*
 * Holds one process-wide set of classroom media and permission flags (camera, mic, beauty, mirror,
 * mute, banned, drawing, interaction type), which other code reads and writes through plain
 * getters and setters. getInstance creates it lazily, and reset restores the flags for a new
 * session.
 */
package com.tencent.tcic;

import android.util.Log;

public class ClassSetting {
    /**
     * VALUE_UNSET matches the starting value of interactiveType.
     */
    public static final int VALUE_UNSET = -1;
    public static final int VALUE_NONE = 0;
    public static final int VALUE_ONE = 1;
    public static final String TAG = "ClassSetting";
    /**
     * Marked volatile so the double-checked creation in getInstance publishes a fully built object
     * to other threads.
     */
    public static volatile ClassSetting instance;
    /**
     * A one-byte array used only as the monitor for creating the instance.
     */
    public static final byte[] LOCK = new byte[1];
    public boolean front = true;
    public boolean camera;
    public boolean mic;
    public boolean beauty = false;
    public boolean mirror = false;
    public boolean mute = false;
    public boolean banned = false;
    public boolean drawable;
    public int interactiveType = -1;

    /**
     * Uses double-checked locking. The outer check skips the lock once the instance exists, and
     * the inner check stops two threads that both saw null from each creating an instance.
     */
    public static ClassSetting getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new ClassSetting();
                }
            }
        }
        return instance;
    }

    public void setBanned(boolean banned) {
        this.banned = banned;
    }

    public void setBeauty(boolean beauty) {
        this.beauty = beauty;
    }

    public boolean isBeauty() {
        return beauty;
    }

    public void setCamera(boolean camera) {
        Log.i(TAG, "setCamera: " + camera);
        this.camera = camera;
    }

    public boolean isCamera() {
        return camera;
    }

    public void setMic(boolean mic) {
        this.mic = mic;
    }

    public boolean isFront() {
        return front;
    }

    public boolean isMic() {
        return mic;
    }

    public boolean isMute() {
        return mute;
    }

    public boolean isMirror() {
        return mirror;
    }

    /**
     * Restores the field defaults, with front set back to true; drawable and interactiveType are
     * left as they were.
     */
    public void reset() {
        front = true;
        camera = false;
        mic = false;
        beauty = false;
        mirror = false;
        mute = false;
        banned = false;
    }

    @Override
    public String toString() {
        return "ClassroomStatus{"
                + "front=" + front
                + ", camera=" + camera
                + ", mic=" + mic
                + ", beauty=" + beauty
                + ", mirror=" + mirror
                + ", mute=" + mute
                + ", banned=" + banned
                + ", drawable=" + drawable
                + ", interactiveType=" + interactiveType +
                '}';
    }

    public int getInteractiveType() {
        return interactiveType;
    }

    /**
     * True only when the mic is on and the camera is off. For example, mic=true and camera=false
     * gives true, while both on gives false.
     */
    public boolean isMicWithoutCamera() {
        return mic && !camera;
    }

    public void setDrawable(boolean drawable) {
        this.drawable = drawable;
    }

    public void setFront(boolean front) {
        this.front = front;
    }

    public boolean isDrawable() {
        return drawable;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public void setInteractiveType(int interactiveType) {
        this.interactiveType = interactiveType;
    }

    public boolean isBanned() {
        return banned;
    }
}
