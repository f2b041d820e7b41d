/*
 * Names the four room templates; getName gives the lowercase strings the plugin matches against
 * the incoming template argument.
 */
package com.baijiayun.flutter.bjy_liveui_flutter

enum class Template {
    Triple,
    Enterprise,
    Sell,
    Professional;

    fun getName(): String =
        when (this) {
            Triple -> "triple"
            Enterprise -> "enterprise"
            Sell -> "sell"
            Professional -> "professional"
        }
}
