/*
 * Serves mini-app and framework resources straight out of ftpkg package files through FtpkgReader.
 * A request URL is first stripped of the mini-app source path prefix. When the runtime's
 * SubPackageManager has sub-packages, the relative path picks a package, with the main package as
 * fallback; otherwise the single full package path from AppConfig is used. Bytes are either
 * wrapped in a WebResourceResponse with open CORS and no-cache headers, or extracted to a pending
 * file on disk, and each listed package is tried in turn when the chosen one lacks the entry.
 */
package com.syvonix.lib.applet.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebResourceResponse;

import com.syvonix.finclip.sdkcore.manager.FinClipSDKCoreManager;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.config.AppConfig;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.modules.log.FLog;
import com.syvonix.lib.applet.core.packages.SubPackageManager;
import com.syvonix.lib.applet.rest.model.Package;
import com.syvonix.lib.applet.sdkcore.ftpkg.FtpkgReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StreamLoadUtils {

    private static final String TAG = "StreamLoadUtil";

    /**
     * Reads the requested entry from the mini-app package and wraps it with a MIME type guessed
     * from the URL; null means no package held the entry.
     */
    public static WebResourceResponse loadResponse(Host host,
                                                   String url,
                                                   AppConfig appConfig) {
        String miniAppSourcePathWithoutSeparator = appConfig.getMiniAppSourcePathWithoutSeparator(host.getActivity());
        byte[] bytes = readSourceBytes(host, url, miniAppSourcePathWithoutSeparator);
        if (bytes != null) {
            String mimeType = FileUtils.getMimeTypeFromUrl(url);
            return buildResponse(bytes, mimeType);
        } else {
            FLog.e(TAG, "return null when loading url: " + url);
            return null;
        }
    }

    public static WebResourceResponse loadFrameworkResponse(Context context,
                                                            String url,
                                                            AppConfig appConfig) {
        if (TextUtils.isEmpty(url)) {
            return null;
        } else {
            String relativeUrl = url.substring(url.indexOf(
                    appConfig.getFrameworkDir(context).getAbsolutePath()) + 1 + appConfig.getFrameworkDir(context).getAbsolutePath().length());

            String frameworkFullPackagePath = appConfig.getStreamLoadFrameworkFile(context).getAbsolutePath();

            // Framework entries come from the single stream-load framework package, with no
            // sub-package routing.
            long ftpkgHandle = FtpkgReader.openPackage(frameworkFullPackagePath);
            byte[] data = FtpkgReader.readFile(ftpkgHandle, relativeUrl);

            if (data != null) {
                String mimeType = FileUtils.getMimeTypeFromUrl(relativeUrl);
                return buildResponse(data, mimeType);
            } else {
                FLog.e(TAG, "return null when loading url: " + url);
                return null;
            }
        }
    }

    /**
     * Maps a URL to its extracted location: the part after the source path becomes the pending
     * name, e.g. source /s/ and url /s/pages/a.js give pages/a.js; a URL without the source path
     * is passed whole.
     */
    public static File getPendingSourceFile(Context context, String url, AppConfig appConfig) {
        File pendingFile = null;
        String sourcePath = appConfig.getMiniAppSourcePath(context);
        if (url.contains(sourcePath)) {
            String pendingName = url.substring(url.indexOf(sourcePath) + sourcePath.length());
            pendingFile = appConfig.getMiniAppSourcePendingFile(context, pendingName);
        } else {
            pendingFile = appConfig.getMiniAppSourcePendingFile(context, url);
        }
        return pendingFile;
    }

    /**
     * Resolution order matters: an already extracted pending file wins, then the entry is
     * extracted from a package, and as a last resort the URL itself is treated as a file path,
     * which may not exist.
     */
    public static File getSourceFile(Host host,
                                     String url) {
        AppConfig appConfig = host.getAppConfig();
        Context context = host.getActivity();
        File pendingFile = getPendingSourceFile(context, url, appConfig);
        if (pendingFile.exists()) {
            return pendingFile;
        }

        File sourceFile = fetchSourceFile(host, url, appConfig);
        if (sourceFile != null && sourceFile.exists()) {
            return sourceFile;
        }
        return new File(url);
    }

    public static byte[] readSourceBytes(Host host,
                                         String url,
                                         String miniAppSourcePath) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        // This prefix carries no trailing separator, so the relative URL keeps its leading slash,
        // e.g. prefix /s and url /s/sub/a.js give /sub/a.js; lastIndexOf strips from the last
        // occurrence.
        String srcPathPrefix = miniAppSourcePath;
        String relativeUrl = url;
        if (relativeUrl.contains(srcPathPrefix)) {
            relativeUrl = relativeUrl.substring(relativeUrl.lastIndexOf(srcPathPrefix) + srcPathPrefix.length());
        }
        String sourcePath;
        SubPackageManager subPackageManager = host.getRuntime().packageManager;
        if (subPackageManager.hasSubPackages()) {
            Package p;
            // Service scripts of sub-packages are named after their package, e.g.
            // /sub_appservice.app.js gives pkgPathName /sub, entry appservice.app.js and package
            // name sub, so the package comes from the file name rather than a path lookup.
            if (url.endsWith("appservice.app.js")) {
                String pkgPathName = relativeUrl.replace("_appservice.app.js", "");
                relativeUrl = relativeUrl.replace(pkgPathName + "_", "");
                p = subPackageManager.getPackageByName(pkgPathName.replace("/", ""));
            } else {
                p = subPackageManager.getPackageByPath(relativeUrl);
                if (p == null) {
                    p = subPackageManager.getMainPackage();
                }
            }
            // The separator-less prefix needs File.separator before the package name to form the
            // package file path.
            sourcePath = srcPathPrefix + File.separator + p.getName() + StorageUtil.emptySuffix;
        } else {
            sourcePath = host.getAppConfig().getMiniAppFullPackageStreamLoadSourcePath(host.getActivity());
        }

        long ftpkgHandle = FtpkgReader.openPackage(sourcePath);
        byte[] data = FtpkgReader.readFile(ftpkgHandle, relativeUrl);

        // 分包下某些情况不能拿到data，查找所有分包
        if (data == null) {
            // Each package listed in FinAppInfo is reopened, including the one already tried, and
            // the first non-null read is kept; with no list, null is returned.
            List<Package> packages = host.getFinAppInfo().getPackages();
            if (packages != null) {
                for (Package aPackage : packages) {
                    ftpkgHandle = FtpkgReader.openPackage(srcPathPrefix + File.separator + aPackage.getName() + StorageUtil.emptySuffix);
                    data = FtpkgReader.readFile(ftpkgHandle, relativeUrl);
                    if (data != null) {
                        break;
                    }
                }
            }
        }
        return data;
    }

    /**
     * Extracts the entry for url into its pending file and returns that file, or null when no
     * package can supply it. Unlike readSourceBytes, the source path here is joined to the package
     * name with no added separator, and the prefix is removed at its first occurrence.
     */
    private static File fetchSourceFile(Host host,
                                        String url,
                                        AppConfig appConfig) {
        Context context = host.getActivity();
        String sourcePath = appConfig.getMiniAppSourcePath(context);
        String srcPathPrefix = sourcePath;
        String relativeUrl = url;
        if (relativeUrl.contains(srcPathPrefix)) {
            relativeUrl = relativeUrl.substring(relativeUrl.indexOf(srcPathPrefix) + srcPathPrefix.length());
        }
        String miniAppSourcePath = null;
        SubPackageManager subPackageManager = host.getRuntime().packageManager;
        if (subPackageManager.hasSubPackages()) {
            Package p = subPackageManager.getPackageByPath(relativeUrl);
            if (p == null) {
                p = subPackageManager.getMainPackage();
            }
            miniAppSourcePath = sourcePath + p.getName() + StorageUtil.emptySuffix;
        } else {
            miniAppSourcePath = appConfig.getMiniAppFullPackageStreamLoadSourcePath(context);
        }
        File pendingFile = appConfig.getMiniAppSourcePendingFile(context, relativeUrl);
        String filePath = pendingFile.getAbsolutePath();

        long ftpkgHandle = FtpkgReader.openPackage(miniAppSourcePath);
        // makeFileStoreInFtpkg reports success with status 0 after writing the entry to filePath;
        // any other status falls through to trying every listed package against the same pending
        // path.
        int status = FtpkgReader.getSdkCoreManager().makeFileStoreInFtpkg(ftpkgHandle, relativeUrl, filePath);
        if (status == 0) {
            return new File(filePath);
        } else {
            List<Package> packages = host.getFinAppInfo().getPackages();
            if (packages != null) {
                for (Package aPackage : packages) {
                    ftpkgHandle = FtpkgReader.openPackage(sourcePath + aPackage.getName() + StorageUtil.emptySuffix);
                    status = FtpkgReader.getSdkCoreManager().makeFileStoreInFtpkg(ftpkgHandle, relativeUrl, filePath);
                    if (status == 0) {
                        return new File(filePath);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Null bytes give null rather than an empty response, and any failure while building is
     * printed and also yields null. The encoding is declared as UTF-8 whatever the MIME type.
     */
    private static WebResourceResponse buildResponse(byte[] bytes, String mimeType) {
        if (bytes == null) {
            FLog.e(TAG, "file is not exists");
            return null;
        }

        try {
            InputStream stream = new ByteArrayInputStream(bytes);
            WebResourceResponse resourceResponse = new WebResourceResponse(mimeType, "UTF-8", stream);
            // setResponseHeaders exists only from API 21, so older devices get the response
            // without the CORS and cache headers.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Map<String, String> headers = new HashMap<>();
                headers.put("Access-Control-Allow-Origin", "*");
                headers.put("Access-Control-Allow-Headers", "Content-Type");
                headers.put("Cache-Control", "no-store, no-cache");
                resourceResponse.setResponseHeaders(headers);
            }
            return resourceResponse;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Picks the package file serving url: with sub-packages, the package owning the path or else
     * the main package, returning null if neither exists; otherwise the full stream-load package.
     */
    public static String getSourceDirPath(Host host, String url) {
        Context context = host.getActivity();
        String srcPath;
        SubPackageManager subPackageManager = host.getRuntime().packageManager;
        if (subPackageManager.hasSubPackages()) {
            Package p = subPackageManager.getPackageByPath(url);
            if (p == null) {
                p = subPackageManager.getMainPackage();
            }
            if (p == null) {
                return null;
            }
            srcPath = host.getAppConfig().getMiniAppSourcePath(context) + p.getName()
                    + StorageUtil.emptySuffix;
        } else {
            srcPath = host.getAppConfig().getMiniAppFullPackageStreamLoadSourcePath(context);
        }
        return srcPath;

    }

    /**
     * Removes everything up to and including the first occurrence of the source path; URLs without
     * it come back unchanged.
     */
    public static String stripSourcePath(Context context, String url, AppConfig appConfig) {
        String sourcePath = appConfig.getMiniAppSourcePath(context);
        String relativeUrl = url;
        if (relativeUrl.contains(sourcePath)) {
            relativeUrl = relativeUrl.substring(relativeUrl.indexOf(
                    sourcePath) + sourcePath.length());
        }
        return relativeUrl;
    }

    /**
     * The URL is made relative first so the same path drives both the package choice and the fs
     * JSON query inside that package.
     */
    public static String getFsJson(Host host, String url) {
        url = stripSourcePath(host.getActivity(), url, host.getAppConfig());
        String sourcePath = getSourceDirPath(host, url);
        long ftpkgHandle = FtpkgReader.openPackage(sourcePath);
        return FtpkgReader.getSdkCoreManager().makeGetFsJson(ftpkgHandle, url);
    }

    /**
     * Looks for an already extracted copy at source path + package name + separator + url, and
     * otherwise extracts the entry from that package's file into exactly that path.
     */
    public static File getPackageFile(Context context, String url, AppConfig appConfig, Package p) {
        String sourcePath = appConfig.getMiniAppSourcePath(context) + p.getName() + File.separator + url;
        File file = new File(sourcePath);
        if (file.exists()) {
            return file;
        }
        return fetchPackageFile(context, url, sourcePath, appConfig, p);
    }

    private static File fetchPackageFile(Context context, String fileName, String pendingPath,
                                         AppConfig appConfig, Package p) {
        String packageName = appConfig.getMiniAppSourcePath(context) + p.getName() + StorageUtil.emptySuffix;
        long ftpkgHandle = FtpkgReader.openPackage(packageName);
        int status = FtpkgReader.getSdkCoreManager().makeFileStoreInFtpkg(ftpkgHandle, fileName, pendingPath);
        // Status 0 means the entry was written; any other status yields null, with no fallback to
        // other packages.
        if (status == 0) {
            return new File(pendingPath);
        }

        return null;
    }


    /**
     * A framework package counts as cached only when its file for this store and framework version
     * exists and is non-empty.
     */
    public static boolean isFrameworkCached(FinAppInfo finAppInfo, Context context) {
        File streamFrameworkFile = StorageUtil.getStreamLoadFrameworkFile(context,
                finAppInfo.getFinStoreConfig().getStoreName(),
                finAppInfo.getFrameworkVersion());
        return streamFrameworkFile.exists() && streamFrameworkFile.length() > 0;
    }

    public static boolean hasFrameworkFile(FinAppInfo finAppInfo, Context context, String fileName) {
        File streamFrameworkFile = StorageUtil.getStreamLoadFrameworkFile(context,
                finAppInfo.getFinStoreConfig().getStoreName(),
                finAppInfo.getFrameworkVersion());

        if (streamFrameworkFile.exists() && streamFrameworkFile.length() > 0) {
            long ftpkgHandle = FtpkgReader.openPackage(streamFrameworkFile.getAbsolutePath());
            // A null stat means the entry is missing; isFile then excludes directory entries, so
            // only a real file gives true.
            FinClipSDKCoreManager.fc_pack_stat status = FtpkgReader.getSdkCoreManager().makeFileStatInFtpkg(ftpkgHandle, fileName);
            if (status != null) {
                return status.isFile();
            }
        }
        return false;
    }

    public static byte[] readFrameworkFile(Context context, FinAppInfo finAppInfo, String fileName) {
        File streamFrameworkFile = StorageUtil.getStreamLoadFrameworkFile(context,
                finAppInfo.getFinStoreConfig().getStoreName(),
                finAppInfo.getFrameworkVersion());
        // Returns null when the framework package is absent or empty, the same test
        // isFrameworkCached uses.
        if (streamFrameworkFile.exists() && streamFrameworkFile.length() > 0) {
            long ftpkgHandle = FtpkgReader.openPackage(streamFrameworkFile.getAbsolutePath());
            return FtpkgReader.readFile(ftpkgHandle, fileName);
        }
        return null;
    }
}
