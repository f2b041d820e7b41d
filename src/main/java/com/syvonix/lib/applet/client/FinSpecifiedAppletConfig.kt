/*
 * Produces a per-applet variant of a FinAppConfig. A Builder collects optional overrides for
 * screenshots, watermark and the back-home button, and merge applies them, together with header,
 * onto a copy of a given config. An override is applied only when it is set and the matching
 * priority in the source config is not GLOBAL.
 */
package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.modules.common.gSon

/**
 * 小程序指定配置接口，通常用于为指定的applet指定配置信息。
 */
class FinSpecifiedAppletConfig private constructor(builder: Builder) {

    private val enableScreenShot: Boolean? = builder.enableScreenShot
    private val enableWatermark: Boolean? = builder.enableWatermark
    private val header: Map<String, String>? = builder.header
    private val isHideBackHome: Boolean? = builder.isHideBackHome

    /**
     * Returns null for a null input; otherwise returns the overridden copy and leaves the passed
     * config unchanged.
     */
    internal fun merge(finAppConfig: FinAppConfig?): FinAppConfig? {
        if (finAppConfig == null) {
            return null
        }
        // A Gson serialize-and-parse round trip yields a separate object, so the setters below do
        // not touch the caller's config.
        val copy = gSon.fromJson(gSon.toJson(finAppConfig), FinAppConfig::class.java)
        if (finAppConfig.screenShotPriority != FinAppConfigPriority.GLOBAL && enableScreenShot != null) {
            copy.setEnableScreenShot(enableScreenShot)
        }
        if (finAppConfig.watermarkPriority != FinAppConfigPriority.GLOBAL && enableWatermark != null) {
            copy.setEnableWatermark(enableWatermark)
        }
        if (finAppConfig.headerPriority != FinAppConfigPriority.GLOBAL && header != null) {
            copy.setHeader(header)
        }
        val uiConfig = finAppConfig.uiConfig
        // Priority is read from the original uiConfig, and the copy's uiConfig is then used
        // directly.
        if (uiConfig != null && uiConfig.isHideBackHomePriority != FinAppConfigPriority.GLOBAL && isHideBackHome != null) {
            copy.uiConfig.setHideBackHome(isHideBackHome)
        }
        return copy
    }

    class Builder {

        /**
         * A null value in any of these fields means that setting is not overridden.
         */
        var isHideBackHome: Boolean? = null
        var enableScreenShot: Boolean? = null
        var enableWatermark: Boolean? = null
        var header: Map<String, String>? = null

        /**
         * 设置返回Home按钮是否隐藏
         */
        fun setIsHideBackHome(hide: Boolean?): Builder {
            this.isHideBackHome = hide
            return this
        }

        /**
         * 设置截屏分享
         */
        @JvmName("enableScreenShot")
        fun setEnableScreenShot(enable: Boolean?): Builder {
            this.enableScreenShot = enable
            return this
        }


        /**
         * 是否启用水印
         */
        @JvmName("enableWatermark")
        fun setEnableWatermark(enable: Boolean?): Builder {
            this.enableWatermark = enable
            return this
        }

        fun build(): FinSpecifiedAppletConfig {
            return FinSpecifiedAppletConfig(this)
        }
    }

}
