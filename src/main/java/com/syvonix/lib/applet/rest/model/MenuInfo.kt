/*
 * Gson wrapper for the menu list, which stays null when the field is absent.
 */
package com.syvonix.lib.applet.rest.model

import com.google.gson.annotations.SerializedName

data class MenuInfo(@SerializedName("list") val list: List<MenuInfoItem>?)
