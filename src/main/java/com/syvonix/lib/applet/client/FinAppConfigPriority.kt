/*
 * Declares the two scopes, GLOBAL first, for callers that choose where a switch is read.
 */
package com.syvonix.lib.applet.client

/**
 * Where a switch of [FinAppConfig] takes effect: [GLOBAL] keeps the global value for every applet;
 * [SPECIFIED] lets a [FinSpecifiedAppletConfig] from the config factory override it per applet.
 */
enum class FinAppConfigPriority {
    GLOBAL,
    SPECIFIED
}
