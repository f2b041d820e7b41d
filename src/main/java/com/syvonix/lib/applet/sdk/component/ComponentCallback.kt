/*
 * Callbacks through which a component reports its result, content loading, errors and creation.
 */
package com.syvonix.lib.applet.sdk.component

interface ComponentCallback {

    fun onSuccess(result: String)

    fun onContentLoaded()

    fun onError(code: Int, error: String?)

    fun onComponentCreated(componentHolder: ComponentHolder)

}
