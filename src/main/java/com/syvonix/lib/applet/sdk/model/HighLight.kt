/*
 * Holds a key and value pair, both of which may be null.
 */
package com.syvonix.lib.applet.sdk.model

data class HighLight(val key: String?, val value: String?)
