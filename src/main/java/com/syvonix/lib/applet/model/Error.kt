/*
 * Defines the error value the applet library passes around: a numeric code plus a title and a
 * message, which can be sent through an Android Parcel. The companion object holds the known codes
 * as plain Int constants, grouped by thousands (9000s, 10000s, 11000s, 12000s, 13000s, 20000s).
 * shouldClearDiskCacheWithErrorCode reads only errCode and checks whether the code belongs to a
 * fixed set. Packing and unpacking go through writeToParcel and CREATOR, which must use the same
 * field order.
 */
package com.syvonix.lib.applet.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Equality and hashCode come from all three fields, so two Errors with the same errCode but
 * different text are not equal; callers that only care about the kind of failure should compare
 * errCode.
 */
data class Error(
    val errCode: Int,
    val title: String,
    val message: String
) : Parcelable {
    /**
     * These are const vals, so their values are inlined into calling code at compile time;
     * changing a number also requires recompiling every module that uses it.
     */
    companion object {

        const val ErrorCodeSDKInitFail: Int = 10000

        const val ErrorCodeNetworkNotReach: Int = 10001

        const val ErrorCodeSDKConfigInfoEmpty: Int = 10002
        const val ErrorCodeInvalidDeviceType: Int = 10003
        const val ErrorCodeDeviceNumLimit: Int = 10004
        const val ErrorCodeLicenseDomainInvalid: Int = 10005
        const val ErrorCodeInvalidSdkVersion: Int = 10006

        const val ErrorCodeQRCodeInvalid: Int = 10007
        const val ErrorCodeQRApiServerMismatched: Int = 10008
        const val ErrorCodeApiServerLimit: Int = 10009
        const val ErrorCodeFileNotExist: Int = 10010

        /**
         * The 9000-range codes sit here, between the 10000 and 12000 blocks, and Unknown (9000) is
         * declared after Canceled (9001); look up codes by value, not by position.
         */
        const val ErrorCodeCanceled: Int = 9001
        const val ErrorCodeUnknown: Int = 9000
        const val ErrorCodeInvalidParam: Int = 9002

        const val ErrorCodeNetworkError: Int = 12000
        const val ErrorCodeServerError: Int = 12001
        const val ErrorCodeResponseDataInvalid: Int = 12002
        const val ErrorCodeGetAppletInfoFailed: Int = 12003
        const val ErrorCodeGetFrameworkInfoFail: Int = 12004
        const val ErrorCodeGetAppletsInfoFailed: Int = 12005
        const val ErrorCodeGetAppletInfoDecryptFailed: Int = 12006
        const val ErrorCodeGetFrameworkInfoDecryptFail: Int = 12007
        const val ErrorCodeDataDecryptFailure: Int = 12008
        const val ErrorCodeGetAppletInfoDataInvalid: Int = 12009
        const val ErrorCodeGetFrameworkInfoDataInvalid: Int = 12010
        const val ErrorCodeGetAppletsInfoDataInvalid: Int = 12011

        /**
         * 12024 is declared ahead of 12012–12023, so declaration order does not follow numeric
         * order. Before adding a code, check every existing value: nothing here rejects a
         * duplicate, and shouldClearDiskCacheWithErrorCode matches by value alone.
         */
        const val ErrorCodeDownloadAppletFileFailed: Int = 12024
        const val ErrorCodeAppletDownloadURLInvalid: Int = 12012
        const val ErrorCodeAppletSubPackageDownloadURLInvalid: Int = 12013
        const val ErrorCodeAppletSubPackageFileNameInvalid: Int = 12014
        const val ErrorCodeFrameworkLinkInvalid: Int = 12015
        const val ErrorCodeFrameworkVersionInvalid: Int = 12016
        const val ErrorCodeDownloadAppletSubPackageFailed: Int = 12017
        const val ErrorCodeAppletCheckMd5Failed: Int = 12018
        const val ErrorCodeAppletSubPackageCheckMd5Failed: Int = 12019
        const val ErrorCodeFrameworkCheckMd5Failed: Int = 12020
        const val ErrorCodeDownloadDirectoryErr: Int = 12021
        const val ErrorCodeDownloadFailed: Int = 12022
        const val ErrorCodeDownloadFrameworkFileFailed: Int = 12023

        const val ErrorCodeAppletZipCopyFileFailed: Int = 12025

        const val ErrorCodeServiceFileNotFound: Int = 13000
        /**
         * IllegalDomain (13002) is declared before PageNotFound (13001); the numbers, not the
         * order, identify each code.
         */
        const val ErrorCodeIllegalDomain: Int = 13002
        const val ErrorCodePageNotFound: Int = 13001
        const val ErrorCodeBlacklistDomain: Int = 13003


        const val ErrorCodeAppUnZipError: Int = 13004
        const val ErrorCodeSubPackageUnZipFailed: Int = 13005
        const val ErrorCodeFrameworkUnZipError: Int = 13006

        const val ErrorCodeCopyFrameworkFileError: Int = 13007
        const val ErrorCodeCopyAppletFileError: Int = 13008
        const val ErrorCodeFrameworkLoadFail: Int = 13009
        const val ErrorCodeServiceTimeout: Int = 13010
        const val ErrorCodeOfflineAppletPathEmpty: Int = 13011
        const val ErrorCodeOfflineFrameworkPathEmpty: Int = 13012
        const val ErrorCodeOfflineFrameworkUnZipError: Int = 13013
        const val ErrorCodeOfflineAppletFileNotExist: Int = 13014

        const val ErrorCodeAppletPathNull: Int = 13015
        const val ErrorCodeOfflineAppUnZipError: Int = 13016
        const val ErrorCodePackageJsonNull: Int = 13017
        const val ErrorCodeNoPackageFactory: Int = 13018
        const val ErrorCodeSubPackageNull: Int = 13019
        const val ErrorCodeGetLocalSubPackageFileFailed: Int = 13020
        const val ErrorCodeLocalInterfaceAppletHandlerIsNull: Int = 13021
        const val ErrorCodeAppletNotFound: Int = 13022
        const val ErrorCodeRunFrontAppletNotFound: Int = 13023
        const val ErrorCodeAppletServiceNotReady: Int = 13024
        const val ErrorCodeAppInfoEmpty: Int = 13025
        const val ErrorCodeFileNameError: Int = 13026

        const val ErrorCodeFrameworkDirectoryException: Int = 13027
        const val ErrorCodeStorageDirectoryException: Int = 13028

        const val ErrorCodeGetFrameworkInfoTaskError: Int = 13029
        const val ErrorCodeDownloadAppletTaskError: Int = 13030

        const val ErrorCodeCaptureBitmapFailed: Int = 13031
        const val ErrorCodeNoAppletProcess: Int = 13032

        const val ErrorCodeSubPackageVerifyHtmlFailed: Int = 13033
        const val ErrorCodeSubPackageVerifyExceptionFailed: Int = 13034


        /**
         * This block starts at 11001; 11000 (ErrorCodeAppIdInvalid) is declared further down, next
         * to 20000.
         */
        const val ErrorCodeOfflineAppKeyInvalid: Int = 11001
        const val ErrorCodeAppApiServerMismatched: Int = 11002
        const val ErrorCodeEncryptAppInfoEmpty: Int = 11003
        const val ErrorCodeDecryptAppInfoEmpty: Int = 11004

        const val ErrorCodeAppInfoTypeNoMatch: Int = 11005
        const val ErrorCodeAppInfoTypeEmpty: Int = 11006
        const val ErrorCodeAppInfoTypeNotKnow: Int = 11007
        const val ErrorCodeCodeIdInvalid: Int = 11008
        const val ErrorCodeAppletStarting: Int = 11009
        const val ErrorCodePreloadFrameworkFileNotExist: Int = 11010
        const val ErrorCodePreloadAppFileNotExist: Int = 11011
        const val ErrorCodeSDKNotInit: Int = 11012
        const val ErrorCodeIncorrectProjectType: Int = 11013

        /*20 is server error*/
        const val ErrorCodeServiceUnavailable: Int = 20001
        const val ErrorCodeAppPayExpire: Int = 20002
        const val ErrorCodeAppIsForbidden: Int = 20003
        const val ErrorCodeAppBindNotFound: Int = 20004
        const val ErrorCodeAppCooperationTerminated: Int = 20005
        const val ErrorCodeAppNotAssBind: Int = 20006
        const val ErrorCodeAppBindIsForbidden: Int = 20007
        const val ErrorCodeAppBindPayExpire: Int = 20008

        const val ErrorCodeAppOrganStatusInvalid: Int = 20009
        const val ErrorCodeAppLicenseInvalidErr: Int = 20010
        const val ErrorCodeAppSequenceNotFound: Int = 20011
        const val ErrorCodeDbErr: Int = 20012
        const val ErrorCodeGetGroupFailed: Int = 20013
        const val ErrorCodeInvalidSignErr: Int = 20014
        const val ErrorCodeOverFrqLimit: Int = 20015
        const val ErrorCodeAppSearchLimit: Int = 20016
        const val ErrorCodeFSNotFound: Int = 20017
        const val ErrorCodeQRCodeExpired: Int = 20018
        const val ErrorCodeAppNoAuthErr: Int = 20019

        const val ErrorCodePrivacyNotFound: Int = 20020
        const val ErrorCodeParamMissErr: Int = 20021
        const val ErrorCodeBindErr: Int = 20022
        const val ErrorCodeServerErr: Int = 20023
        const val ErrorCodeBasicNotExist: Int = 20024
        const val ErrorCodeMopSdkFingerprintCheckFail: Int = 20025

        /**
         * 20030 comes before 20029 here, and 20026–20028 are declared below under their own
         * comments.
         */
        const val ErrorCodeRuleTrialUseridNoMatch: Int = 20030
        const val ErrorCodeTrialUseridNoMatch: Int = 20029
        const val ErrorCodeNotTrialInfo: Int = 20031
        const val ErrorCodeUserIdNoMatch: Int = 20032
        const val ErrorCodeAdminAuthErr: Int = 20033
        const val ErrorCodeSignatureSdkKeyInvalid: Int = 20034
        const val ErrorCodeSystemCall: Int = 20035
        const val ErrorCodeGetDomainInfoError: Int = 20036
        /**
         * 20000 and 11000 are declared here rather than with the rest of their ranges.
         */
        const val ErrorCodeAppIdNotFound: Int = 20000
        const val ErrorCodeAppIdInvalid: Int = 11000
        // BasicLib Pack 包相关错误码
        const val ErrorCodeBasicPackSdkVerFormatErr: Int = 20027
        // BasicLib绑定时传入的类型不对
        const val ErrorCodeBasicPackBindParamError: Int = 20026
        // BasicLib绑定个人的过程中，数据库存储错误
        const val ErrorCodeBasicPackDbError: Int = 20028
        // 网盘相关接口错误
        const val ErrorCodeNetDiskParamErr: Int = 20038
        const val ErrorCodeNetDiskUploadErr: Int = 20039
        const val ErrorCodeNetDiskDBErr: Int = 20040
        const val ErrorCodeNetDiskAccessErr: Int = 20041
        const val ErrorCodeNetDiskGetResErr: Int = 20042

        /**
         * Only error.errCode is consulted; title and message play no part. Example: Error(12018,
         * …), the applet MD5 check code, returns true, while Error(12022, …), the generic
         * DownloadFailed code, and Error(12000, …), NetworkError, both return false because they
         * are not in the set.
         */
        fun shouldClearDiskCacheWithErrorCode(error: Error): Boolean {
            // A new 22-element array is built on each call and searched linearly. The set holds
            // checksum, unzip, load, missing-path, missing-file, timeout, invalid-URL/link/version
            // and framework or applet download failure codes. Any code not listed here, including
            // ones added later, yields false until it is added to this array.
            val list = intArrayOf(
                ErrorCodeAppletCheckMd5Failed,
                ErrorCodeAppletSubPackageCheckMd5Failed,
                ErrorCodeFrameworkCheckMd5Failed,
                ErrorCodeSubPackageUnZipFailed,
                ErrorCodeAppUnZipError,
                ErrorCodeFrameworkUnZipError,
                ErrorCodeFrameworkLoadFail,
                ErrorCodeOfflineAppletPathEmpty,
                ErrorCodeOfflineFrameworkPathEmpty,
                ErrorCodeOfflineFrameworkUnZipError,
                ErrorCodeOfflineAppUnZipError,
                ErrorCodePackageJsonNull,
                ErrorCodeSubPackageNull,
                ErrorCodeServiceFileNotFound,
                ErrorCodePageNotFound,
                ErrorCodeServiceTimeout,
                ErrorCodeAppletDownloadURLInvalid,
                ErrorCodeAppletSubPackageDownloadURLInvalid,
                ErrorCodeFrameworkLinkInvalid,
                ErrorCodeFrameworkVersionInvalid,
                ErrorCodeDownloadFrameworkFileFailed,
                ErrorCodeDownloadAppletFileFailed
            )
            // A plain value comparison, so any Error carrying one of these numbers matches,
            // whatever it was created for.
            if (list.contains(error.errCode)) {
                return true
            }
            return false
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<Error> {
            // Reads the int first, then title, then message, the same order writeToParcel writes
            // them; a mismatch would put text in the wrong fields or fail. The !! throws
            // NullPointerException if either string comes back null.
            override fun createFromParcel(parcel: Parcel) =
                Error(parcel.readInt(), parcel.readString()!!, parcel.readString()!!)

            // Slots start as null; the framework fills them when it unpacks an array of Errors.
            override fun newArray(size: Int) = arrayOfNulls<Error?>(size)
        }
    }

    /**
     * 0 means the parcel holds no file descriptors, which fits since only an int and two strings
     * are written.
     */
    override fun describeContents() = 0

    /**
     * The order of these three writes is the contract that createFromParcel reads back; change
     * both together.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(errCode)
        parcel.writeString(title)
        parcel.writeString(message)
    }
}
