/*
 * Holds one entry of the more menu: its id, editable title and image strings, an icon resource
 * int, an optional darkImage, a MoreMenuType and an enabled flag. The secondary constructors all
 * delegate to the primary one, setting image to "" and darkImage to null.
 */
package com.syvonix.lib.applet.page.view.moremenu

data class MoreMenuItem @JvmOverloads constructor(
    val id: String,
    var title: String,
    var image: String,
    val icon: Int,
    var darkImage: String? = null,
    val type: MoreMenuType = MoreMenuType.COMMON,
    val isEnable: Boolean = true
) {
    /**
     * The numeric id is turned into its string form, so 7 becomes "7".
     */
    constructor(id: Int, icon: Int, title: String, isEnable: Boolean = true) : this(
        id.toString(),
        title,
        "",
        icon,
        null,
        MoreMenuType.COMMON,
        isEnable
    )

    constructor(id: String, icon: Int, title: String, isEnable: Boolean = true) : this(
        id,
        title,
        "",
        icon,
        null,
        MoreMenuType.COMMON,
        isEnable
    )

    /**
     * With no icon given, icon is set to -1.
     */
    constructor(id: String, title: String, type: MoreMenuType) : this(
        id,
        title,
        "",
        -1,
        null,
        type,
        true
    )

    constructor(id: String, title: String, type: MoreMenuType, isEnable: Boolean = true) : this(
        id,
        title,
        "",
        -1,
        null,
        type,
        isEnable
    )

    /**
     * The darkImage is given by name so the rest can stay positional and darkImage is always null
     * here.
     */
    constructor(
        id: String,
        title: String,
        image: String,
        icon: Int,
        type: MoreMenuType = MoreMenuType.COMMON,
        isEnable: Boolean = true
    ) : this(
        id,
        title,
        image,
        icon,
        darkImage = null,
        type,
        isEnable
    )
}
