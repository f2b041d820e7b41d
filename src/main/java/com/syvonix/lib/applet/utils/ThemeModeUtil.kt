/*
 * Maps UIConfig.themeStyle to light or dark: 0 forces light, 1 forces dark, and 2 follows the
 * host's or the system's night mode. configActivityDarkMode applies this per activity, and the
 * home activity records the host night mode by applet id for the applet's other activities.
 * checkSystemThemeModeChange compares the current system theme with the one saved in shared
 * preferences and notifies the applet when it has changed.
 */
package com.syvonix.lib.applet.utils

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.service.AppService
import org.json.JSONObject

object ThemeModeUtil {

    private const val KEY_THEME_MODE = "theme_mode"
    private const val KEY_JSON_THEME = "__theme__"
    private const val EVENT_NOTIFY_THEME_CHANGE = "onThemeUpdate"

    const val LIGHT = "light"
    const val DARK = "dark"

    private val TAG = this::class.java.simpleName

    @JvmStatic
    fun configActivityDarkMode(
        activity: AppCompatActivity,
        uiConfig: FinAppConfig.UIConfig?,
        homeAppId: String? = null
    ) {
        val themeStyleMode = getThemeStyleMode(uiConfig)
        FLog.d(TAG, "activity:${activity.javaClass.simpleName} ; configActivityDarkMode: $themeStyleMode ; uiConfig: ${gSon.toJson(uiConfig)}")
        // Any themeStyle other than 0, 1 or 2 matches no branch and leaves the activity's night
        // mode untouched.
        when (themeStyleMode) {
            0 -> {
                activity.setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
            1 -> {
                activity.setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
            2 -> {
                // The home activity needs a non-null homeAppId here, because the host night mode
                // (or the default, if the intent lacks hostAppNightMode) is stored under that id.
                val nightMode = if (activity is FinAppHomeActivity) {
                    activity.intent.getIntExtra("hostAppNightMode", AppCompatDelegate.getDefaultNightMode()).also {
                        hostNightModeMap[homeAppId!!] = it
                    }
                } else {
                    // Other activities read the value recorded by their applet's home activity; a
                    // missing or unknown fin_app_id falls back to the default night mode.
                    val appId = activity.intent.getStringExtra("fin_app_id")
                    hostNightModeMap[appId] ?: AppCompatDelegate.getDefaultNightMode()
                }
                activity.setLocalNightMode(nightMode)
            }
        }
    }

    private fun AppCompatActivity.setLocalNightMode(nightMode: Int) {
        val defaultNightMode = AppCompatDelegate.getDefaultNightMode()
        FLog.d(TAG, "setLocalNightMode: $nightMode, defaultNightMode: $defaultNightMode")
        // A mode equal to the global default is not applied locally, and any local mode set
        // earlier is then left as it was.
        if (nightMode != defaultNightMode) {
            delegate.localNightMode = nightMode
        }
    }

    /**
     * 宿主应用的夜间模式，按小程序 id 记录
     */
    private val hostNightModeMap = hashMapOf<String, Int>()

    /**
     * 获取 BottomSheet 的风格样式
     */
    @JvmStatic
    fun getBottomSheetStyle(uiConfig: FinAppConfig.UIConfig?, context: Context) =
        if (isNeedSetDarkMode(uiConfig, context)) R.style.FinAppletTheme_BottomSheet_Dark else R.style.FinAppletTheme_BottomSheet


    /**
     * 获取主题模式配置
     * @param config 包含 __theme__ 字段的配置
     */
    @JvmStatic
    fun getThemeModeConfig(context: Context, config: JSONObject) = FinAppEnv.finAppConfig.uiConfig?.let { uiConfig ->
        config.optJSONObject(KEY_JSON_THEME)?.run {
            // Uses the global FinAppEnv UI config, not a caller's, and yields null when that
            // config or the __theme__ object is absent.
            if (isNeedSetDarkMode(uiConfig, context)) {
                optJSONObject(DARK)
            } else {
                optJSONObject(LIGHT)
            }
        }
    }

    /**
     * A null config counts as mode 0, so it gets the light theme.
     */
    internal fun getThemeStyleMode(uiConfig: FinAppConfig.UIConfig?): Int {
        if (uiConfig==null){
            return 0
        }
        return uiConfig.themeStyle
    }


    /**
     * 是否需要设置为暗黑模式
     */
    @JvmStatic
    fun isNeedSetDarkMode(uiConfig: FinAppConfig.UIConfig?, context: Context): Boolean {
        // Unlike configActivityDarkMode, mode 2 here checks the given context's system uiMode
        // rather than the recorded host night mode.
        val themeStyleMode = getThemeStyleMode(uiConfig)
        //强制暗黑模式 或者跟随系统时系统也是黑暗模式
        return themeStyleMode == 1 || (themeStyleMode == 2 && getCurrentThemeMode(
            context
        ) == DARK)
    }

    /**
     * 是否跟随系统主题
     */
    @JvmStatic
    fun isThemeStyleAuto(uiConfig: FinAppConfig.UIConfig?):Boolean{
        return getThemeStyleMode(uiConfig) == 2
    }

    /**
     * 是否需要跟随系统配置
     */
    @JvmStatic
    @Deprecated("使用 isNeedSetDarkMode 判断现在需要设置的主题模式或者isThemeStyleAuto判断是不是跟随系统。" +
            " 之前的版本此方法false代表设置为浅色，现在false.是可以指定设置暗黑或者浅色")
    fun isAutoAdapterDarkMode(uiConfig: FinAppConfig.UIConfig?): Boolean {
        return isThemeStyleAuto(uiConfig)
    }

    @JvmStatic
    fun getNightModeString(uiMode: Int) = when (uiMode and Configuration.UI_MODE_NIGHT_MASK) {
        Configuration.UI_MODE_NIGHT_NO -> "NO"
        Configuration.UI_MODE_NIGHT_YES -> "YES"
        Configuration.UI_MODE_NIGHT_UNDEFINED -> "UNDEFINED"
        else -> "Unknown"
    }

    /**
     * 获取当前系统主题
     */
    @JvmStatic
    fun getCurrentThemeMode(context: Context): String {
        val currentUiMode = context.resources.configuration.uiMode
        return if (currentUiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) DARK else LIGHT
    }

    /**
     * 获取缓存的系统主题
     */
    @JvmStatic
    fun getStoredThemeMode(context: Context): String {
        // Uses a preferences file named after the package and returns an empty string when no
        // theme has been stored yet.
        return context.getSharedPreferences(
            context.packageName,
            Context.MODE_PRIVATE
        ).getString(KEY_THEME_MODE, null) ?: ""
    }

    /**
     * 缓存主题
     */
    @JvmStatic
    fun storeThemeMode(context: Context, themeMode: String) {
        val editor = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).edit()
        editor.putString(KEY_THEME_MODE, themeMode)
        editor.apply()
    }

    /**
     * 开启暗黑模式时检测系统主题是否变化，变化时通知小程序
     */
    @JvmStatic
    fun checkSystemThemeModeChange(context: Context, appService: AppService, appConfig: AppConfig) {
        if (!appConfig.darkMode) {
            return
        }

        val themeMode =
            getCurrentThemeMode(context)
        val storedThemeMode = getStoredThemeMode(context)
        // An empty stored value leaves nothing to compare with, so no event is sent. For example,
        // stored light and current dark publishes onThemeUpdate with {"theme":"dark"}.
        if (storedThemeMode.isNotEmpty() && themeMode != storedThemeMode) {
            val eventParams = JSONObject().apply {
                put("theme", themeMode)
            }
            appService.publishCallback(EVENT_NOTIFY_THEME_CHANGE, eventParams.toString())
        }

        // The theme is saved on every call that passes the darkMode check, so the next comparison
        // is against this latest theme.
        storeThemeMode(context, themeMode)
    }

}
