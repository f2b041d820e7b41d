package com.tencent.tcic;

import android.content.Context;

public class OsManager {
    public Context context;
    public IRequestPermissionController permissionController;

    public void init(Context context) {
        this.context = context;
    }

    public void tcic0000O000000o(IRequestPermissionController controller) {
        this.permissionController = controller;
    }

    /**
     * Opens the system settings through the current screen; without one nothing happens.
     */
    public void tcic000O00000o0(Runnable grantedCallback, Runnable deniedCallback) {
        if (permissionController != null) {
            permissionController.openSystemSetting(grantedCallback, deniedCallback);
        }
    }
}
