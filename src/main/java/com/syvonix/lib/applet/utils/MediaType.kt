/*
 * Selects whether saving uses the image or the video media collection.
 */
package com.syvonix.lib.applet.utils

enum class MediaType {
    IMAGE, VIDEO
}
