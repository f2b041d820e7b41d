/*
 * Shared string keys, default addresses, device and build labels, X5 core status codes and
 * stream-type codes used across the SDK. Most values are constants fixed when the class loads. The
 * non-final statics can be reassigned at run time, but constants built from them are computed only
 * once, at class load, and keep their first value.
 */
package com.tencent.tcic;

import android.os.Build;

public class TCICConstants {
    /**
     * Not final, so it can be reassigned, but RELEASE_URL is built from it once at class load, so
     * a later change here does not reach RELEASE_URL or the cache addresses below.
     */
    public static String RELEASE_DOMAIN = "class.qcloudclass.com/";
    public static String RELEASE_URL = "https://" + TCICConstants.RELEASE_DOMAIN;

    public final static String PLATFORM_ANDROID = "android";
    /**
     * The reported SDK version comes from the generated build configuration, so it follows the
     * library's version name.
     */
    public final static String TCIC_SDK_VERSION = BuildConfig.VERSION_NAME;

    public final static String KEY_INIT_CONFIG = "tcic_init_config";
    public final static String HTML_URL = "htmlUrl";
    public final static String ENV = "env";
    public final static String CLASS_ID = "classId";
    public final static String SCHOOL_ID = "schoolId";
    public final static String USER_ID = "userId";
    public final static String TOKEN = "token";
    public final static String DEVICE_TYPE = "deviceType";
    public final static String MUTE_ON_BACKGROUND = "muteOnBackground";
    public final static String SPLASH_RES_ID = "splashResID";

    public final static String DEVICE_PHONE = "phone";
    public final static String DEVICE_TABLET = "tablet";
    public final static String DEVICE_TV = "tv";

    /**
     * Device details are read from android.os.Build once, when this class is first loaded.
     */
    public static String BUILD_MODEL = Build.MODEL;
    public static String BUILD_BRAND = Build.BRAND;
    public static String BUILD_DISPLAY = Build.DISPLAY;
    public static String BUILD_MANUFACTURER = Build.MANUFACTURER;


    public static String CORE_VERSION = "latest";
    /**
     * Built at class load as RELEASE_URL, then CORE_VERSION, then the cache path; reassigning
     * CORE_VERSION afterwards leaves these three paths pointing at the first version.
     */
    public final static String CACHE_CONFIG_URL = RELEASE_URL + CORE_VERSION + "/cache/tiwcache.json";
    public final static String CACHE_CONFIG_PATH = "file:///android_asset/tiwcache_" + CORE_VERSION + ".json";
    public final static String CACHE_RESOURCE_PATH = "file:///android_asset/tiwresource_" + CORE_VERSION + ".zip";

    public final static String TCIC_SCHEME = "tcic";
    public final static String LOG_MODULE = "TBS_LOAD";

    public final static String ON_CLASS_ENTERED_ACTION = "onClassEntered";
    public final static String ON_CLASS_EXITED_ACTION = "onClassExited";


    public static final String X5CORE_URL_32 = "https://tbs-files.example/tbs_core_045512_20201215181620_nolog_fs_obfs_armeabi_release.tbs";
    public static final String X5CORE_URL_32_MD5 = "https://tbs-files.example/tbs_core_045512_20201215181620_nolog_fs_obfs_armeabi_release.txt";
    public static final String X5CORE_URL_64 = "https://tbs-files.example/tbs_core_045511_20201215175307_nolog_fs_obfs_arm64-v8a_release.tbs";
    public static final String X5CORE_URL_64_MD5 = "https://tbs-files.example/tbs_core_045511_20201215175307_nolog_fs_obfs_arm64-v8a_release.txt";
    public final static String X5CORE_FILE_NAME = "tbs_core.tbs";
    /**
     * The X5 core download and install states run upward from INIT at 1 to INSTALL_ERROR at 7,
     * with NONE at -1 below them.
     */
    public final static int X5CORE_STATUS_NONE = -1;
    public final static int X5CORE_STATUS_INIT = 1;
    public final static int X5CORE_STATUS_DOWNLOADING = 2;
    public final static int X5CORE_STATUS_DOWNLOAD_ERROR = 3;
    public final static int X5CORE_STATUS_DOWNLOAD_SUCCESS = 4;
    public final static int X5CORE_STATUS_INSTALL = 5;
    public final static int X5CORE_STATUS_INSTALL_SUCCESS = 6;
    public final static int X5CORE_STATUS_INSTALL_ERROR = 7;


    //流类型
    public static final int VIDEO_STREAM_TYPE_BIG = 0;	//大画面
    public static final int VIDEO_STREAM_TYPE_SMALL = 1;	//小画面
    public static final int VIDEO_STREAM_TYPE_SUB = 2;	//辅路画面


    /**
     * Qlive stream codes start at 10 so they never overlap the video stream codes 0 to 2;
     * TCICManager picks the qlive render callback for any type of 10 or more.
     */
    public final static int QLIVE_STREAM_TYPE_UNKNOWN = 10;
    public final static int QLIVE_STREAM_TYPE_AUDIO = 11;    //仅音频
    public final static int QLIVE_STREAM_TYPE_BIG = 12;    //大画面
    public final static int QLIVE_STREAM_TYPE_SMALL = 13;    //小画面
    public final static int QLIVE_STREAM_TYPE_SUB = 14;    //辅路画面

}
