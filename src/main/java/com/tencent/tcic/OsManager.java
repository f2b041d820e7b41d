/*
 * Keeps the app context from init and the screen set as permission controller, and forwards
 * openSystemSetting to that screen with its callbacks. A later setPermissionController replaces
 * the earlier screen.
 */
package com.tencent.tcic;

import android.content.Context;

public class OsManager {
    public Context context;
    public IRequestPermissionController permissionController;

    public void init(Context context) {
        this.context = context;
    }

    public void setPermissionController(IRequestPermissionController controller) {
        this.permissionController = controller;
    }

    /**
     * Opens the system settings through the current screen; without one nothing happens.
     */
    public void openSystemSetting(Runnable grantedCallback, Runnable deniedCallback) {
        if (permissionController != null) {
            permissionController.openSystemSetting(grantedCallback, deniedCallback);
        }
    }
}
