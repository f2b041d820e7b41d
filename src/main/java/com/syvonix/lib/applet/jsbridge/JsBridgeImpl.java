package com.syvonix.lib.applet.jsbridge;

/**
 * The bridge an API registry is built for; each web page supplies how results reach it.
 */
public abstract class JsBridgeImpl implements IJSBridge {
}
