/*
 * Describes one applet as a plain mutable record: identity, version and sequence, developer and
 * group, package and framework data, download addresses, and local usage figures such as use count
 * and last-use time. Most members only store or return a field. The members with logic are the
 * fileMd5 accessors, which turn null into an empty string; setFrameworkInfo, which keeps
 * frameworkVersion in step with the framework info; the projectType and requestType predicates;
 * and getFinStoreName, which derives a name from apiUrl. toFinAppInfo copies a subset of the
 * fields into a FinAppInfo under the names that class uses.
 */
package com.syvonix.lib.applet.db.entity;

import android.text.TextUtils;

import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.rest.model.FrameworkInfo;
import com.syvonix.lib.applet.rest.model.PackageConfig;
import com.syvonix.lib.applet.rest.model.WechatLoginInfo;
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest;
import com.syvonix.lib.applet.utils.MD5Utils;

import java.util.List;
import java.util.Map;

public class FinApplet {
    private String path;
    /**
     * Set from the constructor's isNeedCrt argument and read by isNeedCrt. toFinAppInfo does not
     * carry it over.
     */
    private boolean needCrt;
    /**
     * numberUsed and timeLastUsed are local usage figures set through the constructor or setters.
     * toFinAppInfo copies neither of them.
     */
    private int numberUsed;
    private long timeLastUsed;
    /**
     * isLocalInterfaceApplet compares this with the name of
     * IFinAppletRequest.Type.LOCAL_INTERFACE, and toFinAppInfo passes it on unchanged.
     */
    private String requestType;

    /**
     * Reaches FinAppInfo as its gray version flag.
     */
    private boolean inGrayRelease;
    /**
     * The only input to getFinStoreName. toFinAppInfo does not copy it.
     */
    private String apiUrl;
    private String appletType;
    private String codeId;
    private String coreDescription;
    private String createdBy;
    private long createdTime;
    private String description;
    private String developer;
    private int developerStatus;
    /**
     * Holds null when the constructor receives null. setFileMd5 and getFileMd5 each replace null
     * with an empty string, but toFinAppInfo reads the field directly.
     */
    private String fileMd5;
    /**
     * Set by the constructor only when its argument is non-null. setFrameworkInfo overwrites it
     * with the version of any non-null framework info, and there is no separate setter for it.
     */
    private String frameworkVersion;
    private List<com.syvonix.lib.applet.rest.model.Package> packages;
    private String groupId;
    private String groupName;
    /**
     * A plain stored string given through the constructor or setter. It is unrelated to
     * Object.hashCode, and toFinAppInfo does not copy it.
     */
    private String hashcode;
    private String icon;
    private String id;
    private Map<String, Object> info;
    private String name;
    /**
     * Not a constructor parameter, so it stays null until setPassword is called. toFinAppInfo does
     * not copy it.
     */
    private String password;
    private int privacySettingType;
    /** 标签 */
    private List<String> appTag;
    /**
     * Read by the four type predicates: 0 makes isApplet true, 1 isGame, 2 isComponent and 3
     * isOfflineWeb. Any other value makes all four false.
     */
    private int projectType;
    private int sequence;
    /**
     * Like password, this is absent from the constructor and stays null until setThumbnail is
     * called, yet toFinAppInfo does copy it.
     */
    private String thumbnail;
    private String url;
    private String version;
    private String versionDescription;

    private String ftpkgUrl;
    private String ftpkgSha256;

    /**
     * preFetchUrl and backgroundFetchUrl are kept for their getters only; toFinAppInfo leaves both
     * out.
     */
    private String preFetchUrl;
    private String backgroundFetchUrl;

    private WechatLoginInfo wechatLoginInfo;

    private Map<String, Object> extraData;

    private PackageConfig packageConfig;

    /**
     * 小程序框架信息，包含小程序框架版本信息
     */
    private FrameworkInfo frameworkInfo;

    /**
     * Assigns each argument straight to its field with no checks, except frameworkVersion and
     * frameworkInfo, which follow the steps below. thumbnail and password are not parameters and
     * start as null. The parameter order differs from the field order, so callers must match
     * arguments by position.
     */
    public FinApplet(String requestType, String id, String codeId, String name, String appletType, String icon, String description,
                     String coreDescription, String url, String developer, int developerStatus, String groupId, String groupName,
                     String path, String version, String versionDescription, int sequence, boolean isInGrayRelease, String fileMd5,
                     String apiUrl, String frameworkVersion, FrameworkInfo frameworkInfo, List<com.syvonix.lib.applet.rest.model.Package> packages,
                     Map<String, Object> info, long timeLastUsed, int numberUsed, String hashcode, boolean isNeedCrt, String createdBy,
                     long createdTime, WechatLoginInfo wechatLoginInfo, List<String> appTag, int privacySettingType, int projectType,
                     PackageConfig packageConfig, Map<String, Object> extraData, String ftpkgUrl, String ftpkgSha256, String preFetchUrl,
                     String backgroundFetchUrl) {
        this.requestType = requestType;
        this.id = id;
        this.codeId = codeId;
        this.name = name;
        this.appletType = appletType;
        this.icon = icon;
        this.description = description;
        this.coreDescription = coreDescription;
        this.url = url;
        this.developer = developer;
        this.developerStatus = developerStatus;
        this.groupId = groupId;
        this.groupName = groupName;
        this.path = path;
        this.version = version;
        this.versionDescription = versionDescription;
        this.sequence = sequence;
        this.inGrayRelease = isInGrayRelease;
        this.fileMd5 = fileMd5;
        this.apiUrl = apiUrl;
        this.packages = packages;
        this.info = info;
        this.timeLastUsed = timeLastUsed;
        this.numberUsed = numberUsed;
        this.hashcode = hashcode;
        this.needCrt = isNeedCrt;
        this.createdBy = createdBy;
        this.createdTime = createdTime;
        this.wechatLoginInfo = wechatLoginInfo;
        this.appTag = appTag;
        this.privacySettingType = privacySettingType;
        this.projectType = projectType;
        this.packageConfig = packageConfig;
        this.extraData = extraData;
        this.ftpkgUrl = ftpkgUrl;
        this.ftpkgSha256 = ftpkgSha256;
        this.preFetchUrl = preFetchUrl;
        this.backgroundFetchUrl = backgroundFetchUrl;
        if (frameworkVersion != null) {
            this.frameworkVersion = frameworkVersion;
        }
        // Runs after the frameworkVersion assignment so that a non-null frameworkInfo wins. With
        // frameworkVersion "1.0" and an info whose version is "2.0", the field ends as "2.0"; with
        // a null info it stays "1.0".
        setFrameworkInfo(frameworkInfo);
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public List<String> getAppTag() {
        return appTag;
    }

    public String getAppletType() {
        return appletType;
    }

    public String getBackgroundFetchUrl() {
        return backgroundFetchUrl;
    }

    public String getCodeId() {
        return codeId;
    }

    public String getCoreDescription() {
        return coreDescription;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public String getDescription() {
        return description;
    }

    public String getDeveloper() {
        return developer;
    }

    public int getDeveloperStatus() {
        return developerStatus;
    }

    public Map<String, Object> getExtraData() {
        return extraData;
    }

    public String getFileMd5() {
        // Never returns null: a null field yields an empty string.
        return fileMd5 == null ? "" : fileMd5;
    }

    public String getFinStoreName() {
        // TextUtils.isEmpty covers both null and the empty string, so either one returns null
        // without calling MD5Utils.md5.
        if (TextUtils.isEmpty(apiUrl)) {
            return null;
        }
        // The result depends only on apiUrl, so applets that share an apiUrl get the same name.
        return MD5Utils.md5(apiUrl);
    }

    public FrameworkInfo getFrameworkInfo() {
        return frameworkInfo;
    }

    public String getFrameworkVersion() {
        return frameworkVersion;
    }

    public String getFtpkgSha256() {
        return ftpkgSha256;
    }

    public String getFtpkgUrl() {
        return ftpkgUrl;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getHashcode() {
        return hashcode;
    }

    public String getIcon() {
        return icon;
    }

    public String getId() {
        return id;
    }

    public boolean getInGrayRelease() {
        return inGrayRelease;
    }

    public Map<String, Object> getInfo() {
        return info;
    }

    public String getName() {
        return name;
    }

    public int getNumberUsed() {
        return numberUsed;
    }

    public PackageConfig getPackageConfig() {
        return packageConfig;
    }

    public List<com.syvonix.lib.applet.rest.model.Package> getPackages() {
        return packages;
    }

    public String getPassword() {
        return password;
    }

    public String getPath() {
        return path;
    }

    public String getPreFetchUrl() {
        return preFetchUrl;
    }

    public int getPrivacySettingType() {
        return privacySettingType;
    }

    public int getProjectType() {
        return projectType;
    }

    public String getRequestType() {
        return requestType;
    }

    public int getSequence() {
        return sequence;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public long getTimeLastUsed() {
        return timeLastUsed;
    }

    public String getUrl() {
        return url;
    }

    public String getVersion() {
        return version;
    }

    public String getVersionDescription() {
        return versionDescription;
    }

    public WechatLoginInfo getWechatLoginInfo() {
        return wechatLoginInfo;
    }

    /**
     * The four projectType predicates (isApplet, isGame, isComponent, isOfflineWeb) each test a
     * different single value, so at most one of them is true at a time.
     */
    public boolean isApplet() {
        return projectType == 0;
    }

    public boolean isComponent() {
        return projectType == 2;
    }

    public boolean isGame() {
        return projectType == 1;
    }

    public boolean isLocalInterfaceApplet() {
        // Calling equals on the constant's name keeps a null requestType from throwing; that case
        // just returns false.
        return IFinAppletRequest.Type.LOCAL_INTERFACE.name().equals(requestType);
    }

    public boolean isNeedCrt() {
        return needCrt;
    }

    public boolean isOfflineWeb() {
        return projectType == 3;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public void setAppTag(List<String> appTag) {
        this.appTag = appTag;
    }

    public void setAppletType(String appletType) {
        this.appletType = appletType;
    }

    public void setBackgroundFetchUrl(String backgroundFetchUrl) {
        this.backgroundFetchUrl = backgroundFetchUrl;
    }

    public void setCodeId(String codeId) {
        this.codeId = codeId;
    }

    public void setCoreDescription(String coreDescription) {
        this.coreDescription = coreDescription;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDeveloper(String developer) {
        this.developer = developer;
    }

    public void setDeveloperStatus(int developerStatus) {
        this.developerStatus = developerStatus;
    }

    public void setExtraData(Map<String, Object> extraData) {
        this.extraData = extraData;
    }

    public void setFileMd5(String fileMd5) {
        // Stores an empty string in place of null, so after this call the field is never null.
        this.fileMd5 = fileMd5 == null ? "" : fileMd5;
    }

    /**
     * A null argument is ignored and leaves both frameworkInfo and frameworkVersion as they were,
     * so this method cannot clear them. A non-null argument also sets frameworkVersion to that
     * info's version.
     */
    public void setFrameworkInfo(FrameworkInfo frameworkInfo) {
        if (frameworkInfo != null) {
            this.frameworkInfo = frameworkInfo;
            this.frameworkVersion = frameworkInfo.getVersion();
        }
    }

    public void setFtpkgSha256(String ftpkgSha256) {
        this.ftpkgSha256 = ftpkgSha256;
    }

    public void setFtpkgUrl(String ftpkgUrl) {
        this.ftpkgUrl = ftpkgUrl;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setHashcode(String hashcode) {
        this.hashcode = hashcode;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setInGrayRelease(boolean inGrayRelease) {
        this.inGrayRelease = inGrayRelease;
    }

    public void setInfo(Map<String, Object> info) {
        this.info = info;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNeedCrt(boolean needCrt) {
        this.needCrt = needCrt;
    }

    public void setNumberUsed(int numberUsed) {
        this.numberUsed = numberUsed;
    }

    public void setPackageConfig(PackageConfig packageConfig) {
        this.packageConfig = packageConfig;
    }

    public void setPackages(List<com.syvonix.lib.applet.rest.model.Package> packages) {
        this.packages = packages;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setPreFetchUrl(String preFetchUrl) {
        this.preFetchUrl = preFetchUrl;
    }

    public void setPrivacySettingType(int privacySettingType) {
        this.privacySettingType = privacySettingType;
    }

    public void setProjectType(int projectType) {
        this.projectType = projectType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setTimeLastUsed(long timeLastUsed) {
        this.timeLastUsed = timeLastUsed;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setVersionDescription(String versionDescription) {
        this.versionDescription = versionDescription;
    }

    public void setWechatLoginInfo(WechatLoginInfo wechatLoginInfo) {
        this.wechatLoginInfo = wechatLoginInfo;
    }

    /**
     * Builds a new FinAppInfo on each call and copies fields one by one, several under other
     * names: id to appId, developer to userId, icon to appAvatar, name to appTitle, inGrayRelease
     * to grayVersion, and fileMd5 to md5. It does not copy apiUrl, needCrt, numberUsed,
     * timeLastUsed, hashcode, password, preFetchUrl or backgroundFetchUrl.
     */
    public FinAppInfo toFinAppInfo() {
        FinAppInfo info = new FinAppInfo();
        info.setRequestType(requestType);
        info.setAppId(id);
        info.setCodeId(codeId);
        info.setAppType(appletType);
        info.setUserId(developer);
        info.setDeveloperStatus(developerStatus);
        info.setAppPath(path);
        info.setAppAvatar(icon);
        info.setAppDescription(description);
        info.setCoreDescription(coreDescription);
        info.setAppTitle(name);
        info.setAppThumbnail(thumbnail);
        info.setAppVersion(version);
        info.setAppVersionDescription(versionDescription);
        info.setSequence(sequence);
        info.setGrayVersion(inGrayRelease);
        info.setGroupId(groupId);
        info.setGroupName(groupName);
        // The this prefix is needed because the local variable info hides the field of the same
        // name.
        info.setInfo(this.info);
        info.setWechatLoginInfo(wechatLoginInfo);
        info.setAppTag(appTag);
        info.setPrivacySettingType(privacySettingType);
        info.setPackageConfig(packageConfig);
        info.setProjectType(projectType);
        info.setFrameworkVersion(frameworkVersion);
        info.setFrameworkInfo(frameworkInfo);
        // Reads the field rather than getFileMd5, so a null value is passed on as null.
        info.setMd5(fileMd5);
        info.setPackages(packages);
        info.setExtraData(extraData);
        info.setUrl(url);
        info.setCreatedBy(createdBy);
        info.setCreatedTime(createdTime);
        info.setFtpkgSha256(ftpkgSha256);
        info.setFtpkgUrl(ftpkgUrl);
        return info;
    }

    /**
     * A public key string. No member of this class uses it.
     */
    public static final String INFO_MAP_KEY_FIN_STORE_APP = "finStoreApp";
}
