/*
 * A single static flag shared by the whole process, on by default.
 */
package com.tencent.tcic;

/**
 * Whether the classroom page's WebView log is on; the page may turn it off.
 */
public class WebViewLogSwitch {
    public static boolean enabled = true;
}
