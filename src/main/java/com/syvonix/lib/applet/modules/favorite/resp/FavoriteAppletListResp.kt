package com.syvonix.lib.applet.modules.favorite.resp

import com.syvonix.lib.applet.sdk.model.AppletInfo

/**
 * One page of the user's favourite applets, and how many there are in all.
 */
data class FavoriteAppletListResp(val list: List<AppletInfo>?, val total: Int)
