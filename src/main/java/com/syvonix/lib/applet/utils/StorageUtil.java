/*
 * Builds the on-disk layout for applet data under the app's internal files directory, creating
 * directories as it resolves them. Paths nest from a product root, named by
 * getProductIdentification, to a per-store root. That root splits into an archives tree, which
 * holds framework zips and app version folders, and environment trees, which hold the unpacked
 * framework, its scripts and each type's source directory. Most File-returning getters call mkdirs
 * on the directory they return, or on a file's parent, so callers can write at once. The String
 * path getters mostly do not. The read/write pairs keep unzip bookkeeping as Gson JSON beside
 * these folders, and a reader returns null when its file is missing, empty or has a JSON syntax
 * error.
 */
package com.syvonix.lib.applet.utils;

import android.content.Context;
import android.text.TextUtils;

import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.model.FinAppStreamLoadUnzippedInfo;
import com.syvonix.lib.applet.model.FinAppUnzippedInfo;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.modules.log.FLog;
import com.syvonix.lib.applet.rest.model.Package;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

/**
 * 存储目录管理
 */
@SuppressWarnings("WeakerAccess")
public class StorageUtil {

    /**
     * Public and not final, so a caller can change the suffix that getSourceFile and
     * getWholePackageFile add to their file names.
     */
    public static String emptySuffix = "";
    public static final String STREAMPACKAGE_FILE_SUFFIX = ".ftpkg";
    /**
     * Starts with a separator, so appending it to a name makes that name a directory. For example,
     * 'app' + this gives 'app/app_update.ftpkg' under the source directory.
     */
    public static String updatePackageFileName = "/" + "app_update" + ".ftpkg";
    /**
     * Also starts with a separator, so getWholePackageDownloadingFile resolves to
     * 'source/whole/app_downloading.ftpkg' and not to a file beside 'whole'.
     */
    public static String downloadingPackageFileName = "/" + "app_downloading" + ".ftpkg";

    /**
     * Picks the config by process. The applet process reads FinAppEnv's config, and any other
     * process reads FinAppClient's config, which may be null. A null client config or an empty
     * identification falls back to "finapplet", so the product root always has a non-empty name.
     */
    public static String getProductIdentification() {
        String productIdentification;
        if (FinAppEnv.INSTANCE.isAppletProcess()) {
            productIdentification = FinAppEnv.INSTANCE.getFinAppConfig().getProductIdentification();
        } else {
            FinAppConfig finAppConfig = FinAppClient.INSTANCE.getFinAppConfig();
            if (finAppConfig != null) {
                productIdentification = finAppConfig.getProductIdentification();
            } else {
                productIdentification = "";
            }
        }
        if (!TextUtils.isEmpty(productIdentification)) {
            return productIdentification;
        } else {
            return "finapplet";
        }

    }

    /**
     * Yields <filesDir>/<product>/<storeName>/. It is the base for the archives tree, the
     * framework.info file and, through getVersionRootDirPath, the environment trees. Only the
     * product root is created here, not the store folder.
     */
    public static String getStoreRootDirPath(Context context, String storeName) {
        String rootDirPath = getProductRootDirPath(context);
        return rootDirPath + storeName + File.separator;
    }

    public static String getBaseDirPath(Context context) {
        final String filesDirPath = getFilesDirPath(context);
        return filesDirPath + "" + File.separator;
    }

    /**
     * Every product-scoped path starts here, and the directory is created on each call. Because
     * getProductIdentification can differ between processes, two processes may resolve different
     * roots.
     */
    public static String getProductRootDirPath(Context context) {
        String rootDir =
                context.getFilesDir().getAbsolutePath() + File.separator + getProductIdentification() + File.separator;
        File dir = new File(rootDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return rootDir;
    }

    /**
     * 获取指定名称的目录路径
     *
     * @param dirName 目录名
     * @return 目录路径
     */
    public static String getNamedDirPath(Context context, String dirName) {
        // Only builds the path; nothing is created. hasNamedDir and hasDefaultNamedDir test
        // whether it exists.
        return getBaseDirPath(context) + dirName + File.separator + "";
    }

    public static boolean hasDefaultNamedDir(Context context) {
        // The folder name comes from DirNameUtil.getDirName and not from a caller.
        String path = getNamedDirPath(context, DirNameUtil.getDirName());
        return new File(path).exists();
    }

    public static boolean hasNamedDir(Context context, String dirName) {
        String path = getNamedDirPath(context, dirName);
        return new File(path).exists();
    }

    public static String getImageLoaderDirPath(Context context) {
        // The product root is created, but the imageloader folder itself is not.
        return getProductRootDirPath(context) + "imageloader" + File.separator;
    }

    public static String getVersionRootDirPath(Context context, String storeName) {
        return getStoreRootDirPath(context, storeName) + "" + File.separator;
    }

    public static String getVersionDirPath(Context context, String storeName) {
        return getVersionRootDirPath(context, storeName) + File.separator;
    }

    public static String getEnvironmentDirPath(Context context, String storeName, String environment) {
        // Yields an 'environment-<environment>' folder under the version root. getAppDirPath,
        // getFrameworkFolder and the stream-load files all hang off it.
        return getVersionRootDirPath(context, storeName) + "environment-" + environment + File.separator;
    }

    public static File getEnvironmentDir(Context context, String storeName) {
        // Resolves to the framework.info file under the store root.
        return new File(getFrameworkInfoPath(context, storeName));
    }

    public static File getTempDir(Context context) {
        File dir = new File(getProductRootDirPath(context), "temp");
        if (!dir.exists() || !dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File getUnzippedFrameworkInfoFile(Context context, String storeName, String environment) {
        File folder = getFrameworkFolder(context, storeName, environment);
        String fileName = getUnzippedFrameworkInfoName();
        return new File(folder, fileName);
    }

    public static boolean hasUnzippedFrameworkInfo(Context context, String storeName, String environment) {
        return getUnzippedFrameworkInfoFile(context, storeName, environment).exists();
    }

    /**
     * Deletes the temp folder computed for appId under every entry of the version root. Entries
     * whose temp folder does not exist are still passed to FileUtils.deleteFileOrDir.
     */
    public static void clearTempDirs(Context context, String storeName, String appId) {
        List<File> tempDirs = listAppTempDirs(context, storeName, appId);
        for (File tempDir : tempDirs) {
            FileUtils.deleteFileOrDir(tempDir.getAbsolutePath());
        }
    }

    public static List<File> listAppTempDirs(Context context, String storeName, String appId) {
        // listFiles returns null when the folder is missing or cannot be read, and that case
        // returns an immutable empty list.
        File[] versionDirs = new File(getVersionRootDirPath(context, storeName)).listFiles();
        if (versionDirs != null && versionDirs.length != 0) {
            List<File> tempDirs = new ArrayList<>();

            for (File versionDir : versionDirs) {
                String path = versionDir.getAbsolutePath();
                File appDir;
                // An entry whose path already ends in '/app' is used as the app folder. Any other
                // entry, file or folder, gets an 'app' child, so each entry adds exactly one
                // <app>/<appId>/temp path, whether or not it exists.
                if (!path.endsWith("/" + "app")) {
                    appDir = new File(versionDir, "app");
                } else {
                    appDir = versionDir;
                }

                File appVersionDir = new File(appDir, appId);
                File tempDir = new File(appVersionDir, "temp");
                tempDirs.add(tempDir);
            }

            return tempDirs;
        } else {
            return Collections.emptyList();
        }
    }

    public static String getFrameworkRootPath(Context context, String storeName) {
        return getArchivesDirPath(context, storeName) + "framework" + File.separator;
    }

    /**
     * Creates archives/framework under the store root, which is the same folder
     * getFrameworkZipFile writes into.
     */
    public static File getFrameworkDir(Context context, String storeName) {
        File dir = new File(getFrameworkRootPath(context, storeName));
        if (!dir.exists() || !dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static String getArchivesDirPath(Context context, String storeName) {
        return getStoreRootDirPath(context, storeName) + "archives" + File.separator;
    }

    public static String getFilesDirPath(Context context) {
        String filesDir = context.getFilesDir().getAbsolutePath() + File.separator + ""
                + File.separator;
        File dir = new File(filesDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return filesDir;
    }

    public static String getAppDataDirPath(Context context) {
        return getFilesDirPath(context) + "" + File.separator;
    }

    public static String getFrameworkInfoPath(Context context, String storeName) {
        return getStoreRootDirPath(context, storeName) + "framework.info";
    }

    /**
     * Returns archives/app/<frameworkVersion>, which sits at the same level as the per-appId
     * folders made by getAppVersionFile.
     */
    public static File getStoreDir(Context context, String storeName, String frameworkVersion) {
        File archivesDir = getAppFolder(context, storeName);
        File dir = new File(archivesDir, frameworkVersion);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }


    /**
     * Maps the info's app type, app version and MD5 onto the packageType, envVersion and version
     * levels. A new MD5 therefore gets its own folder under the same app version.
     */
    public static File getAppDirFileByInfo(Context context, FinAppInfo appInfo) {
        return getAppVersionFile(
                context,
                appInfo.getFinStoreConfig().getStoreName(),
                appInfo.getAppId(),
                appInfo.getAppType(),
                appInfo.getAppVersion(),
                appInfo.getMd5()
        );
    }

    /**
     * A null pkg makes getPackageUnzippedFile return null, and this returns false instead of
     * throwing.
     */
    public static boolean hasPackageFile(Context context, FinAppInfo appInfo, Package pkg) {
        File file = getPackageUnzippedFile(context, appInfo, pkg);
        return file != null && file.exists();
    }

    /**
     * Returns <appRoot>/<appId> and creates it. The stream-load read and write pair pass a version
     * string here in the appId position.
     */
    public static File getAppVersionDir(Context context, String storeName, String appId) {
        String appRootDir = getAppRootDirPath(context, storeName);
        File appVersionDir = new File(appRootDir, appId);
        if (!appVersionDir.exists() || !appVersionDir.isDirectory()) {
            appVersionDir.mkdirs();
        }
        return appVersionDir;
    }

    /**
     * Nests four levels under archives/app: appId, packageType, envVersion and version. The whole
     * chain is created with one mkdirs call.
     */
    public static File getAppVersionFile(
            Context context,
            String storeName,
            String appId,
            String packageType,
            String envVersion,
            String version
    ) {
        File versionDir;
        versionDir = new File(getAppFolder(context, storeName), appId);
        versionDir = new File(versionDir, packageType);
        versionDir = new File(versionDir, envVersion);
        versionDir = new File(versionDir, version);
        if (!versionDir.exists()) {
            versionDir.mkdirs();
        }
        return versionDir;
    }

    /**
     * Resolves <environment-version>/app/<type>, because getAppDirPath uses version as the
     * environment name. The unzipped-info JSON and the source folder live inside it.
     */
    public static File getFrameworkTypeDir(Context context, String storeName, String version, String type) {
        final File appVersionDir = new File(getAppDirPath(context, storeName, version), type);
        File typeDir = appVersionDir;
        if (!typeDir.exists() || !typeDir.isDirectory()) {
            typeDir.mkdirs();
        }
        return typeDir;
    }

    private static File getAppFolder(Context context, String storeName) {
        final String archivesDir = getArchivesDirPath(context, storeName) + "app" + File.separator;
        File archivesFile = new File(archivesDir);
        if (!archivesFile.exists()) {
            archivesFile.mkdirs();
        }
        return archivesFile;
    }

    /**
     * Resolves source/<pkg name>/app_downloading.ftpkg. The <pkg name> folder is not created here;
     * only the source directory is.
     */
    public static File getPackageFile(Context context, String storeName, String version, String type, Package pkg) {
        File dir = getSourceDir(context, storeName, version, type);
        File filePath = new File(dir.getAbsolutePath() + File.separator + pkg.getName() + downloadingPackageFileName);
        return filePath;
    }

    /**
     * The frameworkVersion and appId arguments fill the version and type slots of getSourceDir,
     * and the file name is appType followed by emptySuffix.
     */
    public static File getSourceFile(Context context, String storeName, String frameworkVersion, String appId, String appType) {
        File dir = getSourceDir(context, storeName, frameworkVersion, appId);
        File whole = new File(dir.getAbsolutePath() + File.separator + appType + emptySuffix);
        return whole;
    }

    public static File getSourceDownloadFile(Context context, String storeName, String version, String type, String appType) {
        File dir = getSourceDir(context, storeName, version, type);
        File whole = new File(dir.getAbsolutePath() + File.separator + appType + updatePackageFileName);
        return whole;
    }

    public static File getWholePackageFile(Context context, String storeName, String version, String type) {
        File dir = getSourceDir(context, storeName, version, type);
        File whole = new File(dir.getAbsolutePath() + File.separator + "whole" + emptySuffix);
        return whole;
    }

    public static File getWholePackageDownloadingFile(Context context, String storeName, String version, String type) {
        File dir = getSourceDir(context, storeName, version, type);
        File whole = new File(dir.getAbsolutePath() + File.separator + "whole" + downloadingPackageFileName);
        return whole;
    }

    public static File getSourceDir(Context context, String storeName, String version, String type) {
        File dir = new File(getFrameworkTypeDir(context, storeName, version, type), "source");
        if (!dir.exists() || !dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File getFrameworkFolder(Context context, String storeName, String environment) {
        File folder = new File(getEnvironmentDirPath(context, storeName, environment), "framework");
        if (!folder.exists() || !folder.isDirectory()) {
            folder.mkdirs();
        }
        return folder;
    }

    /**
     * Creates the zip's parent folder so the download can be written directly. getParentFile is
     * never null here because the path always has directory parts.
     */
    public static File getFrameworkZipFile(Context context, String storeName, String version, Integer gitVersion) {
        File zipFile = new File(getFrameworkZipPath(context, storeName, version, gitVersion));
        if (!zipFile.getParentFile().exists()) {
            zipFile.getParentFile().mkdirs();
        }
        return zipFile;
    }

    /**
     * A null gitVersion leaves out the git segment, and a negative one is clamped to 0. For
     * version '1.2': null gives 'framework-1.2.zip', -3 gives 'framework-1.2-0.zip', and 7 gives
     * 'framework-1.2-7.zip'.
     */
    public static String getFrameworkZipPath(Context context, String storeName, String version, Integer gitVersion) {
        StringBuilder fileName;
        if (gitVersion == null) {
            fileName = new StringBuilder("framework-" + version + ".zip");
        } else {
            fileName = new StringBuilder("framework-" + version + "-" + Math.max(gitVersion, 0) + ".zip");
        }
        return getArchivesDirPath(context, storeName) + "framework" + File.separator + fileName;
    }

    public static String getAppRootDirPath(Context context, String storeName) {
        return getVersionDirPath(context, storeName) + "app" + File.separator;
    }

    public static String getAppDirPathByInfo(Context context, FinAppInfo appInfo) {
        return getAppDirFileByInfo(context, appInfo).getAbsolutePath() + File.separator;
    }

    public static String getAppVersionDirPath(
            Context context,
            String storeName,
            String appId,
            String packageType,
            String envVersion,
            String version
    ) {
        return getAppVersionFile(context, storeName, appId, packageType, envVersion, version).getAbsolutePath()
                + File.separator;
    }

    public static String getAppDirPath(Context context, String storeName, String version) {
        // Passes version in the environment position, so the app folder sits inside
        // environment-<version>.
        return getEnvironmentDirPath(context, storeName, version) + "app"
                + File.separator;
    }

    public static File getScriptDir(Context context, String appId, String appVersion) {
        // Passes appId and appVersion in getFrameworkFolder's storeName and environment positions.
        // The script folder is therefore <appId store>/environment-<appVersion>/framework/script.
        // The framework folder is created, but script is not.
        File dir = StorageUtil.getFrameworkFolder(context, appId, appVersion);
        return new File(dir, "script");
    }

    public static File getGameAdaptJsFile(Context context, String appId, String appVersion) {
        File dir = StorageUtil.getScriptDir(context, appId, appVersion);
        return new File(dir, "game-adapt.js");
    }

    public static File getGameFrameHtmlFile(Context context, String appId, String appVersion) {
        File dir = StorageUtil.getScriptDir(context, appId, appVersion);
        return new File(dir, "game-frame.html");
    }

    public static File getServiceJsFile(Context context, String appId, String appVersion) {
        File dir = StorageUtil.getScriptDir(context, appId, appVersion);
        return new File(dir, "service.js");
    }

    public static File getServiceHtmlFile(Context context, String appId, String appVersion) {
        File dir = StorageUtil.getScriptDir(context, appId, appVersion);
        return new File(dir, "service.html");
    }

    public static File getGameServiceJsFile(Context context, String appId, String appVersion) {
        File scriptDir = StorageUtil.getScriptDir(context, appId, appVersion);
        return new File(scriptDir, "game-service.js");
    }

    public static String getUnzippedPackageInfoName(Package pkg) {
        // Builds a marker name from the independent flag, package name and file MD5. For example,
        // an independent package 'sub' with MD5 'abc' gives
        // 'finUnZippedPackInfo.independent.sub.abc'. A changed MD5 therefore points to a different
        // marker file.
        return "finUnZippedPackInfo" + (Boolean.TRUE.equals(pkg.getIndependent()) ? ".independent" : "") + "."
                + pkg.getName() + "." + pkg.getFileMd5();
    }

    public static String getUnzippedFrameworkInfoName() {
        return "finUnZippedFrameworkInfo";
    }

    public static File getPackageUnzippedFile(Context context, FinAppInfo appInfo, Package pkg) {
        if (pkg == null) {
            return null;
        }

        // Uses the framework version and appId as getSourceDir's version and type, so the marker
        // sits in <environment-frameworkVersion>/app/<appId>/source.
        File parent = getSourceDir(context, appInfo.getFinStoreConfig().getStoreName(), appInfo.getFrameworkVersion(),
                appInfo.getAppId());
        return new File(parent, getUnzippedPackageInfoName(pkg));
    }

    /**
     * Reads finAppUnZippedInfo.json from the type folder that writeUnzippedInfo writes to. A
     * missing file, empty content or a JsonSyntaxException all give null. The type folder is
     * created as a side effect of resolving the path.
     */
    public static FinAppUnzippedInfo readUnzippedInfo(Context context, String storeName, String version, String type) {
        File dir = getFrameworkTypeDir(context, storeName, version, type);
        File unzippedInfoFile = new File(dir, "finAppUnZippedInfo.json");
        if (!unzippedInfoFile.exists()) {
            return null;
        }
        String content = FilesKt.readText(unzippedInfoFile, Charsets.UTF_8);
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        FinAppUnzippedInfo unzippedInfo = null;
        try {
            unzippedInfo = CommonKt.getGSon().fromJson(content, FinAppUnzippedInfo.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return unzippedInfo;
    }

    public static void writeUnzippedInfo(Context context, String storeName, String version, String type,
                                         FinAppUnzippedInfo unzippedInfo) {
        File dir = getFrameworkTypeDir(context, storeName, version, type);
        File unzippedInfoFile = new File(dir, "finAppUnZippedInfo.json");
        // Overwrites the whole file each time. The folder already exists because
        // getFrameworkTypeDir creates it.
        FilesKt.writeText(unzippedInfoFile, CommonKt.getGSon().toJson(unzippedInfo), Charsets.UTF_8);
    }

    /**
     * Creates only the parent framework folder. The file itself is left for the downloader to
     * write, and any failure while creating folders is logged, not thrown.
     */
    public static File getStreamLoadDownloadingFile(Context context, String storeName, String environment) {
        File file = new File(getStreamLoadDownloadingPath(context, storeName, environment));
        if (!file.exists()) {
            try {
                File parentFile = file.getParentFile();
                if (!parentFile.exists()) {
                    parentFile.mkdirs();
                }
            } catch (Throwable t) {
                FLog.e("StorageUtil", "getStreamLoadFrameworkDownloadingFile failed", t);
            }
        }
        return file;
    }

    public static String getStreamLoadDownloadingPath(Context context, String storeName, String environment) {
        String parentPath = getEnvironmentDirPath(context, storeName, environment) + "framework";
        return parentPath + File.separator + "streamload_downloading.ftpkg";
    }

    /**
     * Shares the parent folder with the downloading file, so a finished download can be renamed
     * within one folder to streamload.ftpkg.
     */
    public static File getStreamLoadFrameworkFile(Context context, String storeName, String environment) {
        String fileName = "framework" + File.separator + "streamload.ftpkg";
        File file = new File(getEnvironmentDirPath(context, storeName, environment), fileName);
        if (!file.exists()) {
            try {
                File parentFile = file.getParentFile();
                if (!parentFile.exists()) {
                    parentFile.mkdirs();
                }
            } catch (Throwable t) {
                FLog.e("StorageUtil", "getStreamLoadFrameworkFile failed", t);
            }
        }
        return file;
    }

    /**
     * The file is named '<appId>_finStreamLoadUnZippedInfo.json' inside the folder
     * getAppVersionDir makes for version. It returns null when that file is missing or empty or
     * its JSON has a syntax error, just like readUnzippedInfo.
     */
    public static FinAppStreamLoadUnzippedInfo readStreamLoadUnzippedInfo(Context context, String storeName, String version, String appId, String appType) {
        File dir = getAppVersionDir(context, storeName, version);
        File unzippedInfoFile = new File(dir, appId + "_finStreamLoadUnZippedInfo.json");
        if (!unzippedInfoFile.exists()) {
            return null;
        }
        String content = FilesKt.readText(unzippedInfoFile, Charsets.UTF_8);
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        FinAppStreamLoadUnzippedInfo unzippedInfo = null;
        try {
            unzippedInfo = CommonKt.getGSon().fromJson(content, FinAppStreamLoadUnzippedInfo.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return unzippedInfo;
    }

    /**
     * Writes to the same path that readStreamLoadUnzippedInfo reads, replacing any earlier
     * content.
     */
    public static void writeStreamLoadUnzippedInfo(Context context, String storeName, String version, String appId, FinAppStreamLoadUnzippedInfo unzippedInfo) {
        File dir = getAppVersionDir(context, storeName, version);
        File unzippedInfoFile = new File(dir, appId + "_finStreamLoadUnZippedInfo.json");
        FilesKt.writeText(unzippedInfoFile, CommonKt.getGSon().toJson(unzippedInfo), Charsets.UTF_8);
    }

    public static File getTbsCoreDownloadCacheInfoFile(Context context) {
        return new File(getProductRootDirFile(context), "tbs_core_download_cache_info.json");
    }

    /**
     * Makes sure the product root exists as a directory before returning it, and returns the File
     * whether or not mkdirs succeeded.
     */
    public static File getProductRootDirFile(Context context) {
        File dir = new File(getProductRootDirPath(context), "");
        if (!dir.exists() || !dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }
}
