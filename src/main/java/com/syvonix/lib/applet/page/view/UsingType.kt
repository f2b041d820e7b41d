/*
 * The capsule's usage icons have exactly these two kinds.
 */
package com.syvonix.lib.applet.page.view

/**
 * What the applet is using, shown as a blinking icon in the capsule.
 */
enum class UsingType {
    LOCATION, RECORD
}
