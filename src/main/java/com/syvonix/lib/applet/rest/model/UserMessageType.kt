/*
 * Holds one description string per privacy permission category and looks up a description by a
 * permission key. Callers pass one of the companion key constants to getPermissionDesc, and the
 * match is exact and case-sensitive.
 */
package com.syvonix.lib.applet.rest.model

/**
 * 用户隐私/个人信息权限
 */
data class UserMessageType(
    val userMes: String,         //个人信息
    val locationMes: String,     //位置信息
    val microphone: String,      //麦克风
    val camera: String,          //摄像头
    val equipmentMes: String,    //设备信息
    val addressBook: String,     //通讯录
    val photoAlbum: String,      //相册
    val calendar: String,        //日历
    val operationLog: String,    //操作日志
    val bluetooth: String,       //蓝牙
    val others: String       //其它
) {
    companion object {
        /**
         * No branch in getPermissionDesc matches UNKNOWN, so passing it returns null.
         */
        const val UNKNOWN = "UNKNOWN"

        const val USER_MES = "userMes"
        const val LOCATION_MES = "locationMes"
        const val MICROPHONE = "microphone"
        const val CAMERA = "camera"
        const val EQUIPMENT_MES = "equipmentMes"
        const val ADDRESS_BOOK = "addressBook"
        const val PHOTO_ALBUM = "photoAlbum"
        const val CALENDAR = "calendar"
        const val OPERATION_LOG = "operationLog"
        const val BLUETOOTH = "bluetooth"
    }

    /**
     * 获取权限描述value
     */
    fun getPermissionDesc(type: String): String? {
        // Each key returns the property of the same name, for example "camera" returns camera. Any
        // other string, including UNKNOWN or "others", returns null, so the others description can
        // only be read through its property.
        return when(type) {
            USER_MES -> userMes
            LOCATION_MES -> locationMes
            MICROPHONE -> microphone
            CAMERA -> camera
            EQUIPMENT_MES -> equipmentMes
            ADDRESS_BOOK -> addressBook
            PHOTO_ALBUM -> photoAlbum
            CALENDAR -> calendar
            OPERATION_LOG -> operationLog
            BLUETOOTH -> bluetooth
            else -> null
        }
    }

}
