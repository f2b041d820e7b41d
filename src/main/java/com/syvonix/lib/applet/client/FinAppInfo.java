/*
 * Holds the launch information for a mini program (identity, display data, version and package
 * details, store configuration and start parameters), filled in through setters and read back
 * through getters. Several accessors derive their result instead of returning a field. Title and
 * avatar prefer the custom values, avatars beginning with "/" get the store's API server
 * prepended, and API info is parsed out of the "finStoreApp" entry of the info map. Setting start
 * parameters also resets fromAppId, and setting framework info also overwrites the framework
 * version, so the order of those setter calls matters. toFinApplet copies the state into a
 * FinApplet entity, and the nested StartParams splits a query off its page URL into the launch
 * parameters.
 */
package com.syvonix.lib.applet.client;

import android.content.Context;
import android.text.TextUtils;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.db.entity.FinApplet;
import com.syvonix.lib.applet.model.DebugInfo;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.modules.log.FLog;
import com.syvonix.lib.applet.rest.model.FrameworkInfo;
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig;
import com.syvonix.lib.applet.rest.model.PackageConfig;
import com.syvonix.lib.applet.rest.model.WechatLoginInfo;
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <pre>
 * @className: FinAppInfo
 * @description: 小程序启动所需信息
 * </pre>
 */
public class FinAppInfo {
    private static final String TAG = "FinAppInfo";

    /**
     * Project type codes stored in projectType and tested by isApplet, isGame, isComponent and
     * isOfflineWeb; the field defaults to 0, so an instance counts as an applet until
     * setProjectType is called.
     */
    public final static int PROJECT_TYPE_APPLET = 0;

    public final static int PROJECT_TYPE_GAME = 1;

    public final static int PROJECT_TYPE_COMPONENT = 2;

    public static final int PROJECT_TYPE_OFFLINE_WEB = 3;

    private String appId;
    private String codeId;
    private String appTitle;
    private String customAppTitle;
    private String appType;
    private String appAvatar;
    private String customAppAvatar;
    private String appThumbnail;
    private String appDescription;
    private String coreDescription;
    private String url;
    private String userId;
    private String frameworkVersion;
    private String appVersion;
    private String appVersionDescription;
    private String fromAppId;
    private String appJson;
    /**
     * Besides being read through its getter, this config is used to resolve relative avatar paths
     * and to recognise local stores. It must be set before getAppAvatar meets a path starting with
     * "/" and before isLocalApplet, isLocalAssetsApplet or isOfflineApplet are called, since those
     * dereference it.
     */
    private FinStoreConfig finStoreConfig;
    private String appPath;
    private FrameworkInfo frameworkInfo;
    private List<com.syvonix.lib.applet.rest.model.Package> packages;
    /**
     * Raw info map; getApiInfo expects its "finStoreApp" entry to be a JSON string, and
     * toFinApplet passes the map along by reference.
     */
    private Map<String, Object> info;
    private long startTime = 0L;
    private int from = 0;
    private String qrCode;
    private StartParams startParams;
    private int developerStatus;
    private boolean isFromManager;
    private String groupId;
    private String groupName;
    /**
     * Starts at -1, which stays in place and is handed to toFinApplet unless setSequence is
     * called.
     */
    private int sequence = -1;
    private WechatLoginInfo wechatLoginInfo;
    private long launchTime;
    private String createdBy;
    private long createdTime;
    private Map<String, Object> extraData;
    private String requestType;
    private boolean isGrayVersion;
    private String reLaunchMode;
    private DebugInfo debugInfo;
    private String md5;
    /**
     * Public and mutable, read and written directly rather than through an accessor; it starts
     * false.
     */
    public boolean _componentAllowLoadApplet = false;
    private List<String> appTag;
    private List<GrayAppletVersionConfig> grayAppletVersionConfigs;
    private int privacySettingType;
    private String cryptInfo;
    private int projectType;
    private PackageConfig packageConfig;
    private boolean forceUpdate;
    private String ftpkgUrl;
    private String ftpkgSha256;
    /**
     * Boxed so it can hold three states; isDisableTbs returns null when it was never set.
     */
    private Boolean disableTbs;

    private String backgroundFetchUrl;

    private String preFetchUrl;

    private boolean hideMiniProgramCloseButton;
    private boolean hideMiniProgramMoreButton;

    private String[] schemes;

    /**
     * Turns a path starting with "/" into a full address by prepending the store's API server, so
     * "/img/a.png" becomes apiServer + "/img/a.png". Null and absolute values come back unchanged.
     */
    private String convertAvatar(String avatar) {
        if (avatar != null) {
            if (avatar.startsWith("/")) {
                return this.finStoreConfig.getApiServer() + avatar;
            }
        }
        return avatar;
    }

    /**
     * Returns the "appId" member of the referrer info only when that info is a JSON object that
     * has the key; null params, non-object referrer info or a missing key all give null.
     * getAsString throws if the member is not a primitive.
     */
    private String getAppIdFromStartParams(StartParams startParams) {
        if (startParams != null && startParams.referrerInfo != null && startParams.referrerInfo.isJsonObject()) {
            final JsonObject refInfo = startParams.referrerInfo.getAsJsonObject();
            if (refInfo.has("appId")) {
                return refInfo.get("appId").getAsString();
            }
        }
        return null;
    }

    /**
     * Reads info["finStoreApp"] as a JSON string and returns its customData.apiInfo array. A null
     * info map, a missing or non-string entry, or malformed JSON all give an empty array instead
     * of an exception; apart from the null map, these cases are logged first.
     */
    public JSONArray getApiInfo(){
        if(info == null)
            return new JSONArray();
        try{
            String customData = (String) info.get("finStoreApp");
            JSONObject jsonObject = new JSONObject(customData);
            JSONObject custom = jsonObject.getJSONObject("customData");
            return custom.getJSONArray("apiInfo");
        }catch (Exception e){
            FLog.e(TAG, "getApiInfo", e);
        }
        return new JSONArray();
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCodeId() {
        return codeId;
    }

    public void setCodeId(String codeId) {
        this.codeId = codeId;
    }

    public String getAppTitle() {
        // The custom title wins whenever it is non-empty; an empty custom string falls back to the
        // server title.
        if (!TextUtils.isEmpty(customAppTitle)) {
            return customAppTitle;
        }
        return appTitle;
    }

    public void setAppTitle(String appTitle) {
        this.appTitle = appTitle;
    }

    public String getCustomAppTitle() {
        return customAppTitle;
    }

    public void setCustomAppTitle(String customAppTitle) {
        this.customAppTitle = customAppTitle;
    }

    public String getAppType() {
        return appType;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    /**
     * Maps the app type to a localised label, with "remoteDebug" and "development" sharing one
     * label. Unknown types return null. appType must be non-null, because a Java switch on a null
     * String throws NullPointerException.
     */
    public String getAppTypeText(Context context) {
        switch (appType) {
            case "remoteDebug":
            case "development":
                return context.getString(R.string.fin_applet_type_development);
            case "trial":
                return context.getString(R.string.fin_applet_type_trial);
            case "review":
                return context.getString(R.string.fin_applet_type_review);
            case "release":
                return context.getString(R.string.fin_applet_type_release);
            case "temporary":
                return context.getString(R.string.fin_applet_type_temporary);
            default:
                break;
        }
        return null;
    }

    public String getAppAvatar() {
        // Both branches go through convertAvatar, so a custom avatar given as a relative path is
        // resolved against the API server exactly like the default one.
        if (!TextUtils.isEmpty(customAppAvatar)) {
            return convertAvatar(customAppAvatar);
        }
        return convertAvatar(appAvatar);
    }

    public void setAppAvatar(String appAvatar) {
        this.appAvatar = appAvatar;
    }

    public String getCustomAppAvatar() {
        return customAppAvatar;
    }

    public void setCustomAppAvatar(String customAppAvatar) {
        this.customAppAvatar = customAppAvatar;
    }

    public String getAppThumbnail() {
        return appThumbnail;
    }

    public void setAppThumbnail(String appThumbnail) {
        this.appThumbnail = appThumbnail;
    }

    public String getAppDescription() {
        return appDescription;
    }

    public void setAppDescription(String appDescription) {
        this.appDescription = appDescription;
    }

    public String getCoreDescription() {
        return coreDescription;
    }

    public void setCoreDescription(String coreDescription) {
        this.coreDescription = coreDescription;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFrameworkVersion() {
        return frameworkVersion;
    }

    /**
     * Null is ignored, so a version already set (for example by setFrameworkInfo) cannot be
     * cleared through this setter.
     */
    public void setFrameworkVersion(String frameworkVersion) {
        if (frameworkVersion != null) {
            this.frameworkVersion = frameworkVersion;
        }
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getFromAppId() {
        return fromAppId;
    }

    public void setFromAppId(String fromAppId) {
        this.fromAppId = fromAppId;
    }

    public FinStoreConfig getFinStoreConfig() {
        return finStoreConfig;
    }

    public void setFinStoreConfig(FinStoreConfig finStoreConfig) {
        this.finStoreConfig = finStoreConfig;
    }

    public String getAppPath() {
        return appPath;
    }

    public void setAppPath(String appPath) {
        this.appPath = appPath;
    }

    public FrameworkInfo getFrameworkInfo() {
        return frameworkInfo;
    }

    /**
     * A non-null info also overwrites frameworkVersion with its version, so calling
     * setFrameworkVersion afterwards is the only way to keep a different version. Null is ignored
     * and leaves both fields as they were.
     */
    public void setFrameworkInfo(FrameworkInfo frameworkInfo) {
        if (frameworkInfo != null) {
            this.frameworkInfo = frameworkInfo;
            this.frameworkVersion = frameworkInfo.getVersion();
        }
    }

    public List<com.syvonix.lib.applet.rest.model.Package> getPackages() {
        return packages;
    }

    public void setPackages(List<com.syvonix.lib.applet.rest.model.Package> packages) {
        this.packages = packages;
    }

    public Map<String, Object> getInfo() {
        return info;
    }

    public void setInfo(Map<String, Object> info) {
        this.info = info;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public int getFrom() {
        return from;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public String getQrCode() {
        return qrCode;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public StartParams getStartParams() {
        return startParams;
    }

    /**
     * Always recomputes fromAppId from the referrer info, overwriting any earlier setFromAppId
     * value, even with null when the params carry no appId.
     */
    public void setStartParams(StartParams startParams) {
        this.startParams = startParams;
        fromAppId = getAppIdFromStartParams(startParams);
    }

    public int getDeveloperStatus() {
        return developerStatus;
    }

    public void setDeveloperStatus(int developerStatus) {
        this.developerStatus = developerStatus;
    }

    public boolean isFromManager() {
        return isFromManager;
    }

    public void setFromManager(boolean fromManager) {
        isFromManager = fromManager;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public String getAppVersionDescription() {
        return appVersionDescription;
    }

    public void setAppVersionDescription(String appVersionDescription) {
        this.appVersionDescription = appVersionDescription;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public String getAppJson() {
        return appJson;
    }

    public void setAppJson(String appJson) {
        this.appJson = appJson;
    }

    public WechatLoginInfo getWechatLoginInfo() {
        return wechatLoginInfo;
    }

    public void setWechatLoginInfo(WechatLoginInfo wechatLoginInfo) {
        this.wechatLoginInfo = wechatLoginInfo;
    }

    public long getLaunchTime() {
        return launchTime;
    }

    public void setLaunchTime(long launchTime) {
        this.launchTime = launchTime;
    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public Map<String, Object> getExtraData() {
        return extraData;
    }

    public void setExtraData(Map<String, Object> extraData) {
        this.extraData = extraData;
    }

    public boolean isGrayVersion() {
        return isGrayVersion;
    }

    public void setGrayVersion(boolean grayVersion) {
        isGrayVersion = grayVersion;
    }

    /**
     * Delegates to the package config; with no config set there is no entry page and null is
     * returned.
     */
    public String getEntryPagePath() {
        PackageConfig config = getPackageConfig();
        if (config == null) {
            return null;
        }
        return config.getEntryPagePath();
    }

    public String getReLaunchMode() {
        return reLaunchMode;
    }

    public void setReLaunchMode(String reLaunchMode) {
        this.reLaunchMode = reLaunchMode;
    }

    public DebugInfo getDebugInfo() {
        return debugInfo;
    }

    public void setDebugInfo(DebugInfo debugInfo) {
        this.debugInfo = debugInfo;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public List<String> getAppTag() {
        return appTag;
    }

    public void setAppTag(List<String> appTag) {
        this.appTag = appTag;
    }

    /**
     * True when the store name equals the local-store marker constant; finStoreConfig must not be
     * null here.
     */
    public boolean isLocalApplet(){
        return FinStoreConfig.LOCAL_FIN_STORE_NAME_MD5.equals(finStoreConfig.getStoreName());
    }

    public boolean isLocalAssetsApplet(){
        return FinStoreConfig.LOCAL_ASSETS_FIN_STORE_NAME_MD5.equals(finStoreConfig.getStoreName());
    }

    /**
     * Compares requestType with the enum constant's name, so a null or differently cased request
     * type gives false.
     */
    public boolean isLocalInterfaceApplet(){
        return IFinAppletRequest.Type.LOCAL_INTERFACE.name().equals(requestType);
    }

    public boolean isOfflineWeb() {
        return projectType == PROJECT_TYPE_OFFLINE_WEB;
    }

    /**
     * An applet counts as offline if any of the three local sources matches: the local store, the
     * local assets store or the local interface request type.
     */
    public boolean isOfflineApplet() {
        return isLocalApplet() || isLocalAssetsApplet() || isLocalInterfaceApplet();
    }

    public int getPrivacySettingType() {
        return privacySettingType;
    }

    public void setPrivacySettingType(int privacySettingType) {
        this.privacySettingType = privacySettingType;
    }

    public String getCryptInfo() {
        return cryptInfo;
    }

    public void setCryptInfo(String cryptInfo) {
        this.cryptInfo = cryptInfo;
    }

    public List<GrayAppletVersionConfig> getGrayAppletVersionConfigs() {
        return grayAppletVersionConfigs;
    }

    public void setGrayAppletVersionConfigs(List<GrayAppletVersionConfig> grayAppletVersionConfigs) {
        this.grayAppletVersionConfigs = grayAppletVersionConfigs;
    }

    public int getProjectType() {
        return projectType;
    }

    public boolean isHideMiniProgramCloseButton() {
        return hideMiniProgramCloseButton;
    }

    public void setHideMiniProgramCloseButton(boolean hideMiniProgramCloseButton) {
        this.hideMiniProgramCloseButton = hideMiniProgramCloseButton;
    }

    public boolean isHideMiniProgramMoreButton() {
        return hideMiniProgramMoreButton;
    }

    public void setHideMiniProgramMoreButton(boolean hideMiniProgramMoreButton) {
        this.hideMiniProgramMoreButton = hideMiniProgramMoreButton;
    }

    public void setProjectType(int projectType) {
        this.projectType = projectType;
    }

    public boolean isApplet() {
        return projectType == PROJECT_TYPE_APPLET;
    }

    public boolean isGame() {
        return projectType == PROJECT_TYPE_GAME;
    }

    public boolean isComponent() {
        return projectType == PROJECT_TYPE_COMPONENT;
    }

    public PackageConfig getPackageConfig() {
        return packageConfig;
    }

    public void setPackageConfig(PackageConfig packageConfig) {
        this.packageConfig = packageConfig;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public String getFtpkgUrl() {
        return ftpkgUrl;
    }

    public void setFtpkgUrl(String ftpkgUrl) {
        this.ftpkgUrl = ftpkgUrl;
    }

    public String getFtpkgSha256() {
        return ftpkgSha256;
    }

    public void setFtpkgSha256(String ftpkgSha256) {
        this.ftpkgSha256 = ftpkgSha256;
    }

    public String getPreFetchUrl() {
        return preFetchUrl;
    }

    public void setPreFetchUrl(String preFetchUrl) {
        this.preFetchUrl = preFetchUrl;
    }

    public String getBackgroundFetchUrl() {
        return backgroundFetchUrl;
    }

    public void setBackgroundFetchUrl(String backgroundFetchUrl) {
        this.backgroundFetchUrl = backgroundFetchUrl;
    }

    /**
     * Boolean.TRUE.equals treats a null lazy-loading flag the same as false, and a missing package
     * config also gives false.
     */
    public boolean isLazyLoading() {
        PackageConfig config = getPackageConfig();
        return config != null && Boolean.TRUE.equals(config.isLazyLoading());
    }

    public Boolean isDisableTbs() {
        return disableTbs;
    }

    public void setDisableTbs(Boolean disableTbs) {
        this.disableTbs = disableTbs;
    }

    public String[] getSchemes() {
        return schemes;
    }

    public void setSchemes(String[] schemes) {
        this.schemes = schemes;
    }

    /**
     * Builds the entity from the resolved title and avatar, so custom values and prefixed avatar
     * URLs are stored rather than the raw fields. The API server is null when no store config is
     * set. The literal 0L, 0, null and false arguments are fixed values, not taken from this
     * object, and lists and maps are handed over by reference.
     */
    public FinApplet toFinApplet() {
        FinApplet finApplet = new FinApplet(requestType, appId, codeId, getAppTitle(), appType, getAppAvatar(),
                appDescription, coreDescription, url, userId, developerStatus, groupId, groupName,
                appPath, appVersion, appVersionDescription, sequence, isGrayVersion, md5,
                finStoreConfig != null ? finStoreConfig.getApiServer() : null, frameworkVersion, frameworkInfo,
                packages, info, 0L, 0, null,
                false, createdBy, createdTime, wechatLoginInfo, appTag, privacySettingType,
                projectType, packageConfig, extraData, ftpkgUrl, ftpkgSha256, preFetchUrl, backgroundFetchUrl);
        return finApplet;
    }

    /**
     * Start parameters for one launch: a page path, its query string, a scene, referrer info as
     * JSON and a share depth. Every constructor chain ends in one of the two full constructors,
     * which run recombinePathAndLaunchParams so the page URL carries no query once construction
     * finishes.
     */
    public static class StartParams {
        public String pageURL;
        public String launchParams;
        public String scene;
        public JsonElement referrerInfo;
        public int shareDepth;

        public StartParams(String pageURL, String launchParams) {
            this(pageURL, launchParams, null);
        }

        public StartParams(String pageURL, String launchParams, String scene) {
            this(pageURL, launchParams, scene, (JsonElement) null);
        }

        public StartParams(String pageURL, String launchParams, String scene, JsonElement referrerInfo) {
            this(pageURL, launchParams, scene, referrerInfo, 0);
        }

        /**
         * A String referrer is parsed into a JsonElement by the five-argument String constructor.
         */
        public StartParams(String pageURL, String launchParams, String scene, String referrerInfo) {
            this(pageURL, launchParams, scene, referrerInfo, 0);
        }

        public StartParams(String pageURL, String launchParams, String scene, JsonElement referrerInfo, int shareDepth) {
            this.pageURL = pageURL;
            this.launchParams = launchParams;
            this.scene = scene;
            this.referrerInfo = referrerInfo;
            this.shareDepth = shareDepth;
            recombinePathAndLaunchParams();
        }

        /**
         * On malformed referrer JSON the syntax error is printed and referrerInfo stays null, so
         * construction never fails because of it.
         */
        public StartParams(String pageURL, String launchParams, String scene, String referrerInfo, int shareDepth) {
            this.pageURL = pageURL;
            this.launchParams = launchParams;
            this.scene = scene;
            try {
                this.referrerInfo = CommonKt.getGSon().fromJson(referrerInfo, JsonElement.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            this.shareDepth = shareDepth;
            recombinePathAndLaunchParams();
        }

        /**
         * Reads the keys "path", "query", "scene" and "referrerInfo", then overrides shareDepth
         * from "shareDepth". A missing, empty or non-numeric depth leaves it at 0, and a parse
         * error is only printed.
         */
        public StartParams(Map<String, String> map) {
            this(map.get("path"), map.get("query"), map.get("scene"), map.get("referrerInfo"));
            String shareDepth = map.get("shareDepth");
            if (shareDepth != null && !shareDepth.isEmpty()) {
                try {
                    this.shareDepth = Integer.parseInt(shareDepth);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Moves a query string found in pageURL into launchParams, joining both with "&".
         */
        private void recombinePathAndLaunchParams() {
            if (TextUtils.isEmpty(pageURL)) {
                return;
            }
            // Works on a local copy so this.pageURL and this.launchParams are read as the original
            // values while the split is built.
            String pageURL = this.pageURL;
            String launchParams = null;
            int indexQuestionMark = pageURL.indexOf("?");
            // Only a '?' after the first character splits the URL: for "?a=1" the index is 0 and
            // nothing changes. Any later '?' stays inside the query part.
            if (indexQuestionMark > 0) {
                pageURL = this.pageURL.substring(0, indexQuestionMark);
                launchParams = this.pageURL.substring(indexQuestionMark + 1);
            }
            // Written back in every case; for "pages/index?" the path loses the '?', and because
            // the query is empty the existing launchParams are kept as they are.
            this.pageURL = pageURL;
            if (TextUtils.isEmpty(launchParams)) {
                return;
            }
            // With no existing params the query simply becomes the params: "pages/index?a=1" with
            // null params gives path "pages/index" and params "a=1".
            if (TextUtils.isEmpty(this.launchParams)) {
                this.launchParams = launchParams;
                return;
            }
            // The joins make sure the two parts end up separated by exactly one "&": "a=1&" plus
            // "&b=2" drops one ampersand to give "a=1&b=2", and "a=1" plus "b=2" inserts one to
            // give "a=1&b=2".
            boolean endsWithAnd = launchParams.endsWith("&");
            boolean startsWithAnd = this.launchParams.startsWith("&");
            if (endsWithAnd && startsWithAnd) {
                this.launchParams = launchParams + this.launchParams.substring(1);
            } else if (endsWithAnd) {
                this.launchParams = launchParams + this.launchParams;
            } else if (startsWithAnd) {
                this.launchParams = launchParams + this.launchParams;
            } else {
                this.launchParams = launchParams + "&" + this.launchParams;
            }
        }

        /**
         * Builds a new instance from the current fields. Re-running the recombination changes
         * nothing, because pageURL no longer contains a query after the first split. The
         * referrerInfo element is passed as the same reference, not copied.
         */
        public StartParams deepCopy() {
            return new StartParams(
                    pageURL,
                    launchParams,
                    scene,
                    referrerInfo,
                    shareDepth);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || StartParams.class != o.getClass()) return false;
            StartParams startParams = (StartParams) o;
            return Objects.equals(this.pageURL, startParams.pageURL) &&
                    Objects.equals(this.launchParams, startParams.launchParams) &&
                    Objects.equals(this.scene, startParams.scene) &&
                    Objects.equals(this.referrerInfo, startParams.referrerInfo) &&
                    Objects.equals(this.shareDepth, startParams.shareDepth);
        }

        @Override
        public int hashCode() {
            return Objects.hash(pageURL, launchParams, scene, referrerInfo, shareDepth);
        }

    }

}
