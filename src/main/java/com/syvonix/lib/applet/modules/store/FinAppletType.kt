/*
 * Maps applet type strings to constants; parse matches each value exactly and case-sensitively, so
 * "remoteDebug" gives REMOTE_DEBUG while "remote_debug" or "" throws IllegalArgumentException.
 */
package com.syvonix.lib.applet.modules.store

enum class FinAppletType(val value: String) {
    TRIAL("trial"),
    TEMPORARY("temporary"),
    REMOTE_DEBUG("remoteDebug"),
    REVIEW("review"),
    RELEASE("release"),
    DEVELOPMENT("development");

    companion object {
        @JvmStatic
        fun parse(value: String): FinAppletType {
            return when(value) {
                TRIAL.value -> TRIAL
                TEMPORARY.value -> TEMPORARY
                REMOTE_DEBUG.value -> REMOTE_DEBUG
                REVIEW.value -> REVIEW
                RELEASE.value -> RELEASE
                DEVELOPMENT.value -> DEVELOPMENT
                else -> throw IllegalArgumentException("No enum constant ${FinAppletType::class.java}(value = $value)")
            }
        }
    }
}
