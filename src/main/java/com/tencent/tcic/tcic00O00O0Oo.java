package com.tencent.tcic;

/**
 * Switches of the classroom page; the page may turn its WebView log off.
 */
public class tcic00O00O0Oo {
    public static boolean tcic000O00000Oo = true;
}
