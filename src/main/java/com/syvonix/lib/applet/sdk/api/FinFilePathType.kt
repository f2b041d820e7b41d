/*
 * Names the three kinds of applet folder that a finfile path can resolve into.
 */
package com.syvonix.lib.applet.sdk.api

/**
 * The applet folder a "finfile://" path points into: the user's data, temporary files, or the
 * applet's stored files.
 */
enum class FinFilePathType {
    USR,
    TMP,
    STORE
}
