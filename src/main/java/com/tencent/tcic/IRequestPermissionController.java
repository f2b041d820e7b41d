/*
 * Each request reports its outcome by running either grantedCallback or deniedCallback, and
 * openSystemSetting takes the same pair.
 */
package com.tencent.tcic;

/**
 * The screen that can ask the user for a permission, or send them to the system settings.
 */
public interface IRequestPermissionController {
    void requestMicrophonePermission(Runnable grantedCallback, Runnable deniedCallback);

    void requestCameraPermission(Runnable grantedCallback, Runnable deniedCallback);

    void openSystemSetting(Runnable grantedCallback, Runnable deniedCallback);
}
