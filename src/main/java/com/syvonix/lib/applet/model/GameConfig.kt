/*
 * Holds a status-bar flag, default false and only settable inside this class, plus a fixed
 * portrait orientation.
 */
package com.syvonix.lib.applet.model

class GameConfig {
    /**
     * 显示状态栏
     * */
    var showStatusBar: Boolean = false
        private set

    val deviceOrientation: String = "portrait"
}
