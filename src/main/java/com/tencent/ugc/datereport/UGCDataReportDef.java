/*
 * Holds fixed identifiers for data reporting: string keys for fields common to every report, a
 * module identifier, a command identifier for daily-active events, and integer event identifiers.
 * The class has only constants, with no methods or mutable state, so it sets no call order. Each
 * event identifier within this class has a distinct value.
 */
package com.tencent.ugc.datereport;

public class UGCDataReportDef {

    /**************
     * 以下是通用字段
     ****************/
    //DAU
    public final static String DR_KEY_APP_NAME = "app_name";
    /**
     * These key strings are plain field names, so changing one changes the key written into every
     * report that uses it.
     */
    public final static String DR_KEY_DEV_UUID = "dev_uuid";
    public final static String DR_KEY_SYS_VER = "sys_version";
    public final static String DR_KEY_DEV_ID = "dev_id";
    public final static String DR_KEY_NET_TYPE = "net_type";



    /**************
     * 以下是UGC Kit日活独有字段
     ****************/
    //UGC Kit module_id
    public final static int MODULE_ID_UGC = 1004;
    //日活
    public final static int COMMAND_ID_DAU = 49999;

    /**
     * Event identifiers are not numbered in declaration order, so look each one up by name rather
     * than deriving it from a neighbour. DR_DAU_EVENT_ID_UGC_CUT shares the value 1004 with
     * MODULE_ID_UGC, but the two are used as different kinds of identifier.
     */
    public final static int DR_DAU_EVENT_ID_UGC_PUSH_RECORD = 1002;    //上报sdk日活，用户在进入UGC Kit推流或录制功能的时候上报
    public final static int DR_DAU_EVENT_ID_UGC_CUT      = 1004;    //上报日活，用户在进入裁剪一个已有视频 的时候上报
    public final static int DR_DAU_EVENT_ID_UGC_JOIN     = 1005;    //上报日活，用户在进入拼接多个已有视频 的时候上报
    public final static int DR_DAU_EVENT_ID_UGC_LICENSE_SUC = 1016;    //上报licence校验成功
    public final static int DR_DAU_EVENT_ID_UGC_LICENSE_FAILED = 1017;  //上报licence校验失败
    /**
     * The four resolution events run contiguously from 1044 to 1047, in the order of the comments
     * from lowest to highest quality.
     */
    public final static int DR_DAU_EVENT_ID_RECORD_RESOLUTION_BD = 1044;   //录制分辨率选择流畅，上报该事件
    public final static int DR_DAU_EVENT_ID_RECORD_RESOLUTION_HD = 1045;   //录制分辨率选择高清，上报该事件
    public final static int DR_DAU_EVENT_ID_RECORD_RESOLUTION_FHD = 1046;  //录制分辨率选择超清，上报该事件
    public final static int DR_DAU_EVENT_ID_RECORD_RESOLUTION_1080P = 1047;//录制分辨率选择1080P，上报该事件
    /**
     * The ratio events are not contiguous: 1:1, 3:4 and 16:9 use 1041 to 1043, while 9:16 and 4:3
     * were given 1055 and 1056. Adding a constant to a base value would therefore pick the wrong
     * ratio.
     */
    public final static int DR_DAU_EVENT_ID_RECORD_RATIO_1_1 = 1041;       //录制视频比例是1:1， 上报该事件
    public final static int DR_DAU_EVENT_ID_RECORD_RATIO_3_4 = 1042;       //录制视频比例是3:4， 上报该事件
    public final static int DR_DAU_EVENT_ID_RECORD_RATIO_4_3 = 1056;       //录制视频比例是4:3， 上报该事件
    public final static int DR_DAU_EVENT_ID_RECORD_RATIO_16_9 = 1043;      //录制视频比例是16:9， 上报该事件
    public final static int DR_DAU_EVENT_ID_RECORD_RATIO_9_16 = 1055;      //录制视频比例是9:16， 上报该事件
    /**
     * This event carries three values where most events here describe a single setting, so a
     * receiver must read width, height and bitrate from the same record.
     */
    public final static int DR_DAU_EVENT_ID_RECORD_VIDEO_BITRATE = 1048;   //录制进入后，上报录制视频分辨率，包含宽、高、码率三个值
    public final static int DR_DAU_EVENT_ID_RECORD_FPS = 1049;             //录制进入后，上报录制视频帧率
    public final static int DR_DAU_EVENT_ID_RECORD_GOP = 1050;             //录制进入后，上报录制视频GOP
    public final static int DR_DAU_EVENT_ID_RECORD_SPEED = 1051;           //录制进入后，上报录制视频倍速
    public final static int DR_DAU_EVENT_ID_RECORD_BGM = 1052;             //录制进入后，上报录制视频背景音乐
    public final static int DR_DAU_EVENT_ID_RECORD_CHANGER = 1053;         //录制进入后，上报录制视频的变声的一种或几种效果
    public final static int DR_DAU_EVENT_ID_RECORD_REVERB = 1054;          //录制进入后，上报录制视频是否添加了混响效果
    /**
     * The recording-page events 1052 and 1054 are separate from these general BGM and reverb
     * events, 1008 and 1007, so the same feature can produce either identifier depending on where
     * it was chosen.
     */
    public final static int DR_DAU_EVENT_ID_BGM = 1008;                    //上报日活，用户选择了一首BGM时候上报
    public final static int DR_DAU_EVENT_ID_REVERB = 1007;                 //上报日活，用户选择了一个reverb效果的时候上报
    public final static int DR_DAU_EVENT_ID_EDIT_CUT = 1018;               //上报日活，用户进入到裁剪页面时候上报
    public final static int DR_DAU_EVENT_ID_EDIT_TIME_SPEED = 1019;        //上报日活，用户进入编辑页后，上报变速是否开启的状态
    public final static int DR_DAU_EVENT_ID_EDIT_TIME_REPEAT = 1020;       //上报日活，用户进入编辑页后，上报预览重复是否开启的状态
    public final static int DR_DAU_EVENT_ID_EDIT_TIME_REVERSE= 1021;       //上报日活，用户进入编辑页后，上报预览倒放是否开启的状态
    public final static int DR_DAU_EVENT_ID_EDIT_MOTION = 1022;            //上报日活，用户进入编辑页后，若有配动效选择，则上报
    public final static int DR_DAU_EVENT_ID_EDIT_FILTER = 1023;            //上报日活，用户进入编辑页后，若有配滤镜效果，则上报
    public final static int DR_DAU_EVENT_ID_EDIT_BGM = 1024;               //上报日活，用户进入编辑页后，若有配bgm，则上报
    public final static int DR_DAU_EVENT_ID_EDIT_PASTER = 1025;            //上报日活，用户进入编辑页后，若有配贴纸，则上报
    public final static int DR_DAU_EVENT_ID_EDIT_ANIMATEDPASTER = 1026;    //上报日活，用户进入编辑页后，若有配动态贴纸，则上报
    public final static int DR_DAU_EVENT_ID_EDIT_SUBTITLE = 1027;          //上报日活，用户进入编辑页后，若有配字幕，则上报
    public final static int DR_DAU_EVENT_ID_EDIT_WATERMARK = 1028;         //上报日活，用户进入编辑页后，若有配水印，则上报
    public final static int DR_DAU_EVENT_ID_EDIT_TAILWATERMARK = 1029;     //上报日活，用户进入编辑页后，若有配片尾水印，则上报
    public final static int DR_DAU_EVENT_ID_EDIT_PICTURE_JOIN = 1030;      //上报日活，用户进入编辑页后，若导入类型为图片拼接类型，则上报
    public final static int DR_DAU_EVENT_ID_EDIT_CHORUS = 1031;            //上报日活，用户进入编辑页后，若导入类型为合唱拼接类型，则上报
    /**
     * The file size and duration events apply only to multi-segment imports, and their values use
     * different units, so the two must not be summed or compared directly.
     */
    public final static int DR_DAU_EVENT_ID_EDIT_FILESIZE = 1032;          //上报日活，用户进入编辑页后，若导入类型为多段拼接，则上报拼接视频文件总大小(KB)
    public final static int DR_DAU_EVENT_ID_EDIT_FILEDURATION = 1033;      //上报日活，用户进入编辑页后，若导入类型为多段拼接，则上报拼接视频总时长(s)
    public final static int DR_DAU_EVENT_ID_EDIT_PREPROCESS = 1034;        //上报日活，用户进入编辑页后，若被导入视频文件被预处理为指定格式(mp4, h264, aac)，则上报转码总时长(ms)
    /**
     * At 1099 this value sits well above the other event identifiers, which range from 1002 to
     * 1056.
     */
    public final static int DR_DAU_EVENT_ID_UGCKIT = 1099;                 //上报日活，用户只要集成了UGCkit就上报

}
