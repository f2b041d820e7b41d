/*
 * Holds the host app's settings for the applet runtime: server credentials and the store list,
 * user identity, UI look, logging, process limits, web view options and the class names of
 * pluggable handlers. Callers fill a Builder whose setters trim, clamp or normalise their input.
 * build() then adds a default store entry made from the key, secret and API URL, and passes itself
 * to the private constructor, which copies the builder's fields through update(). The config keeps
 * its builder, so FinAppConfig.update() or Builder.update() can re-copy changed builder values
 * later, and each such pass runs the optional onUpdate listener. UIConfig groups view styling and
 * menu switches, and the builder and config share the same UIConfig object by reference.
 */
package com.syvonix.lib.applet.client;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.anim.AnimKt;
import com.syvonix.lib.applet.anim.FadeInAnim;
import com.syvonix.lib.applet.api.account_info.AbsOfflineAccountInfoFactory;
import com.syvonix.lib.applet.interfaces.IAppletConfigFactory;
import com.syvonix.lib.applet.interfaces.IFinWatermarkFactory;
import com.syvonix.lib.applet.interfaces.NavigateDelegate;
import com.syvonix.lib.applet.modules.applet_scope.factory.ScopeDialogCustomHandler;
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage;
import com.syvonix.lib.applet.modules.ext.StringExtKt;
import com.syvonix.lib.applet.modules.log.FLog;
import com.syvonix.lib.applet.modules.log_delegate.IAppletLogDelegate;
import com.syvonix.lib.applet.modules.log_delegate.IAppletPerformanceRecordDelegate;
import com.syvonix.lib.applet.modules.offline_package.AbsOfflinePackageFactory;
import com.syvonix.lib.applet.modules.shortcut.ShortcutHandler;
import com.syvonix.lib.applet.modules.userprofile.IUserProfileHandler;
import com.syvonix.lib.applet.sdk.api.AboutAppletHandler;
import com.syvonix.lib.applet.sdk.api.AppletWebViewLoadHandler;
import com.syvonix.lib.applet.sdk.api.IAppJsonHandler;
import com.syvonix.lib.applet.sdk.api.IAppletNetWorkConfigHandler;
import com.syvonix.lib.applet.sdk.api.IAppletNetWorkRequestHandler;
import com.syvonix.lib.applet.sdk.api.IAppletPerformanceManager;
import com.syvonix.lib.applet.sdk.api.IAuthInfoHandler;
import com.syvonix.lib.applet.sdk.api.IAuthRequestHandler;
import com.syvonix.lib.applet.sdk.api.IAuthResultHandler;
import com.syvonix.lib.applet.sdk.api.IInitConfigVerifyHandler;
import com.syvonix.lib.applet.sdk.api.IPrivacyHandler;
import com.syvonix.lib.applet.sdk.api.IScopeSettingHandler;
import com.syvonix.lib.applet.sdk.api.IScopeStatusChangeHandler;
import com.syvonix.lib.applet.sdk.api.IShareAppletHandler;
import com.syvonix.xlog.XLogLevel;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Settings are read through getters. Most fields are copied from the builder, so a setting changed
 * there is picked up by the next update(). The few setters on this class write their field
 * directly, and the next update() overwrites those fields with the builder's values.
 */
public class FinAppConfig {
    /**
     * Debug mode choices. When only the deprecated boolean flag is given, update() turns a null or
     * Undefined mode into Enable or Disable, so an Undefined result means neither setting was
     * supplied.
     */
    public enum AppletDebugMode {
        appletDebugModeUndefined,  // 未设置，跟随其它的debug设置
        appletDebugModeDisable,    // 强制关闭remote debug
        appletDebugModeEnable,     // 强制开启remote debug
        appletDebugModeForbidden,  // 禁止小程序使用remote debug
        appletDebugModeForbiddenRelease, // 禁止小程序使用remote debug（含正式版）
    }

    /**
     * Mutable holder for visual and menu options. Nested config objects are created eagerly, so
     * their getters return an object until a setter replaces it. Getters hand out the live object,
     * so changing its public fields changes this UIConfig in place, and with it every config that
     * shares it.
     */
    public static class UIConfig {
        /**
         * DEFAULT and LIGHT share the value 0, so a style read back from getThemeStyle cannot tell
         * the two apart. DARK and AUTO have their own values.
         */
        public static final int THEME_STYLE_DEFAULT = 0;
        public static final int THEME_STYLE_LIGHT = 0;
        public static final int THEME_STYLE_DARK = 1;
        public static final int THEME_STYLE_AUTO = 2;

        /**
         * Marker with SOURCE retention and no members. It documents which int constants belong to
         * a parameter, but it is discarded at compile time and enforces nothing, so any int still
         * compiles where it is used.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface ThemeStyle {
        }

        /*
        右上胶囊菜单更多按钮功能选择
         */
        public static final int MORE_MENU_DEFAULT = 0;// 跟随普通功能菜单
        public static final int MORE_MENU_NORMAL = 1;// 打开普通功能菜单
        public static final int MORE_MENU_PAGE = 2;// 打开应用号页面

        /**
         * The first two constants reuse the platform ActivityInfo values, so they can be passed
         * straight to an activity's orientation setting.
         */
        public static final int SCREEN_ORIENTATION_UNSPECIFIED = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        public static final int SCREEN_ORIENTATION_PORTRAIT = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        public static final int SCREEN_ORIENTATION_LANDSCAPE = 11;

        /**
         * Same kind of source-only marker as ThemeStyle, here for the MORE_MENU_* values taken by
         * setMoreMenuStyle.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface MoreMenuStyle {
        }

        /**
         * Border and background style for an image; UIConfig uses one for the more-menu logo. The
         * fields are public, so they can be edited after construction without calling a setter.
         */
        public static class ImageViewConfig {
            public float borderCornerRadius;
            public float borderWidth;
            public int borderColor;
            public int backgroundColor;

            public ImageViewConfig(float borderCornerRadius, float borderWidth, int borderColor, int backgroundColor) {
                this.borderCornerRadius = borderCornerRadius;
                this.borderWidth = borderWidth;
                this.borderColor = borderColor;
                this.backgroundColor = backgroundColor;
            }
        }

        /**
         * Text sizes, colours and images for the authorisation view. Each item has a light and a
         * dark variant so the view can choose one by theme. Defaults are set inline and every
         * field is public.
         */
        public static class AuthViewConfig {
            /**
             * Normal and pressed appearance of one authorisation button. The constructor takes
             * seven values in declaration order, and most of them are ints, so swapping two colour
             * arguments still compiles and only shows up on screen.
             */
            public static class AuthButtonConfig {
                public float cornerRadius;
                public int normalBackgroundColor;
                public int pressedBackgroundColor;
                public int normalBorderColor;
                public int pressedBorderColor;
                public int normalTextColor;
                public int pressedTextColor;

                public AuthButtonConfig(float cornerRadius, int normalBackgroundColor, int pressedBackgroundColor, int normalBorderColor, int pressedBorderColor, int normalTextColor, int pressedTextColor) {
                    this.cornerRadius = cornerRadius;
                    this.normalBackgroundColor = normalBackgroundColor;
                    this.pressedBackgroundColor = pressedBackgroundColor;
                    this.normalBorderColor = normalBorderColor;
                    this.pressedBorderColor = pressedBorderColor;
                    this.normalTextColor = normalTextColor;
                    this.pressedTextColor = pressedTextColor;
                }
            }

            public float appletNameTextSize = 16.0f;
            public int appletNameLightColor = 0xff222222;
            public int appletNameDarkColor = 0xffd0d0d0;

            public float authorizeTitleTextSize = 17.0f;
            public int authorizeTitleLightColor = 0xff222222;
            public int authorizeTitleDarkColor = 0xffd0d0d0;

            public float authorizeDescriptionTextSize = 14.0f;
            public int authorizeDescriptionLightColor = 0xff666666;
            public int authorizeDescriptionDarkColor = 0xff5c5c5c;

            public int authorizeSelectedLightImage = R.drawable.fin_applet_ic_checked;
            public int authorizeSelectedDarkImage = R.drawable.fin_applet_ic_checked;

            public int agreementLightImage = R.drawable.fin_applet_info;
            public int agreementDarkImage = R.drawable.fin_applet_info;

            public float agreementTitleTextSize = 16.0f;
            public int agreementTitleLightColor = 0xff222222;
            public int agreementTitleDarkColor = 0xffd0d0d0;

            public float agreementDescriptionTextSize = 14.0f;
            public int agreementDescriptionLightColor = 0xff222222;
            public int agreementDescriptionDarkColor = 0xffd0d0d0;

            public int linkLightColor = 0xff4285f4;
            public int linkDarkColor = 0xff4285f4;

            /**
             * The allow and reject buttons each get separate light and dark instances, created per
             * AuthViewConfig. Editing a button of one AuthViewConfig therefore leaves the buttons
             * of any other AuthViewConfig unchanged.
             */
            public AuthButtonConfig allowButtonLightConfig = new AuthButtonConfig(4.0f, 0xff4285f4, 0xff3b77db,
                    0xff4285f4, 0xff3b77db, 0xffffffff, 0xffffffff);
            public AuthButtonConfig allowButtonDarkConfig = new AuthButtonConfig(4.0f, 0xff4285f4, 0xff5e97f5,
                    0xff4285f4, 0xff5e97f5, 0xffffffff, 0xffffffff);

            public AuthButtonConfig rejectButtonLightConfig = new AuthButtonConfig(4.0f, 0xffffffff, 0xffd8d8d8,
                    0xffe2e2e2, 0xffd8d8d8, 0xff222222, 0xff222222);
            public AuthButtonConfig rejectButtonDarkConfig = new AuthButtonConfig(4.0f, 0xff2c2c2c, 0xff414141,
                    0xff2c2c2c, 0xff414141, 0xffd0d0d0, 0xffd0d0d0);

        }

        /**
         * Floating-window options. floatMode is the field read by FinAppConfig.isFloatModel, which
         * in turn decides during update() whether the activity transition switches to the fade-in
         * animation. Size and position stay 0 when not set.
         */
        public static class FloatWindowConfig {
            public boolean floatMode = false;           // 是否开启悬浮窗模式，默认不开启
            public int width;                           // 悬浮窗打开时的宽，默认不设
            public int height;                          // 悬浮窗打开时的高，默认不设
            public int x;                               // 悬浮窗打开时的x，默认不设
            public int y;                               // 悬浮窗打开时的y，默认不设
        }

        /**
         * Size, margin, colour and icon settings for the top-right capsule with its more and close
         * buttons. Light and dark pairs let the view pick by theme; all fields are public with
         * inline defaults.
         */
        public static class CapsuleConfig {
            public float capsuleWidth = 88.0f;
            public float capsuleHeight = 32.0f;
            public float capsuleRightMargin = 8.0f;
            public float capsuleCornerRadius = 5.0f;
            public float capsuleBorderWidth = 0.75f;
            public int capsuleBgLightColor = 0x33000000;
            public int capsuleBgDarkColor = 0x80ffffff;
            public int capsuleBorderLightColor = 0x80ffffff;
            public int capsuleBorderDarkColor = 0x26000000;
            public int capsuleDividerLightColor = 0x80ffffff;
            public int capsuleDividerDarkColor = 0x26000000;
            public int moreLightImage = R.drawable.fin_applet_capsule_more_light;
            public int moreDarkImage = R.drawable.fin_applet_capsule_more_dark;
            public float moreBtnWidth = 32.0f;
            public float moreBtnLeftMargin = 6.0f;
            public int closeLightImage = R.drawable.fin_applet_capsule_close_light;
            public int closeDarkImage = R.drawable.fin_applet_capsule_close_dark;
            public float closeBtnWidth = 32.0f;
            public float closeBtnLeftMargin = 6.0f;
        }

        /**
         * Style of the home button in the navigation bar, built on the same light and dark pairing
         * as CapsuleConfig.
         */
        public static class NavHomeConfig {
            public int lightImage = R.drawable.fin_applet_capsule_home_light;
            public int darkImage = R.drawable.fin_applet_capsule_home_dark;
            public float width = 44.0f;
            public float height = 32.0f;
            public float leftMargin = 8.0f;
            public float cornerRadius = 5.0f;
            public float borderWidth = 0.75f;
            public int borderLightColor = 0x80ffffff;
            public int borderDarkColor = 0x26000000;
            public int bgLightColor = 0x33000000;
            public int bgDarkColor = 0x80ffffff;
        }

        /**
         * Created eagerly so getCapsuleConfig and getFloatWindowConfig return an object even if
         * never set. FinAppConfig.isFloatModel dereferences floatWindowConfig without a null
         * check.
         */
        private CapsuleConfig capsuleConfig = new CapsuleConfig();
        private FloatWindowConfig floatWindowConfig = new FloatWindowConfig();

        /**
         * Deprecated switch still read by getThemeStyle. The BeSet flag records whether
         * setAutoAdaptDarkMode was ever called, because the boolean alone cannot tell an explicit
         * false from a value that was never set.
         */
        @Deprecated
        private boolean autoAdaptDarkMode;
        private boolean autoAdaptDarkModeBeSet = false;

        /**
         * themeStyleBeSet marks an explicit setThemeStyle call. That call outranks the deprecated
         * dark-mode flag in getThemeStyle even when the value it sets equals the default.
         */
        private @ThemeStyle int themeStyle = THEME_STYLE_DEFAULT;
        private boolean themeStyleBeSet = false;

        private boolean hideTransitionCloseButton;  // 是否隐藏导航栏转场关闭小程序按钮
        @Deprecated
        private boolean disableSlideCloseAppletGesture;  // 是否禁用侧滑关闭小程序
        private boolean hideClearCacheMenu;         // 是否隐藏弹框中清理缓存按钮
        private boolean hideDebugMenu;              // 是否隐藏调试按钮
        private boolean isHideFeedbackAndComplaints; // 是否隐藏反馈与投诉按钮
        private boolean isHideBackHome;             // 是否隐藏返回首页按钮
        /**
         * Priority that decides at which level the isHideBackHome switch applies; it starts at
         * GLOBAL.
         */
        private FinAppConfigPriority isHideBackHomePriority = FinAppConfigPriority.GLOBAL;  // 控制isHideBackHome开关生效的优先级
        private boolean isHideShareAppletMenu = true; // 是否隐藏分享小程序按钮，默认隐藏
        private boolean isHideAddToDesktopMenu = true; // 是否隐藏添加到桌面按钮，默认隐藏
        private boolean isHideFavoriteMenu = true;   // 是否隐藏收藏按钮，默认隐藏

        /**
         * Starts at 0, which equals MORE_MENU_DEFAULT. setMoreMenuStyle stores any int without
         * checking it against the MORE_MENU_* range.
         */
        private int moreMenuStyle;   // 右上胶囊菜单更多按钮功能，见MORE_MENU_*
        private NavHomeConfig navHomeConfig = new NavHomeConfig();      // 首页按钮样式配置
        private String forwadMenuTitle;             // 转发菜单的标题
        private int forwardMenuImageRes = 0;        // 转发菜单的图标
        private int navigateBarBackImageRes = 0;    // 导航栏返回按钮图标
        /**
         * These four colours are boxed so that null can mean that no colour was chosen; the
         * getters return null until a value is given.
         */
        private Integer navigationBarTitleLightColor;// 导航栏标题颜色（浅色模式）
        private Integer navigationBarTitleDarkColor;// 导航栏标题颜色（深色模式）
        private Integer navigationBarBackBtnLightColor;// 导航栏返回按钮颜色（浅色模式）
        private Integer navigationBarBackBtnDarkColor;// 导航栏返回按钮颜色（深色模式）
        private int navigationBarTitleTextAppearance; // 设置导航栏标题属性
        private int navigationBarTitleTextLayoutGravity = 0; // 导航栏标题文字的对齐方式
        private boolean hideCapsuleCloseButton = false; // 是否隐藏胶囊关闭按钮
        private AuthViewConfig authViewConfig = new AuthViewConfig();
        private boolean isClearNavigationBarNavButtonBackground; // 是否清除导航栏按钮颜色背景，默认false
        private boolean isAlwaysShowBackInDefaultNavigationBar; // 若App使用默认的导航栏，某些情况下隐藏了返回按钮，但是又希望出现返回按钮，可以通过设置这个属性达成
        /**
         * Starts at portrait. setCommonUISupportOrientation ignores values below -2 and keeps this
         * one in that case.
         */
        private int commonUISupportOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; // Screen orientation
        private boolean useNativeLiveComponent = false; // 是否使用native接管live（直播）组件的工作
        /**
         * 当小程序自定义loading界面时，可通过该变量来控制loading界面的样式风格
         */
        private String loadingLayoutCls;// 自定义loading界面类
        private boolean hideWebViewProgressBar;// 隐藏小程序功能页面顶部进度条
        private int webViewProgressBarColor = Color.WHITE;// 更改小程序功能页面顶部进度条进度条颜色

        /**
         * Logo style for the more menu, built from the four ImageViewConfig arguments in order:
         * corner radius, border width, border colour and background colour.
         */
        private ImageViewConfig moreMenuLogoConfig = new ImageViewConfig(4.0f, 0.5f, 0xffd8d8d8, 0xffffffff);
        private boolean isHideSettingMenu;// 隐藏设置按钮
        private boolean isHideRefreshMenu;// 隐藏刷新按钮
        private boolean isHideForwardMenu;// 隐藏“转发分享”按钮
        public boolean isUseNativeLiveComponent() { return useNativeLiveComponent; }
        public boolean isHideAddToDesktopMenu() {
            return isHideAddToDesktopMenu;
        }

        public boolean isHideShareAppletMenu() {
            return isHideShareAppletMenu;
        }

        public boolean isHideFavoriteMenu() {
            return isHideFavoriteMenu;
        }

        public FinAppConfigPriority getIsHideBackHomePriority() {
            return isHideBackHomePriority;
        }

        public String getForwadMenuTitle() {
            return forwadMenuTitle;
        }

        public int getForwardMenuImageRes() {
            return forwardMenuImageRes;
        }

        /**
         * Deprecated alias of isHideTransitionCloseButton. It reads the same field that
         * setHideNavigationBarCloseButton and setHideTransitionCloseButton both write, so the old
         * and new names always agree.
         */
        @Deprecated
        public boolean isHideNavigationBarCloseButton() {
            return hideTransitionCloseButton;
        }

        public boolean isHideTransitionCloseButton() {
            return hideTransitionCloseButton;
        }

        /**
         * Deprecated: returns only what setDisableSlideCloseAppletGesture stored, and no other
         * setting in this class feeds it.
         */
        @Deprecated
        public boolean isDisableSlideCloseAppletGesture() {
            return disableSlideCloseAppletGesture;
        }

        public boolean isHideClearCacheMenu() {
            return hideClearCacheMenu;
        }

        public boolean isHideDebugMenu() {
            return hideDebugMenu;
        }

        public boolean isHideFeedbackAndComplaints() {
            return isHideFeedbackAndComplaints;
        }

        public boolean isHideBackHome() {
            return isHideBackHome;
        }

        public int getNavigateBarBackImageRes() {
            return navigateBarBackImageRes;
        }

        public int getMoreMenuStyle() {
            return moreMenuStyle;
        }

        public Integer getNavigationBarTitleLightColor() {
            return navigationBarTitleLightColor;
        }

        public Integer getNavigationBarTitleDarkColor() {
            return navigationBarTitleDarkColor;
        }

        public Integer getNavigationBarBackBtnLightColor() {
            return navigationBarBackBtnLightColor;
        }

        public Integer getNavigationBarBackBtnDarkColor() {
            return navigationBarBackBtnDarkColor;
        }

        public int getNavigationBarTitleTextAppearance() {
            return navigationBarTitleTextAppearance;
        }

        public int getNavigationBarTitleTextLayoutGravity() {
            return navigationBarTitleTextLayoutGravity;
        }

        public NavHomeConfig getNavHomeConfig() {
            return navHomeConfig;
        }

        public CapsuleConfig getCapsuleConfig() {
            return capsuleConfig;
        }

        public FloatWindowConfig getFloatWindowConfig() {
            return floatWindowConfig;
        }

        @Deprecated
        public boolean isAutoAdaptDarkMode() {
            return autoAdaptDarkMode;
        }

        /**
         * Resolves the style in three steps. An explicit setThemeStyle value wins. Otherwise, if
         * setAutoAdaptDarkMode was called, true maps to THEME_STYLE_AUTO (2) and false to
         * THEME_STYLE_DEFAULT (0). Otherwise the field's initial DEFAULT is returned. Example:
         * setAutoAdaptDarkMode(true) followed by setThemeStyle(THEME_STYLE_DARK) gives 1, and
         * calling them in the reverse order also gives 1.
         */
        public int getThemeStyle() {
            if (themeStyleBeSet) {
                return themeStyle;
            }
            if (autoAdaptDarkModeBeSet) {
                return autoAdaptDarkMode ? THEME_STYLE_AUTO : THEME_STYLE_DEFAULT;
            }
            return themeStyle;
        }

        public boolean isClearNavigationBarNavButtonBackground() {
            return isClearNavigationBarNavButtonBackground;
        }

        public boolean isAlwaysShowBackInDefaultNavigationBar() {
            return isAlwaysShowBackInDefaultNavigationBar;
        }

        public int getCommonUISupportOrientation() {
            return commonUISupportOrientation;
        }

        public boolean isHideCapsuleCloseButton() {
            return hideCapsuleCloseButton;
        }

        public int getWebViewProgressBarColor() {
            return webViewProgressBarColor;
        }

        public void setCapsuleConfig(CapsuleConfig capsuleConfig) {
            this.capsuleConfig = capsuleConfig;
        }

        public void setUseNativeLiveComponent(boolean useNativeLiveComponent) {
            this.useNativeLiveComponent = useNativeLiveComponent;
        }
        public void setFloatWindowConfig(FloatWindowConfig floatWindowConfig) {
            this.floatWindowConfig = floatWindowConfig;
        }

        /**
         * Stores the flag and marks it as set, so getThemeStyle consults it whenever no style was
         * set explicitly.
         */
        @Deprecated
        public void setAutoAdaptDarkMode(boolean autoAdaptDarkMode) {
            this.autoAdaptDarkMode = autoAdaptDarkMode;
            this.autoAdaptDarkModeBeSet = true;
        }

        public void setThemeStyle(@ThemeStyle int themeStyle) {
            this.themeStyle = themeStyle;
            this.themeStyleBeSet = true;
        }

        public void setClearNavigationBarNavButtonBackground(boolean clearNavigationBarNavButtonBackground) {
            isClearNavigationBarNavButtonBackground = clearNavigationBarNavButtonBackground;
        }

        public void setAlwaysShowBackInDefaultNavigationBar(boolean alwaysShowBackInDefaultNavigationBar) {
            isAlwaysShowBackInDefaultNavigationBar = alwaysShowBackInDefaultNavigationBar;
        }

        public void setHideTransitionCloseButton(boolean hideTransitionCloseButton) {
            this.hideTransitionCloseButton = hideTransitionCloseButton;
        }

        /**
         * Writes the same field as setHideTransitionCloseButton, so whichever of the two is called
         * last decides the value.
         */
        @Deprecated
        public void setHideNavigationBarCloseButton(boolean hideNavigationBarCloseButton) {
            this.hideTransitionCloseButton = hideNavigationBarCloseButton;
        }

        public void setIsHideBackHomePriority(FinAppConfigPriority isHideBackHomePriority) {
            this.isHideBackHomePriority = isHideBackHomePriority;
        }

        @Deprecated
        public void setDisableSlideCloseAppletGesture(boolean disableSlideCloseAppletGesture) {
            this.disableSlideCloseAppletGesture = disableSlideCloseAppletGesture;
        }

        public void setHideClearCacheMenu(boolean hideClearCacheMenu) {
            this.hideClearCacheMenu = hideClearCacheMenu;
        }

        public void setHideDebugMenu(boolean hideDebugMenu) {
            this.hideDebugMenu = hideDebugMenu;
        }

        public void setHideFeedbackAndComplaints(boolean hideFeedbackAndComplaints) {
            this.isHideFeedbackAndComplaints = hideFeedbackAndComplaints;
        }

        public void setHideBackHome(boolean hideBackHome) {
            isHideBackHome = hideBackHome;
        }

        public void setHideFavoriteMenu(boolean isHideFavoriteMenu) {
            this.isHideFavoriteMenu = isHideFavoriteMenu;
        }

        public void setHideShareAppletMenu(boolean isHideShareAppletMenu) {
            this.isHideShareAppletMenu = isHideShareAppletMenu;
        }

        public void setHideAddToDesktopMenu(boolean hideAddToDesktopMenu) {
            isHideAddToDesktopMenu = hideAddToDesktopMenu;
        }

        public void setForwadMenuTitle(String forwadMenuTitle) {
            this.forwadMenuTitle = forwadMenuTitle;
        }

        public void setForwardMenuImageRes(int forwardMenuImageRes) {
            this.forwardMenuImageRes = forwardMenuImageRes;
        }

        public void setNavigateBarBackImageRes(int navigateBarBackImageRes) {
            this.navigateBarBackImageRes = navigateBarBackImageRes;
        }

        public void setMoreMenuStyle(int moreMenuStyle) {
            this.moreMenuStyle = moreMenuStyle;
        }

        public void setNavigationBarTitleLightColor(Integer navigationBarTitleLightColor) {
            this.navigationBarTitleLightColor = navigationBarTitleLightColor;
        }

        public void setNavigationBarTitleDarkColor(Integer navigationBarTitleDarkColor) {
            this.navigationBarTitleDarkColor = navigationBarTitleDarkColor;
        }

        public void setNavigationBarBackBtnLightColor(Integer navigationBarBackBtnLightColor) {
            this.navigationBarBackBtnLightColor = navigationBarBackBtnLightColor;
        }

        public void setNavigationBarBackBtnDarkColor(Integer navigationBarBackBtnDarkColor) {
            this.navigationBarBackBtnDarkColor = navigationBarBackBtnDarkColor;
        }

        public void setNavigationBarTitleTextAppearance(int navigationBarTitleTextAppearance) {
            this.navigationBarTitleTextAppearance = navigationBarTitleTextAppearance;
        }

        public void setNavigationBarTitleTextLayoutGravity(int navigationBarTitleTextLayoutGravity) {
            this.navigationBarTitleTextLayoutGravity = navigationBarTitleTextLayoutGravity;
        }

        public void setNavHomeConfig(NavHomeConfig navHomeConfig) {
            this.navHomeConfig = navHomeConfig;
        }

        public void setHideCapsuleCloseButton(boolean hideCapsuleCloseButton) {
            this.hideCapsuleCloseButton = hideCapsuleCloseButton;
        }

        public void setAuthViewConfig(AuthViewConfig authViewConfig) {
            this.authViewConfig = authViewConfig;
        }

        public AuthViewConfig getAuthViewConfig() {
            return authViewConfig;
        }

        /**
         * Rejects values below -2 silently and keeps the current orientation. Values of -2 and
         * above are stored, including the SCREEN_ORIENTATION_* constants. Example: -3 leaves the
         * previous value, while 11 is stored.
         */
        public void setCommonUISupportOrientation(int orientation) {
            if (orientation < -2) {
                return;
            }
            this.commonUISupportOrientation = orientation;
        }

        public void setLoadingLayoutCls(String loadingLayoutCls) {
            this.loadingLayoutCls = loadingLayoutCls;
        }

        /**
         * Both overloads fill the same string field: one stores a raw class name, this one the
         * Class.getName of an IFinAppletLoadingPage type. A null Class argument throws
         * NullPointerException, whereas the String overload accepts null and clears the field.
         */
        public void setLoadingLayoutCls(Class<? extends IFinAppletLoadingPage> loadingLayoutCls) {
            this.loadingLayoutCls = loadingLayoutCls.getName();
        }

        /**
         * Null until one of the two setters runs.
         */
        public String getLoadingLayoutCls() {
            return loadingLayoutCls;
        }

        public void setHideWebViewProgressBar(boolean hideWebViewProgressBar) {
            this.hideWebViewProgressBar = hideWebViewProgressBar;
        }

        public boolean isHideWebViewProgressBar() {
            return hideWebViewProgressBar;
        }

        public void setWebViewProgressBarColor(int webViewProgressBarColor) {
            // The default for this colour is Color.WHITE. Any int is stored as given, with no
            // check.
            this.webViewProgressBarColor = webViewProgressBarColor;
        }

        public ImageViewConfig getMoreMenuLogoConfig() {
            return moreMenuLogoConfig;
        }

        public boolean isHideSettingMenu() {
            return isHideSettingMenu;
        }

        public void setHideSettingMenu(boolean hideSettingMenu) {
            this.isHideSettingMenu = hideSettingMenu;
        }

        public boolean isHideRefreshMenu() {
            return isHideRefreshMenu;
        }

        public void setHideRefreshMenu(boolean hideRefreshMenu) {
            this.isHideRefreshMenu = hideRefreshMenu;
        }

        public boolean isHideForwardMenu() {
            return isHideForwardMenu;
        }

        public void setHideForwardMenu(boolean hideForwardMenu) {
            this.isHideForwardMenu = hideForwardMenu;
        }

        /**
         * Replaces the whole logo style object. Editing the fields of the object returned by
         * getMoreMenuLogoConfig changes the style without calling this setter.
         */
        public void setMoreMenuLogoConfig(ImageViewConfig moreMenuLogoConfig) {
            this.moreMenuLogoConfig = moreMenuLogoConfig;
        }
    }

    /**
     * Notification text and channel data for running as a foreground service. The four-argument
     * constructor leaves the three channel fields null; the seven-argument one fills them.
     */
    public static class ForegroundServiceConfig {
        //是否以foreground service运行
        public boolean runWithForegroundService;
        //foreground service在顶部状态栏显示的图标
        public int notificationIcon;
        //foreground service在顶部状态栏显示的标题
        public String notificationTitle;
        //foreground service在顶部状态栏显示的内容
        public String notificationContent;
        //foreground service在顶部状态栏显示的通知渠道 id
        public String notificationChannelId;
        //foreground service在顶部状态栏显示的通知渠道名
        public String notificationChannelName;
        //foreground service在顶部状态栏显示的通知渠道描述
        public String notificationChannelDesc;

        public ForegroundServiceConfig(boolean runWithForegroundService, int notificationIcon, String notificationTitle, String notificationContent) {
            this.runWithForegroundService = runWithForegroundService;
            this.notificationIcon = notificationIcon;
            this.notificationTitle = notificationTitle;
            this.notificationContent = notificationContent;
        }

        public ForegroundServiceConfig(boolean runWithForegroundService, int notificationIcon, String notificationTitle, String notificationContent,
                                       String notificationChannelId, String notificationChannelName, String notificationChannelDesc) {
            this.runWithForegroundService = runWithForegroundService;
            this.notificationIcon = notificationIcon;
            this.notificationTitle = notificationTitle;
            this.notificationContent = notificationContent;
            this.notificationChannelId = notificationChannelId;
            this.notificationChannelName = notificationChannelName;
            this.notificationChannelDesc = notificationChannelDesc;
        }
    }

    /**
     * Plain holder of a core package's file name, version number, download location and abi, with
     * each constructor argument stored as given.
     */
    public static class TbsCoreInfo {
        public String fileName; // tbs文件名
        public int coreVersion; // tbs版本号
        public String url; // 下载地址
        public String abi; // tbs的abi类型

        public TbsCoreInfo(String fileName, int coreVersion, String url, String abi) {
            this.fileName = fileName;
            this.coreVersion = coreVersion;
            this.url = url;
            this.abi = abi;
        }
    }

    /**
     * Default for the builder's update limit. setAppletIntervalUpdateLimit clamps its input to the
     * range from 0 to APPLET_INTERVAL_UPDATE_MAX_LIMIT.
     */
    private static final int APPLET_INTERVAL_UPDATE_DEFAULT_LIMIT = 3;// 默认小程序间隔更新限制

    public static final int APPLET_INTERVAL_UPDATE_MAX_LIMIT = 50;// 小程序间隔更新限制的上限

    /**
     * Values for setAuthDescStrategy; the builder stores any int without checking it against these
     * three.
     */
    public static final int AUTH_DESC_STRATEGY_NONE = 0; //授权描述策略：不显示描述
    public static final int AUTH_DESC_STRATEGY_SHOW_DEFAULT = 1; //授权描述策略：显示默认描述
    public static final int AUTH_DESC_STRATEGY_FORBIDDEN = 2; //授权描述策略：禁止

    /**
     * Another source-only marker with no members, so it checks nothing at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface AuthDescStrategy {

    }

    /**
     * The only two encryption types that setEncryptionType keeps; any other string, including
     * null, falls back to MD5.
     */
    public static final String ENCRYPTION_TYPE_MD5 = "MD5";
    public static final String ENCRYPTION_TYPE_SM = "SM";

    /**
     * These initial values are overwritten during construction, because the constructor runs
     * update(). update() assigns every field from the builder except autoFixDensity and onUpdate,
     * so the builder's defaults are the ones that take effect. Example: enableWebViewDownloadFile
     * starts false here but ends up true, because that is the builder's default.
     */
    private String sdkKey = "";
    private String sdkSecret = "";
    private String sdkFingerprint = "";
    private String apiUrl = "";
    private String apmServer = "";
    @Deprecated
    private String apiPrefix = "";
    private String productIdentification;
    private String userId;
    private String channel;
    private String phone;
    private String memberUserId;
    @Deprecated
    private String jwt;
    @Deprecated
    private String accessToken;
    private boolean isDebugMode;
    @Deprecated
    private boolean isGlideWithJWT;
    /**
     * Stored by reference from the builder or from setHeader, so later changes to the caller's map
     * are seen here. A map set through setHeader on this class is replaced by the builder's map on
     * the next update().
     */
    private Map<String, String> header;//请求头信息
    private FinAppConfigPriority headerPriority;
    private List<String> needToRemoveCookiesDomains;//需要清除cookie的域名
    private UIConfig uiConfig = new UIConfig();
    /**
     * Kept by reference exactly as the builder received it; null unless setApmExtendInfo was
     * called.
     */
    private Map<String, Object> apmExtendInfo;
    private String encryptionType = ENCRYPTION_TYPE_MD5;
    private boolean encryptServerData;
    private boolean disableRequestPermissions;
    private int authDescStrategy = AUTH_DESC_STRATEGY_NONE;
    private boolean disableTbs;
    private String customWebViewUserAgent;
    private int webViewMixedContentMode = MIXED_CONTENT_DEFAULT_MODE;

    public static final int MIXED_CONTENT_DEFAULT_MODE = -1;

    /**
     * Kept between 0 and APPLET_INTERVAL_UPDATE_MAX_LIMIT by the builder setter.
     */
    private int appletIntervalUpdateLimit;
    // 最大并行运行的小程序个数
    public static final int MAX_RUNNING_APPLET = 5;
    // 宿主APP最大并行运行小程序个数，范围[1, MAX_RUNNING_APPLET]
    private int maxRunningApplet;
    private boolean bindAppletWithMainProcess;// 小程序绑定宿主进程，默认false
    private String killAppletProcessNotice;// 宿主进程杀死，小程序绑定宿主进程时候，提示通知内容
    private String appletText;// 小程序的显示名称

    private ForegroundServiceConfig foregroundServiceConfig;
    private boolean enableApmDataCompression;
    private boolean disableGetSuperviseInfo;
    private boolean appletAutoAuthorize;// 支持可设置小程序授权弹窗是否默认点击全选
    /**
     * Boxed so that null can mean never set. update() consults it only when appletDebugMode is
     * null or Undefined.
     */
    @Deprecated
    private Boolean enableAppletDebug; // 已过时，请使用appletDebugMode参数
    private AppletDebugMode appletDebugMode;// 小程序的debug模式
    private boolean enableScreenShot = true; // 是否允许小程序截屏
    private FinAppConfigPriority screenShotPriority = FinAppConfigPriority.GLOBAL; // 控制enableScreenShot开关在“小程序”级别还是“小程序-商家”级别生效
    private boolean enableWatermark = false; // 是否允许小程序水印
    private FinAppConfigPriority watermarkPriority = FinAppConfigPriority.GLOBAL; // 控制enableWatermark开关在“小程序”级别还是“小程序-商家”级别生效

    /**
     * The builder that produced this config, kept so update() can re-copy its fields later. The
     * field is final, so a config stays tied to one builder. Like the handler and delegate object
     * fields, it is transient, so serializers that honour the modifier leave it out.
     */
    private final transient Builder builder;
    private transient IAppletConfigFactory appletConfigFactory; // 小程序配置工厂类
    private String watermarkFactoryClass; // 显示水印所需的数据源
    private String offlinePackageFactoryClass;// 离线包工厂类
    private transient NavigateDelegate navigateDelegate;// navigate代理类
    //是否存在该配置的接口可由 API(config.getInitConfigVerifyHandler) 返回的值替代
    private boolean hasInitConfigVerifyHandler;
    private int pageCountLimit = 0;
    private int minAndroidSdkVersion;// 支持的最小系统版本 默认是21
    private String[] schemes;//自定义schemes
    private String logDelegate; // 日志托管到宿主
    private String performanceRecordDelegate; // 性能记录托管到宿主
    private @IAppletPerformanceManager.Companion.PerformanceLevel
    int performanceLevel;// 设置性能等级
    private String shareAppletHandlerClass;
    private String appJsonHandlerClass;
    private boolean enablePreNewProcess = true;
    private Locale locale;//语言类型
    private String authRequestHandlerClass;// 授权请求
    private String authResultHandlerClass;// 授权结果
    private String scopeSettingHandlerClass; // 授权管理/设置
    private String authInfoHandlerClass; // 授权信息
    private String aboutAppletHandlerClass; // 关于小程序页
    private String appletWebViewLoadHandlerClass; // 小程序WebView加载处理
    private String privacyHandlerClass; // 隐私授权
    private String getUserProfileHandlerClass; // 授权功能：普通授权弹窗页
    private String scopeDialogCustomHandlerClass; // 授权功能：定制化需求页
    private String scopeStatusChangeHandlerClass; // 授权功能：授权状态变更监听
    private String finkey; //  采集端秘钥
    private transient IInitConfigVerifyHandler initConfigVerifyHandler;
    private boolean useLocalTbsCore;
    private String tbsCoreUrl;
    private String localInterfaceAppletHandlerClass;
    private String shortcutHandlerClass;
    private String pickerRegionPath;
    private boolean enableJ2V8; // 是否启用J2V8执行服务代码
    private List<FinStoreConfig> finStoreConfigs;
    /**
     * Optional listener. It runs after the four identity setters and near the end of update(). It
     * is package-private and stays null until code in this package assigns it. Each caller copies
     * it to a local variable before the null check, so the field is read once and a reset to null
     * between the check and the call cannot throw.
     */
    transient Function0<Unit> onUpdate = null;
    private boolean enableWebViewDownloadFile;// 是否开启WebView的下载文件功能
    /**
     * Boxed and left null unless the builder's flag is true. update() only ever sets it to true
     * and never back, and isAutoFixDensity reads null as false.
     */
    private Boolean autoFixDensity;// 是否开启系统的密度值自动修复
    private boolean enableLog = false; // 是否开启日志
    private boolean enableXLogConsole = true;
    /**
     * When true, isDisableTbs reports true whatever disableTbs holds.
     */
    private boolean enableHoleRender = false;// 开启时同时禁用TBS
    private int backgroundFetchPeriod = 12; // 后台拉取周期，有效值3~12，设0则不启动
    private String netWorkRequestHandlerClass;
    private String netWorkConfigHandlerClass;
    // 日志级别，见 {@link com.syvonix.xlog.XLogLevel}
    private XLogLevel logLevel;

    // 日志最大的保存时间，单位：秒
    private long logMaxAliveSec = -1;

    private String xLogDir = null;

    @Deprecated
    private String offlineAccountInfoClass = null;
    // 是否忽略webview的ssl認證，默認false
    private boolean ignoreWebviewCertAuth = false;

    /**
     * Handler-name setters on this class write this config directly, but update() later copies the
     * builder's value over them, so a name set here is lost on the next update. The Class overload
     * stores Class.getName and throws on a null Class.
     */
    public void setGetUserProfileHandlerClass(String getUserProfileHandlerClass) {
        this.getUserProfileHandlerClass = getUserProfileHandlerClass;
    }

    public void setGetUserProfileHandlerClass(Class<? extends IUserProfileHandler> getUserProfileHandlerClass) {
        this.getUserProfileHandlerClass = getUserProfileHandlerClass.getName();
    }

    public String getGetUserProfileHandlerClass() {
        return getUserProfileHandlerClass;
    }

    public String getScopeDialogCustomHandlerClass() {
        return scopeDialogCustomHandlerClass;
    }

    public String getShortcutHandlerClass() {
        return shortcutHandlerClass;
    }

    public Locale getLocale() {
        return locale;
    }

    public boolean isEnableLog() {
        return enableLog;
    }

    public void setEnableLog(boolean enableLog) {
        this.enableLog = enableLog;
    }

    public boolean isEnablePreNewProcess() {
        return enablePreNewProcess;
    }

    public String getAppJsonHandlerClass() {
        return appJsonHandlerClass;
    }

    public String getShareAppletHandlerClass() {
        return shareAppletHandlerClass;
    }

    public String getPerformanceRecordDelegate() {
        return performanceRecordDelegate;
    }

    public int getPerformanceLevel() {
        return performanceLevel;
    }

    /**
     * Writes this config only. The builder's performanceLevel replaces it on the next update().
     */
    public void setPerformanceLevel(@IAppletPerformanceManager.Companion.PerformanceLevel int performanceLevel) {
        this.performanceLevel = performanceLevel;
    }

    public String getLogDelegate() {
        return logDelegate;
    }

    public String[] getSchemes() {
        return schemes;
    }

    /**
     * Private, so instances come only from Builder.build. The builder is saved before update()
     * runs, because update() reads every value from it.
     */
    private FinAppConfig(Builder builder) {
        this.builder = builder;
        update();
    }

    public boolean isEnableHoleRender() {
        return enableHoleRender;
    }

    public List<FinStoreConfig> getFinStoreConfigs() {
        return finStoreConfigs;
    }

    public String getApmServer() {
        return apmServer;
    }

    public boolean isIgnoreWebviewCertAuth() {
        return ignoreWebviewCertAuth;
    }

    /**
     * Null-safe unboxing. Null is the state unless the builder asked for density fixing, and it
     * reads as false.
     */
    public boolean isAutoFixDensity() {
        return autoFixDensity != null && autoFixDensity;
    }

    public String getOfflinePackageFactoryClass() {
        return offlinePackageFactoryClass;
    }

    public boolean isUseLocalTbsCore() {
        return useLocalTbsCore;
    }

    public String getTbsCoreUrl() {
        return tbsCoreUrl;
    }

    public boolean isEnableJ2V8() {
        return enableJ2V8;
    }

    public AppletDebugMode getAppletDebugMode() {
        return appletDebugMode;
    }

    @Deprecated
    public Boolean getEnableAppletDebug() {
        return enableAppletDebug;
    }

    public boolean isAppletAutoAuthorize() {
        return appletAutoAuthorize;
    }

    public boolean isDisableGetSuperviseInfo() {
        return disableGetSuperviseInfo;
    }

    public boolean isEnableApmDataCompression() {
        return enableApmDataCompression;
    }

    public ForegroundServiceConfig getForegroundServiceConfig() {
        return foregroundServiceConfig;
    }

    public boolean isBindAppletWithMainProcess() {
        return bindAppletWithMainProcess;
    }

    public String getKillAppletProcessNotice() {
        return killAppletProcessNotice;
    }

    public String getAppletText() {
        return appletText;
    }

    public int getBackgroundFetchPeriod() {
        return backgroundFetchPeriod;
    }

    public int getMaxRunningApplet() {
        return maxRunningApplet;
    }

    public String getPickerRegionPath() {
        return pickerRegionPath;
    }

    public String getEncryptionType() {
        return encryptionType;
    }

    /**
     * Writes this config only and does not notify onUpdate; update() puts the builder's header map
     * back.
     */
    public void setHeader(Map<String, String> header) {
        this.header = header;
    }

    public void setHeaderPriority(FinAppConfigPriority headerPriority) {
        this.headerPriority = headerPriority;
    }

    @Deprecated
    public boolean isGlideWithJWT() {
        return isGlideWithJWT;
    }

    public String getMemberUserId() {
        return memberUserId;
    }

    @Deprecated
    public String getJwt() {
        return jwt;
    }

    public String getProductIdentification() {
        return productIdentification;
    }

    public String getUserId() {
        return userId;
    }

    public String getPhone() {
        return phone;
    }

    public XLogLevel getLogLevel() {
        return logLevel;
    }

    public long getLogMaxAliveSec() {
        return logMaxAliveSec;
    }

    public String getXLogDir() {
        return xLogDir;
    }

    @Deprecated
    public String getOfflineAccountInfoClass() {
        return offlineAccountInfoClass;
    }

    /**
     * The four identity setters (channel, user id, phone, member user id) store the value without
     * trimming, unlike their builder counterparts, and then run onUpdate if it is present. A later
     * update() replaces the value with the builder's copy.
     */
    public void setChannel(String channel) {
        this.channel = channel;
        Function0<Unit> callback = onUpdate;
        if (callback != null) {
            callback.invoke();
        }
    }

    public void setUserId(String userId) {
        this.userId = userId;
        Function0<Unit> callback = onUpdate;
        if (callback != null) {
            callback.invoke();
        }
    }

    public void setPhone(String phone) {
        this.phone = phone;
        Function0<Unit> callback = onUpdate;
        if (callback != null) {
            callback.invoke();
        }
    }

    public void setMemberUserId(String memberUserId) {
        this.memberUserId = memberUserId;
        Function0<Unit> callback = onUpdate;
        if (callback != null) {
            callback.invoke();
        }
    }

    /**
     * The logging setters write only this config and do not notify onUpdate; update() replaces
     * these values from the builder.
     */
    public void setXLogDir(String path) {
        xLogDir = path;
    }

    public void setLogLevel(XLogLevel level) {
        logLevel = level;
    }

    public void setLogMaxAliveSec(long seconds) {
        logMaxAliveSec = seconds;
    }

    /**
     * Stored on this config only. The builder's delegate, possibly null, overwrites it on the next
     * update().
     */
    public void setNavigateDelegate(NavigateDelegate navigateDelegate){
        this.navigateDelegate = navigateDelegate;
    }

    /**
     * Copies the builder's current values into this config. Object fields such as uiConfig,
     * header, finStoreConfigs, schemes and apmExtendInfo are shared by reference rather than
     * copied, so a change made through either side is visible to both. Runs once from the
     * constructor and again from Builder.update or on a direct call. Each pass may also switch the
     * activity transition animation and runs onUpdate.
     */
    public void update() {
        sdkKey = builder.sdkKey;
        sdkSecret = builder.sdkSecret;
        sdkFingerprint = builder.sdkFingerprint;
        apiUrl = builder.apiUrl;
        apmServer = builder.apmServer;
        apiPrefix = builder.apiPrefix;
        userId = builder.userId;
        channel = builder.channel;
        phone = builder.phone;
        memberUserId = builder.memberUserId;
        productIdentification = builder.productIdentification;
        jwt = builder.jwt;
        accessToken = builder.accessToken;
        isDebugMode = builder.isDebugMode;
        isGlideWithJWT = builder.isGlideWithJWT;
        uiConfig = builder.uiConfig;
        apmExtendInfo = builder.apmExtendInfo;
        encryptionType = builder.encryptionType;
        encryptServerData = builder.encryptServerData;
        disableRequestPermissions = builder.disableRequestPermissions;
        authDescStrategy = builder.authDescStrategy;
        needToRemoveCookiesDomains = builder.needToRemoveCookiesDomains;
        disableTbs = builder.disableTbs;
        customWebViewUserAgent = builder.customWebViewUserAgent;
        webViewMixedContentMode = builder.webViewMixedContentMode;
        appletIntervalUpdateLimit = builder.appletIntervalUpdateLimit;
        maxRunningApplet = builder.maxRunningApplet;
        finStoreConfigs = builder.finStoreConfigs;
        foregroundServiceConfig = builder.foregroundServiceConfig;
        bindAppletWithMainProcess = builder.bindAppletWithMainProcess;
        killAppletProcessNotice = builder.killAppletProcessNotice;
        appletText = builder.appletText;
        enableApmDataCompression = builder.enableApmDataCompression;
        disableGetSuperviseInfo = builder.disableGetSuperviseInfo;
        appletAutoAuthorize = builder.appletAutoAuthorize;
        // 兼容设置，若appletDebugMode未设置，且enableAppletDebug设置了，使用enableAppletDebug来设置appletDebugMode
        enableAppletDebug = builder.enableAppletDebug;
        appletDebugMode = builder.appletDebugMode;
        // Trace: if builder.appletDebugMode is null or Undefined, then enableAppletDebug TRUE
        // gives Enable, FALSE gives Disable, and null gives Undefined. Any other explicit mode,
        // such as Forbidden, is kept and the boolean is ignored.
        if (appletDebugMode == null || appletDebugMode == AppletDebugMode.appletDebugModeUndefined) {
            if (enableAppletDebug == null) {
                appletDebugMode = AppletDebugMode.appletDebugModeUndefined;
            } else if (enableAppletDebug) {
                appletDebugMode = AppletDebugMode.appletDebugModeEnable;
            } else {
                appletDebugMode = AppletDebugMode.appletDebugModeDisable;
            }
        }
        screenShotPriority = builder.screenShotPriority;
        enableScreenShot = builder.enableScreenShot;
        watermarkPriority = builder.watermarkPriority;
        enableWatermark = builder.enableWatermark;
        appletConfigFactory = builder.appletConfigFactory;
        watermarkFactoryClass = builder.watermarkFactoryClass;
        header = builder.header;
        headerPriority = builder.headerPriority;
        offlinePackageFactoryClass = builder.offlinePackageFactoryClass;
        navigateDelegate = builder.navigateDelegate;
        pageCountLimit = builder.pageCountLimit;
        minAndroidSdkVersion = builder.minAndroidSdkVersion;
        logLevel = builder.logLevel;
        logMaxAliveSec = builder.logMaxAliveSec;
        xLogDir = builder.xLogDir;
        offlineAccountInfoClass = builder.offlineAccountInfoClass;
        ignoreWebviewCertAuth = builder.ignoreWebviewCertAuth;
        schemes = builder.schemes;
        performanceLevel = builder.performanceLevel;
        logDelegate = builder.logDelegate;
        performanceRecordDelegate = builder.performanceRecordDelegate;
        shareAppletHandlerClass = builder.shareAppletHandlerClass;
        appJsonHandlerClass = builder.appJsonHandlerClass;
        enablePreNewProcess = builder.enablePreNewProcess;
        locale = builder.locale;
        authRequestHandlerClass = builder.authRequestHandlerClass;
        authResultHandlerClass = builder.authResultHandlerClass;
        scopeSettingHandlerClass = builder.scopeSettingHandlerClass;
        authInfoHandlerClass = builder.authInfoHandlerClass;
        aboutAppletHandlerClass = builder.aboutAppletHandlerClass;
        appletWebViewLoadHandlerClass = builder.appletWebViewLoadHandlerClass;
        privacyHandlerClass = builder.privacyHandlerClass;
        finkey = builder.finkey;
        initConfigVerifyHandler = builder.initConfigVerifyHandler;
        // Records whether a handler is present as a plain boolean. The handler field is transient,
        // so this flag is the part of that information that survives serialization which skips
        // transient fields.
        hasInitConfigVerifyHandler = initConfigVerifyHandler != null;
        useLocalTbsCore = builder.useLocalTbsCore;
        tbsCoreUrl = builder.tbsCoreUrl;
        localInterfaceAppletHandlerClass = builder.localInterfaceAppletHandlerClass;
        getUserProfileHandlerClass = builder.getUserProfileHandlerClass;
        scopeDialogCustomHandlerClass = builder.scopeDialogCustomHandlerClass;
        shortcutHandlerClass = builder.shortcutHandlerClass;
        enableJ2V8 = builder.enableJ2V8;
        scopeStatusChangeHandlerClass = builder.scopeStatusChangeHandlerClass;

        // Float mode switches the shared activity transition to the fade-in animation. Nothing
        // here restores the previous animation if float mode is later turned off.
        if (isFloatModel()) {
            AnimKt.setActivityTransitionAnim(FadeInAnim.INSTANCE);
        }

        // The listener runs at this point. The fields assigned after it, from
        // enableWebViewDownloadFile through autoFixDensity, are copied once it returns, so moving
        // a line across this call changes which values a listener can read.
        Function0<Unit> callback = onUpdate;
        if (callback != null) {
            callback.invoke();
        }
        enableWebViewDownloadFile = builder.enableWebViewDownloadFile;
        enableLog = builder.enableLog;
        enableXLogConsole = builder.enableXLogConsole;
        pickerRegionPath = builder.pickerRegionPath;

        backgroundFetchPeriod = builder.backgroundFetchPeriod;
        netWorkRequestHandlerClass = builder.netWorkRequestHandlerClass;
        netWorkConfigHandlerClass = builder.netWorkConfigHandlerClass;

        enableHoleRender = builder.enableHoleRender;

        // Only ever raises the flag. When the builder's value is false, the previous
        // autoFixDensity is kept, so once true it stays true across updates.
        if (builder.autoFixDensity) {
            autoFixDensity = true;
        }
    }


    public String getSdkKey() {
        return sdkKey;
    }

    public String getSdkSecret() {
        return sdkSecret;
    }

    public String getSdkFingerprint() {
        return sdkFingerprint;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    @Deprecated
    public String getApiPrefix() {
        return apiPrefix;
    }

    public String getChannel() {
        return channel;
    }

    @Deprecated
    public String getAccessToken() {
        return accessToken;
    }

    public boolean isDebugMode() {
        return isDebugMode;
    }

    public UIConfig getUiConfig() {
        return uiConfig;
    }

    public Map<String, Object> getApmExtendInfo() {
        return apmExtendInfo;
    }

    public boolean isEnableWatermark() {
        return enableWatermark;
    }

    public String getWatermarkFactoryClass() {
        return watermarkFactoryClass;
    }

    public IAppletConfigFactory getAppletConfigFactory() {
        return appletConfigFactory;
    }

    public Map<String, String> getHeader() {
        return header;
    }

    public FinAppConfigPriority getHeaderPriority() {
        return headerPriority;
    }

    public List<String> getNeedToRemoveCookiesDomains() {
        return needToRemoveCookiesDomains;
    }

    public boolean isDisableRequestPermissions() {
        return disableRequestPermissions;
    }

    public int getAuthDescStrategy() {
        return authDescStrategy;
    }

    /**
     * Hole rendering forces the result to true even when disableTbs is false. The builder does the
     * same by setting disableTbs when hole rendering is turned on.
     */
    public boolean isDisableTbs() {
        if (enableHoleRender) {
            return true;
        }
        return disableTbs;
    }

    public String getCustomWebViewUserAgent() {
        return customWebViewUserAgent;
    }

    public int getWebViewMixedContentMode() {
        return webViewMixedContentMode;
    }

    public int getAppletIntervalUpdateLimit() {
        return appletIntervalUpdateLimit;
    }

    public boolean isEnableWebViewDownloadFile() {
        return enableWebViewDownloadFile;
    }

    public boolean isEnableScreenShot() {
        return enableScreenShot;
    }

    public FinAppConfigPriority getScreenShotPriority() {
        return screenShotPriority;
    }

    public FinAppConfigPriority getWatermarkPriority() {
        return watermarkPriority;
    }

    /**
     * Writes this config only; the builder's enableScreenShot replaces it on the next update().
     * setEnableWatermark and setEnableXLogConsole below behave the same way.
     */
    public void setEnableScreenShot(boolean enable) {
        enableScreenShot = enable;
    }

    public void setEnableWatermark(boolean enable) {
        enableWatermark = enable;
    }

    public NavigateDelegate getNavigateDelegate() {
        return navigateDelegate;
    }

    public int getPageCountLimit() {
        return pageCountLimit;
    }

    public int getMinAndroidSdkVersion() {
        return minAndroidSdkVersion;
    }

    public boolean isEnableXLogConsole() {
        return enableXLogConsole;
    }

    public void setEnableXLogConsole(boolean enable) {
        enableXLogConsole = enable;
    }

    public String getAuthRequestHandlerClass() {
        return authRequestHandlerClass;
    }

    public String getAuthResultHandlerClass() {
        return authResultHandlerClass;
    }

    public String getScopeSettingHandlerClass() {
        return scopeSettingHandlerClass;
    }

    public String getAuthInfoHandlerClass() {
        return authInfoHandlerClass;
    }

    public String getAboutAppletHandlerClass() {
        return aboutAppletHandlerClass;
    }

    public String getAppletWebViewLoadHandlerClass() {
        return appletWebViewLoadHandlerClass;
    }

    public String getPrivacyHandlerClass() {
        return privacyHandlerClass;
    }

    public String getFinkey() {
        return finkey;
    }

    public IInitConfigVerifyHandler getInitConfigVerifyHandler() {
        return initConfigVerifyHandler;
    }

    public boolean hasInitConfigVerifyHandler() {
        return hasInitConfigVerifyHandler;
    }

    /**
     * Null-checks uiConfig but not its floatWindowConfig. update() reads it to choose the
     * transition animation.
     */
    public boolean isFloatModel() {
        return uiConfig != null && uiConfig.floatWindowConfig.floatMode;
    }

    public String getLocalInterfaceAppletHandlerClass() {
        return localInterfaceAppletHandlerClass;
    }

    public String getScopeStatusChangeHandlerClass() {
        return scopeStatusChangeHandlerClass;
    }

    public String getNetWorkRequestHandlerClass() {
        return netWorkRequestHandlerClass;
    }

    public String getNetWorkConfigHandlerClass() {
        return netWorkConfigHandlerClass;
    }

    /**
     * Returns the live builder. Changing it and then calling update() on this config, or
     * Builder.update, pushes the new values here.
     */
    public Builder getBuilder() {
        return builder;
    }

    /**
     * Collects settings through setters that normalise input and return this for chaining. build()
     * must be called to get a config; it also remembers that config so Builder.update() can
     * refresh it. Setters that take a Class store only its name, and a null Class throws
     * NullPointerException.
     */
    public static class Builder {
        /**
         * These strings start empty, so addDefaultFinStoreConfig and the trailing-slash checks can
         * call string methods on them before any setter has run.
         */
        private String sdkKey = "";
        private String sdkSecret = "";
        private String sdkFingerprint = "";
        private String apiUrl = "";
        private String apmServer = "";
        @Deprecated
        private String apiPrefix = "";
        /**
         * Starts as a mutable empty list, so addDefaultFinStoreConfig can insert the default store
         * even when setFinStoreConfigs was never called.
         */
        private List<FinStoreConfig> finStoreConfigs = new ArrayList<>();
        private String userId = "";
        private String channel = "";
        private String phone = "";
        private String memberUserId = "";
        private String productIdentification = "";
        @Deprecated
        private String jwt = "";
        @Deprecated
        private String accessToken = "";
        private boolean isDebugMode;
        @Deprecated
        private boolean isGlideWithJWT;
        /**
         * One UIConfig per builder, handed to each built config by reference, so editing it after
         * build() changes what the config reads.
         */
        private UIConfig uiConfig = new UIConfig();
        private Map<String, Object> apmExtendInfo;
        private String encryptionType = ENCRYPTION_TYPE_MD5;
        private boolean encryptServerData;
        private boolean disableRequestPermissions;
        private int authDescStrategy = AUTH_DESC_STRATEGY_NONE;
        private List<String> needToRemoveCookiesDomains;
        private boolean disableTbs;
        private String customWebViewUserAgent;
        // WebView混合内容模式，默认-1
        private int webViewMixedContentMode = MIXED_CONTENT_DEFAULT_MODE;
        /**
         * Defaults here are 3 updates and MAX_RUNNING_APPLET running applets; the matching setters
         * clamp any value given later.
         */
        private int appletIntervalUpdateLimit = APPLET_INTERVAL_UPDATE_DEFAULT_LIMIT;
        private int maxRunningApplet = MAX_RUNNING_APPLET;
        private ForegroundServiceConfig foregroundServiceConfig;
        private boolean bindAppletWithMainProcess;
        private String killAppletProcessNotice;
        private boolean enableApmDataCompression;
        private boolean disableGetSuperviseInfo;
        private boolean appletAutoAuthorize;
        @Deprecated
        private Boolean enableAppletDebug;
        private AppletDebugMode appletDebugMode;
        private String appletText;// 小程序的显示名称
        private FinAppConfigPriority screenShotPriority = FinAppConfigPriority.GLOBAL;
        private boolean enableScreenShot = true;
        private FinAppConfigPriority watermarkPriority = FinAppConfigPriority.GLOBAL;
        private boolean enableWatermark = false;
        /**
         * The last config produced by build(). Builder.update refreshes only this one.
         */
        private transient FinAppConfig finAppConfig;
        private IAppletConfigFactory appletConfigFactory;
        private String watermarkFactoryClass;
        private Map<String, String> header;
        private FinAppConfigPriority headerPriority = FinAppConfigPriority.GLOBAL;
        private String offlinePackageFactoryClass;
        private NavigateDelegate navigateDelegate;
        private int pageCountLimit = 0;
        /**
         * The minimum platform level defaults to LOLLIPOP, and setMinAndroidSdkVersion raises
         * anything below KITKAT to KITKAT.
         */
        private int minAndroidSdkVersion = Build.VERSION_CODES.LOLLIPOP;
        private XLogLevel logLevel = XLogLevel.LEVEL_NONE;
        private long logMaxAliveSec = -1;
        private String xLogDir = null;
        private String offlineAccountInfoClass = null;
        // 是否忽略webview的ssl認證，默認false
        private boolean ignoreWebviewCertAuth = false;
        private String[] schemes = null;
        private
        @IAppletPerformanceManager.Companion.PerformanceLevel
        int performanceLevel;
        private String logDelegate = null; // 日志托管到宿主
        private String performanceRecordDelegate = null; // 性能记录托管到宿主
        private String shareAppletHandlerClass = null;
        private boolean enablePreNewProcess = true;
        private String appJsonHandlerClass = null;
        /**
         * The language defaults to simplified Chinese. setLocale stores any Locale, null included.
         */
        private Locale locale = Locale.SIMPLIFIED_CHINESE;
        private String authRequestHandlerClass = null;
        private String authResultHandlerClass = null;
        private String scopeSettingHandlerClass = null;
        private String authInfoHandlerClass = null;
        private String aboutAppletHandlerClass = null;
        private String appletWebViewLoadHandlerClass = null;
        private String privacyHandlerClass = null;
        private String finkey = null;
        private IInitConfigVerifyHandler initConfigVerifyHandler = null;
        private boolean useLocalTbsCore;
        private String tbsCoreUrl;
        private String localInterfaceAppletHandlerClass = null;
        private String getUserProfileHandlerClass = null;
        private String scopeDialogCustomHandlerClass = null;
        private String shortcutHandlerClass = null;
        private boolean enableJ2V8 = false;
        private String scopeStatusChangeHandlerClass = null;
        /**
         * Defaults to true here, so a built config has WebView downloads enabled unless
         * setEnableWebViewDownloadFile turns them off.
         */
        private boolean enableWebViewDownloadFile = true;
        private boolean autoFixDensity;
        private boolean enableLog = false; // 是否开启日志
        private boolean enableXLogConsole = true; //是否enableXLogConsole不受enableLog的开关控制，保持独立
        private String pickerRegionPath;
        private int backgroundFetchPeriod = 12; // 后台拉取周期，有效值3~12，设0则不启动
        private String netWorkRequestHandlerClass = null;
        private String netWorkConfigHandlerClass = null;
        private boolean enableHoleRender = false;// 开启时同时禁用TBS

        /**
         * Turning hole rendering on also sets disableTbs; turning it off leaves disableTbs as it
         * was. Example: setEnableHoleRender(true) followed by setEnableHoleRender(false) keeps
         * disableTbs true until setDisableTbs(false) is called after them.
         */
        public Builder setEnableHoleRender(boolean enableHoleRender) {
            if (enableHoleRender) {
                disableTbs = true;
            }
            this.enableHoleRender = enableHoleRender;
            return this;
        }

        /**
         * An empty list is ignored and the previous list kept, while a null list throws
         * NullPointerException at isEmpty. Entries with an empty key, secret or server are logged
         * by their index but still kept.
         */
        public Builder setFinStoreConfigs(List<FinStoreConfig> storeConfigs) {
            if (storeConfigs.isEmpty()) {
                return this;
            }
            FinStoreConfig storeConfig;
            for (int i = 0; i < storeConfigs.size(); i++) {
                storeConfig = storeConfigs.get(i);
                if (storeConfig.getSdkKey().isEmpty() || storeConfig.getSdkSecret().isEmpty() || storeConfig.getApiServer().isEmpty()) {
                    FLog.e("initSDK", "storeConfig " + i + " apiServer or sdkKey or sdkSecret is empty");
                }
            }

            // Removes entries that share an API server, keeping the first of each, through
            // Kotlin's distinctBy. Example: servers A, B, A give a list holding the first A and
            // then B.
            this.finStoreConfigs = CollectionsKt.distinctBy(storeConfigs, new Function1<FinStoreConfig, Object>() {
                @Override
                public Object invoke(FinStoreConfig storeConfig) {
                    return storeConfig.getApiServer();
                }
            });

            return this;
        }

        //默认的finStore为SDKKey配套
        private void addDefaultFinStoreConfig() {
            // Skipped, with a log line, when the key, the secret or the API URL is empty. In that
            // case the store list holds only the entries from setFinStoreConfigs.
            if (sdkKey.isEmpty() || sdkSecret.isEmpty() || apiUrl.isEmpty()) {
                FLog.e("initSDK", "default storeConfig apiServer or sdkKey or sdkSecret is empty");
                return;
            }

            // Compares servers with String.equals, so only an exact match counts as already
            // present. This is also why calling build() more than once does not add the default
            // entry twice.
            boolean apiServerContains = false;
            for (FinStoreConfig config : finStoreConfigs) {
                if (config.getApiServer().equals(apiUrl)) {
                    apiServerContains = true;
                    break;
                }
            }

            if (!apiServerContains) {
                // Falls back to the API URL when no APM server was set, but only on this path. It
                // writes the builder's own field, so the config's apmServer picks up the same
                // value when the constructor runs update().
                if (apmServer.isEmpty()) {
                    apmServer = apiUrl;
                }

                // Inserted at index 0 so the default store comes before any from
                // setFinStoreConfigs.
                finStoreConfigs.add(0, new FinStoreConfig(sdkKey, sdkSecret, apiUrl, apmServer, apiPrefix, sdkFingerprint, encryptionType, encryptServerData));
            }
        }

        /**
         * The key and secret are trimmed through StringExtKt.trim, whereas setSdkFingerprint below
         * stores its value as given.
         */
        public Builder setSdkKey(String sdkKey) {
            this.sdkKey = StringExtKt.trim(sdkKey);
            return this;
        }

        public Builder setSdkSecret(String sdkSecret) {
            this.sdkSecret = StringExtKt.trim(sdkSecret);
            return this;
        }

        public Builder setSdkFingerprint(String sdkFingerprint) {
            this.sdkFingerprint = sdkFingerprint;
            return this;
        }

        /**
         * Trims, then removes a single trailing slash. Examples: " host/api/ " becomes "host/api",
         * and "host//" becomes "host/".
         */
        public Builder setApiUrl(String apiUrl) {
            this.apiUrl = StringExtKt.trim(apiUrl);
            if (this.apiUrl.endsWith("/")) {
                this.apiUrl = this.apiUrl.substring(0, this.apiUrl.length() - 1);
            }
            return this;
        }

        public Builder setApmServer(String apmServer) {
            this.apmServer = StringExtKt.trim(apmServer);
            if (this.apmServer.endsWith("/")) {
                this.apmServer = this.apmServer.substring(0, this.apmServer.length() - 1);
            }
            return this;
        }

        /**
         * The user id, channel, phone and product identification setters trim their input;
         * setMemberUserId stores its value untouched.
         */
        public Builder setUserId(String userId) {
            this.userId = StringExtKt.trim(userId);
            return this;
        }

        public Builder setChannel(String channel) {
            this.channel = StringExtKt.trim(channel);
            return this;
        }

        public Builder setPhone(String phone) {
            this.phone = StringExtKt.trim(phone);
            return this;
        }

        public Builder setMemberUserId(String memberUserId) {
            this.memberUserId = memberUserId;
            return this;
        }

        public Builder setProductIdentification(String productIdentification) {
            this.productIdentification = StringExtKt.trim(productIdentification);
            return this;
        }

        @Deprecated
        public Builder setJwt(String jwt) {
            this.jwt = jwt;
            return this;
        }

        @Deprecated
        public Builder setAccessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public Builder setDebugMode(boolean debug) {
            this.isDebugMode = debug;
            return this;
        }

        @Deprecated
        public Builder setGlideWithJWT(boolean glideWithJWT) {
            this.isGlideWithJWT = glideWithJWT;
            return this;
        }

        public Builder setUiConfig(UIConfig uiConfig) {
            this.uiConfig = uiConfig;
            return this;
        }

        public Builder setApmExtendInfo(Map<String, Object> apmExtendInfo) {
            this.apmExtendInfo = apmExtendInfo;
            return this;
        }

        /**
         * The match is case-sensitive, so "md5" or "sm" also fall back to MD5.
         */
        public Builder setEncryptionType(String encryptionType) {
            if (ENCRYPTION_TYPE_MD5.equals(encryptionType) || ENCRYPTION_TYPE_SM.equals(encryptionType)) {
                this.encryptionType = encryptionType;
            } else {
                this.encryptionType = ENCRYPTION_TYPE_MD5;
            }
            return this;
        }

        public Builder setEncryptServerData(boolean encryptServerData) {
            this.encryptServerData = encryptServerData;
            return this;
        }

        public Builder setEnableScreenShot(boolean enableScreenShot) {
            this.enableScreenShot = enableScreenShot;
            return this;
        }

        public Builder setScreenShotPriority(FinAppConfigPriority screenShotPriority) {
            this.screenShotPriority = screenShotPriority;
            return this;
        }

        public Builder setEnableWatermark(boolean enableWatermark) {
            this.enableWatermark = enableWatermark;
            return this;
        }

        public Builder setWatermarkPriority(FinAppConfigPriority watermarkPriority) {
            this.watermarkPriority = watermarkPriority;
            return this;
        }

        /**
         * Keeps the factory object itself rather than a class name; the config copies this
         * reference on each update().
         */
        public Builder setAppletConfigFactory(IAppletConfigFactory appletConfigFactory) {
            this.appletConfigFactory = appletConfigFactory;
            return this;
        }

        /**
         * Despite its name, this stores the class name only, in watermarkFactoryClass.
         */
        public Builder setWatermarkFactory(Class<? extends IFinWatermarkFactory> watermarkFactoryClass) {
            this.watermarkFactoryClass = watermarkFactoryClass.getName();
            return this;
        }

        public Builder setHeader(Map<String, String> header) {
            this.header = header;
            return this;
        }

        public Builder setHeaderPriority(FinAppConfigPriority priority) {
            this.headerPriority = priority;
            return this;
        }

        public Builder setDisableRequestPermissions(boolean disableRequestPermissions) {
            this.disableRequestPermissions = disableRequestPermissions;
            return this;
        }

        public Builder setAuthDescStrategy(int authDescStrategy) {
            this.authDescStrategy = authDescStrategy;
            return this;
        }

        public Builder setNeedToRemoveCookiesDomains(List<String> needToRemoveCookiesDomains) {
            this.needToRemoveCookiesDomains = needToRemoveCookiesDomains;
            return this;
        }

        /**
         * Clamps to the range 0 to 50. Examples: 80 becomes 50, -4 becomes 0, and 7 stays 7.
         */
        public Builder setAppletIntervalUpdateLimit(int limit) {
            if (limit > APPLET_INTERVAL_UPDATE_MAX_LIMIT) {
                appletIntervalUpdateLimit = APPLET_INTERVAL_UPDATE_MAX_LIMIT;
            } else {
                appletIntervalUpdateLimit = Math.max(limit, 0);
            }
            return this;
        }

        /**
         * Out-of-range input resets to MAX_RUNNING_APPLET instead of the nearest bound. Examples:
         * 0 or -1 becomes 5, 9 becomes 5, and 3 stays 3.
         */
        public Builder setMaxRunningApplet(int maxRunningApplet) {
            if (maxRunningApplet > MAX_RUNNING_APPLET || maxRunningApplet <= 0) {
                this.maxRunningApplet = MAX_RUNNING_APPLET;
            } else {
                this.maxRunningApplet = maxRunningApplet;
            }
            return this;
        }

        public Builder setForegroundServiceConfig(ForegroundServiceConfig foregroundServiceConfig) {
            this.foregroundServiceConfig = foregroundServiceConfig;
            return this;
        }

        /**
         * The result depends on call order. After setEnableHoleRender(true) this always stores
         * true; if called before it, a later setEnableHoleRender(true) still turns a stored false
         * into true.
         */
        public Builder setDisableTbs(boolean disableTbs) {
            if (enableHoleRender) {
                // 开启enableHoleRender时强制禁用TBS
                this.disableTbs = true;
            } else {
                this.disableTbs = disableTbs;
            }

            return this;
        }

        public Builder setCustomWebViewUserAgent(String userAgent) {
            this.customWebViewUserAgent = userAgent;
            return this;
        }

        public Builder setWebViewMixedContentMode(int mode) {
            this.webViewMixedContentMode = mode;
            return this;
        }

        /**
         * An explicit mode other than Undefined takes precedence over setEnableAppletDebug when
         * update() resolves the mode.
         */
        public Builder setAppletDebugMode(AppletDebugMode appletDebugMode) {
            this.appletDebugMode = appletDebugMode;
            return this;
        }

        @Deprecated
        public Builder setEnableAppletDebug(Boolean enableAppletDebug) {
            this.enableAppletDebug = enableAppletDebug;
            return this;
        }

        public Builder setAppletAutoAuthorize(boolean appletAutoAuthorize) {
            this.appletAutoAuthorize = appletAutoAuthorize;
            return this;
        }

        public Builder setDisableGetSuperviseInfo(boolean disableGetSuperviseInfo) {
            this.disableGetSuperviseInfo = disableGetSuperviseInfo;
            return this;
        }

        public Builder setEnableApmDataCompression(boolean enableApmDataCompression) {
            this.enableApmDataCompression = enableApmDataCompression;
            return this;
        }

        public Builder setBindAppletWithMainProcess(boolean bindAppletWithMainProcess) {
            this.bindAppletWithMainProcess = bindAppletWithMainProcess;
            return this;
        }

        public Builder setKillAppletProcessNotice(String killAppletProcessNotice) {
            this.killAppletProcessNotice = killAppletProcessNotice;
            return this;
        }

        public Builder setAppletText(String appletText) {
            this.appletText = appletText;
            return this;
        }

        public Builder setNavigateDelegate(NavigateDelegate navigateDelegate) {
            this.navigateDelegate = navigateDelegate;
            return this;
        }

        public Builder setPageCountLimit(int pageCountLimit) {
            this.pageCountLimit = pageCountLimit;
            return this;
        }

        /**
         * Raises values below KITKAT to KITKAT and stores higher values as given.
         */
        public Builder setMinAndroidSdkVersion(int minAndroidSdkVersion) {
            if (minAndroidSdkVersion < Build.VERSION_CODES.KITKAT) {
                this.minAndroidSdkVersion = Build.VERSION_CODES.KITKAT;
            } else {
                this.minAndroidSdkVersion = minAndroidSdkVersion;
            }

            return this;
        }

        public Builder setLogLevel(XLogLevel logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public Builder setLogMaxAliveSec(long seconds) {
            this.logMaxAliveSec = seconds;
            return this;
        }

        /**
         * Stores File.getAbsolutePath, so a relative File is resolved against the process working
         * directory at the time of the call. A null File throws NullPointerException.
         */
        public Builder setXLogDir(File path) {
            this.xLogDir = path.getAbsolutePath();
            return this;
        }

        public Builder setXLogDir(String path) {
            this.xLogDir = path;
            return this;
        }

        /**
         * Logs an error on every call, then stores the class name in the same way as the other
         * factory setters.
         */
        @Deprecated
        public Builder setOfflineAccountInfoFactory(Class<? extends AbsOfflineAccountInfoFactory> offlineAccountInfoClass) {
            FLog.e("initSDK", "Please don't use AbsOfflineAccountInfoFactory, it will be deleted in the near future.");
            this.offlineAccountInfoClass = offlineAccountInfoClass.getName();
            return this;
        }

        public Builder setOfflinePackageFactory(Class<? extends AbsOfflinePackageFactory> offlinePackageFactoryClass) {
            this.offlinePackageFactoryClass = offlinePackageFactoryClass.getName();
            return this;
        }

        public Builder setIgnoreWebviewCertAuth(boolean ignoreWebviewCertAuth) {
            this.ignoreWebviewCertAuth = ignoreWebviewCertAuth;
            return this;
        }

        /**
         * A null array is ignored and the previous schemes kept. A non-null array is stored by
         * reference, so later edits to it are seen by the built config.
         */
        public Builder setSchemes(String[] schemes) {
            if (schemes != null) {
                this.schemes = schemes;
            }
            return this;
        }

        public Builder setPerformanceLevel(@IAppletPerformanceManager.Companion.PerformanceLevel int performanceLevel) {
            this.performanceLevel = performanceLevel;
            return this;
        }

        public Builder setLogDelegate(Class<? extends IAppletLogDelegate> logDelegate) {
            this.logDelegate = logDelegate.getName();
            return this;
        }

        public Builder setPerformanceRecordDelegate(Class<? extends IAppletPerformanceRecordDelegate> performanceRecordDelegate) {
            this.performanceRecordDelegate = performanceRecordDelegate.getName();
            return this;
        }

        public Builder setShareAppletHandler(Class<? extends IShareAppletHandler> handler) {
            this.shareAppletHandlerClass = handler.getName();
            return this;
        }

        //兼容原来此方法名
        @Deprecated
        public Builder setAppSecret(String secret) {
            // The old method name delegates here so that the same trimming applies; setAppKey
            // below does the same for the key.
            return setSdkSecret(secret);
        }

        //兼容原来此方法名
        @Deprecated
        public Builder setAppKey(String key) {
            return setSdkKey(key);
        }

        /**
         * Trims, then makes sure the prefix both starts and ends with a slash. Examples: "v1"
         * becomes "/v1/", "/v1" becomes "/v1/", and an empty string becomes "/".
         */
        @Deprecated
        public Builder setApiPrefix(String apiPrefix) {
            this.apiPrefix = StringExtKt.trim(apiPrefix);
            if (!this.apiPrefix.endsWith("/")) {
                this.apiPrefix = this.apiPrefix + "/";
            }
            if (!this.apiPrefix.startsWith("/")) {
                this.apiPrefix = "/" + this.apiPrefix;
            }
            return this;
        }

        public Builder setAppJsonHandler(Class<? extends IAppJsonHandler> handler) {
            this.appJsonHandlerClass = handler.getName();
            return this;
        }

        /**
         * String overloads like this one store the text as given, with no check that it names a
         * class.
         */
        public Builder setAppJsonHandler(String handler) {
            this.appJsonHandlerClass = handler;
            return this;
        }

        public Builder setEnablePreNewProcess(boolean enablePreNewProcess) {
            this.enablePreNewProcess = enablePreNewProcess;
            return this;
        }

        public Builder setLocale(Locale locale) {
            this.locale = locale;
            return this;
        }

        public Builder setAuthRequestHandlerClass(Class<? extends IAuthRequestHandler> handler) {
            this.authRequestHandlerClass = handler.getName();
            return this;
        }

        public Builder setAuthRequestHandlerClass(String handler) {
            this.authRequestHandlerClass = handler;
            return this;
        }

        public Builder setAuthResultHandlerClass(Class<? extends IAuthResultHandler> handler) {
            this.authResultHandlerClass = handler.getName();
            return this;
        }

        public Builder setAuthResultHandlerClass(String handler) {
            this.authResultHandlerClass = handler;
            return this;
        }

        public Builder setScopeSettingHandlerClass(Class<? extends IScopeSettingHandler> handler) {
            this.scopeSettingHandlerClass = handler.getName();
            return this;
        }

        public Builder setScopeSettingHandlerClass(String handler) {
            this.scopeSettingHandlerClass = handler;
            return this;
        }

        public Builder setAuthInfoHandlerClass(Class<? extends IAuthInfoHandler> handler) {
            this.authInfoHandlerClass = handler.getName();
            return this;
        }

        public Builder setAuthInfoHandlerClass(String handler) {
            this.authInfoHandlerClass = handler;
            return this;
        }

        public Builder setAboutAppletHandlerClass(String handler) {
            this.aboutAppletHandlerClass = handler;
            return this;
        }

        public Builder setAboutAppletHandlerClass(Class<? extends AboutAppletHandler> handler) {
            this.aboutAppletHandlerClass = handler.getName();
            return this;
        }

        public Builder setAppletWebViewLoadHandlerClass(Class<? extends AppletWebViewLoadHandler> handler) {
            this.appletWebViewLoadHandlerClass = handler.getName();
            return this;
        }

        public Builder setAppletWebViewLoadHandlerClass(String handler) {
            this.appletWebViewLoadHandlerClass = handler;
            return this;
        }

        public Builder setPrivacyHandlerClass(Class<? extends IPrivacyHandler> handler) {
            this.privacyHandlerClass = handler.getName();
            return this;
        }

        public Builder setPrivacyHandlerClass(String handler) {
            this.privacyHandlerClass = handler;
            return this;
        }

        public Builder setFinkey(String finkey) {
            this.finkey = finkey;
            return this;
        }

        public Builder setInitConfigVerifyHandler(IInitConfigVerifyHandler initConfigVerifyHandler) {
            this.initConfigVerifyHandler = initConfigVerifyHandler;
            return this;
        }

        public Builder setUseLocalTbsCore(boolean useLocalTbsCore) {
            this.useLocalTbsCore = useLocalTbsCore;
            return this;
        }

        /**
         * Null or empty input stores null; otherwise exactly one trailing slash is ensured.
         * Example: "base" becomes "base/", and "base/" stays as it is.
         */
        public Builder setTbsCoreUrl(String tbsCoreUrl) {
            if (TextUtils.isEmpty(tbsCoreUrl)) {
                this.tbsCoreUrl = null;
            } else if (!tbsCoreUrl.endsWith("/")) {
                this.tbsCoreUrl = tbsCoreUrl += "/";
            } else {
                this.tbsCoreUrl = tbsCoreUrl;
            }
            return this;
        }

        public Builder setLocalInterfaceAppletHandlerClass(String localInterfaceAppletHandlerClass) {
            this.localInterfaceAppletHandlerClass = localInterfaceAppletHandlerClass;
            return this;
        }

        public Builder setGetUserProfileHandlerClass(String getUserProfileHandlerClass) {
            this.getUserProfileHandlerClass = getUserProfileHandlerClass;
            return this;
        }

        public Builder setGetUserProfileHandlerClass(Class<? extends IUserProfileHandler> getUserProfileHandlerClass) {
            this.getUserProfileHandlerClass = getUserProfileHandlerClass.getName();
            return this;
        }

        public Builder setScopeDialogCustomHandlerClass(String scopeDialogCustomHandlerClass){
            this.scopeDialogCustomHandlerClass = scopeDialogCustomHandlerClass;
            return this;
        }

        public Builder setShortcutHandlerClass(String shortcutHandlerClass){
            this.shortcutHandlerClass = shortcutHandlerClass;
            return this;
        }

        public Builder setScopeDialogCustomHandlerClass(Class<? extends ScopeDialogCustomHandler> scopeDialogCustomHandlerClass){
            this.scopeDialogCustomHandlerClass = scopeDialogCustomHandlerClass.getName();
            return this;
        }


        public Builder setShortcutHandlerClass(Class<? extends ShortcutHandler> shortcutHandlerClass){
            this.shortcutHandlerClass = shortcutHandlerClass.getName();
            return this;
        }

        public Builder setPickerRegionPath(String path) {
            this.pickerRegionPath = path;
            return this;
        }

        public Builder setPickerRegionPath(File file) {
            this.pickerRegionPath = file.getAbsolutePath();
            return this;
        }

        public Builder setEnableJ2V8(boolean enableJ2V8) {
            this.enableJ2V8 = enableJ2V8;
            return this;
        }

        public Builder setScopeStatusChangeHandler(Class<? extends IScopeStatusChangeHandler> handler) {
            this.scopeStatusChangeHandlerClass = handler.getName();
            return this;
        }

        public Builder setScopeStatusChangeHandler(String handler) {
            this.scopeStatusChangeHandlerClass = handler;
            return this;
        }

        public Builder setEnableWebViewDownloadFile(boolean enableWebViewDownloadFile) {
            this.enableWebViewDownloadFile = enableWebViewDownloadFile;
            return this;
        }

        /**
         * Only a true value has any effect on a built config, because update() never sets
         * autoFixDensity back to false.
         */
        public Builder setAutoFixDensity(boolean autoFixDensity) {
            this.autoFixDensity = autoFixDensity;
            return this;
        }

        public Builder setEnableLog(boolean enableLog) {
            this.enableLog = enableLog;
            return this;
        }

        public Builder setEnableXLogConsole(boolean enableXLogConsole) {
            this.enableXLogConsole = enableXLogConsole;
            return this;
        }

        /**
         * 0 is kept as it is, and other values are clamped to the range 3 to 12. Examples: -5 or 2
         * becomes 3, 20 becomes 12, and 8 stays 8.
         */
        public Builder setBackgroundFetchPeriod(int backgroundFetchPeriod) {
            if (backgroundFetchPeriod == 0) {
                this.backgroundFetchPeriod = 0;
            } else if (backgroundFetchPeriod < 3) {
                this.backgroundFetchPeriod = 3;
            } else if (backgroundFetchPeriod > 12) {
                this.backgroundFetchPeriod = 12;
            } else {
                this.backgroundFetchPeriod = backgroundFetchPeriod;
            }

            return this;
        }

        public Builder setNetWorkRequestHandlerClass(Class<? extends IAppletNetWorkRequestHandler> handler) {
            this.netWorkRequestHandlerClass = handler.getName();
            return this;
        }

        public Builder setNetWorkConfigHandlerClass(Class<? extends IAppletNetWorkConfigHandler> handler) {
            this.netWorkConfigHandlerClass = handler.getName();
            return this;
        }

        /**
         * Adds the default store first, then constructs the config, which copies all fields
         * through update(). Each call makes a new config and replaces the one remembered in
         * finAppConfig.
         */
        public FinAppConfig build() {
            addDefaultFinStoreConfig(); //build的时候，把默认的finStoreConfig加上
            finAppConfig = new FinAppConfig(this);
            return finAppConfig;
        }

        /**
         * Does nothing before build(). After that it re-copies this builder's values into the last
         * built config, which also runs that config's onUpdate listener.
         */
        public void update() {
            if (finAppConfig != null)
                finAppConfig.update();
        }
    }
}
