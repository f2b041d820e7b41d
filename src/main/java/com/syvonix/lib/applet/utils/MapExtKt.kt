/*
 * Case-insensitive key presence check for string-keyed maps.
 */
package com.syvonix.lib.applet.utils

fun Map<String, *>.containsKeyIgnoreCase(key: String): Boolean {
   return keys.any { it.equals(key, true) }
}
