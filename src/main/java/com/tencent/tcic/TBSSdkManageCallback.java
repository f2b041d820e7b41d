/*
 * Two initialisation notices: one when the core finishes, one when the view finishes, the second
 * carrying the isX5 flag.
 */
package com.tencent.tcic;

public interface TBSSdkManageCallback {
    void onCoreInitFinished();

    void onViewInitFinished(boolean isX5);
}
