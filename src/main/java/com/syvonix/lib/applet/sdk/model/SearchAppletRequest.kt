/*
 * Holds the API server and the search text, and both can be reassigned.
 */
package com.syvonix.lib.applet.sdk.model

data class SearchAppletRequest(var apiServer: String, var text: String)
