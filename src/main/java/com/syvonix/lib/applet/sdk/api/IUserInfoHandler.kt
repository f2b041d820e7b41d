/*
 * The user info comes back through the callback, not a return value.
 */
package com.syvonix.lib.applet.sdk.api

/** Hands the applet the host's user info (a JSON object) asynchronously. */
interface IUserInfoHandler {
    fun getUserInfo(callback: IAppletHandler.IAppletCallback)
}
