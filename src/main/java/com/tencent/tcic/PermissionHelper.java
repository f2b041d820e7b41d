/*
 * Forwards microphone, camera and system-settings requests to a pluggable
 * IRequestPermissionController, passing the caller's ok and cancel callbacks through unchanged;
 * with no controller set, every request is dropped and neither callback runs.
 */
package com.tencent.tcic;

import android.content.Context;

public class PermissionHelper {
    public IRequestPermissionController controller;
    public Context context;

    public void setContext(Context context) {
        this.context = context;
    }


    public PermissionHelper() {
    }

    public void requestMicrophonePermission(final Runnable ok, final Runnable cancel) {
        if (controller != null) {
            controller.requestMicrophonePermission(ok, cancel);
        }
    }
    
    public void openSystemSettings(Runnable ok, Runnable cancel){
        if (controller != null) {
            controller.openSystemSetting(ok, cancel);
        }
    }
    
    
    public void requestCameraPermission(Runnable ok, Runnable cancel) {
        if (controller != null) {
            controller.requestCameraPermission(ok, cancel);
        }
    }


    /**
     * May be replaced or cleared with null at any time; each request reads the field when it is
     * made.
     */
    public void setController(IRequestPermissionController controller) {
        this.controller = controller;
    }

}
