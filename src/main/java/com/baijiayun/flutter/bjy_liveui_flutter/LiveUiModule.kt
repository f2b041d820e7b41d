/*
 * Provides extension functions on Context that open a live room in one of four UI SDKs, each
 * entered either by join code or by room ID plus sign. The code variants build a join-code model
 * from the code and user name. The sign variants parse the room ID into a Long and build the user
 * from the Dart map through parseUserModel. The plugin chooses which function to call from the
 * template name.
 */
package com.baijiayun.flutter.bjy_liveui_flutter

import android.content.Context
import com.baijiayun.groupclassui.InteractiveClassUI
import com.baijiayun.live.ui.LiveSDKWithUI
import com.baijiayun.livebase.context.LPConstants
import com.baijiayun.livebase.models.LPJoinCodeEnterRoomModel
import com.baijiayun.livebase.models.LPSignEnterRoomModel
import com.baijiayun.livebase.models.LPUserModel
import com.baijiayun.liveshow.ui.LiveShowSDKWithUI
import com.baijiayun.liveuiee.LiveEESDKWithUI

fun Context.startLiveTripleTemplateWithCode(code: String, userName: String) {
    LiveSDKWithUI.enterRoom(
        this,
        LPJoinCodeEnterRoomModel(code, userName)
    )
}

/**
 * roomId.toLong() turns "12345" into 12345L, and throws NumberFormatException for a non-numeric
 * string such as "abc".
 */
fun Context.startLiveTripleTemplateWithSign(roomId: String, sign: String, userInfo: HashMap<String, Any?>) {
    LiveSDKWithUI.enterRoom(
        this,
        LPSignEnterRoomModel(roomId.toLong(), parseUserModel(userInfo), sign)
    )
}

fun Context.startLiveEETemplateWithCode(code: String, userName: String) {
    LiveEESDKWithUI.enterRoom(
        this,
        LPJoinCodeEnterRoomModel(code, userName)
    )
}

fun Context.startLiveEETemplateWithSign(roomId: String, sign: String, userInfo: HashMap<String, Any?>) {
    LiveEESDKWithUI.enterRoom(
        this,
        LPSignEnterRoomModel(roomId.toLong(), parseUserModel(userInfo), sign)
    )
}

fun Context.startLiveSellTemplateWithCode(code: String, userName: String) {
    LiveShowSDKWithUI.enterRoom(
        this,
        LPJoinCodeEnterRoomModel(code, userName)
    )
}

fun Context.startLiveSellTemplateWithSign(roomId: String, sign: String, userInfo: HashMap<String, Any?>) {
    LiveShowSDKWithUI.enterRoom(
        this,
        LPSignEnterRoomModel(roomId.toLong(), parseUserModel(userInfo), sign)
    )
}

fun Context.startProfessionalLiveTemplateWithCode(code: String, userName: String) {
    InteractiveClassUI.enterRoom(
        this,
        LPJoinCodeEnterRoomModel(code, userName)
    )
}

fun Context.startProfessionalLiveTemplateWithSign(roomId: String, sign: String, userInfo: HashMap<String, Any?>) {
    InteractiveClassUI.enterRoom(
        this,
        LPSignEnterRoomModel(roomId.toLong(), parseUserModel(userInfo), sign)
    )
}

/**
 * Missing keys leave name, number and avatar null, and default type to LPUserType.from(0) and
 * groupId to 0. For example, {"name":"A","type":2} gives name "A", type from(2) and groupId 0. A
 * value of the wrong kind, such as type sent as a String, fails the cast with ClassCastException.
 */
private fun parseUserModel(userInfo: HashMap<String, Any?>): LPUserModel =
    LPUserModel().apply {
        name = userInfo["name"] as String?
        number = userInfo["number"] as String?
        type = LPConstants.LPUserType.from(userInfo["type"] as Int? ?: 0)
        avatar = userInfo["avatar"] as String?
        groupId = userInfo["groupId"] as Int? ?: 0
    }
