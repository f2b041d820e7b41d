/*
 * Produces device identifiers: a per-install ID derived from a random UUID kept in shared
 * preferences, the WLAN MAC address, and one or two IMEI values. For the MAC and IMEI, the running
 * SDK level picks the reading mechanism. The telephony and Wi-Fi system services are looked up
 * lazily from the application context and shared by the readers. IMEI readers fill a map keyed
 * "imei1"/"imei2", which formatImeis reduces to one string. Reader failures are printed and become
 * null, an empty string or a partly filled map instead of being thrown.
 */
package com.syvonix.lib.applet.modules.common

import android.Manifest
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.TelephonyManager
import com.syvonix.lib.applet.modules.ext.nonNullOrZero
import com.syvonix.lib.applet.modules.permission.isPermissionGranted
import com.syvonix.lib.applet.utils.AesUtil
import com.syvonix.lib.applet.utils.MD5Utils
import java.io.IOException
import java.io.InputStreamReader
import java.io.LineNumberReader
import java.lang.reflect.InvocationTargetException
import java.net.NetworkInterface
import java.util.Collections
import java.util.HashMap
import java.util.Locale
import java.util.UUID

class DeviceIdentifier(private val context: Context) {

    /**
     * 获取设备识别id，这个id卸载App会改变
     */
    fun getDeviceUniqueId(): String {
        // Delegates to getUniqueId, so both public calls return the same stored-value hash.
        return getUniqueId()
    }

    /**
     * Resolved on first use and then reused by every telephony-based reader.
     */
    private val telephonyManager by lazy {
        context.applicationContext.getSystemService(Context.TELEPHONY_SERVICE)
                as TelephonyManager
    }

    private val wifiManager by lazy {
        context.applicationContext.getSystemService(Context.WIFI_SERVICE)
                as WifiManager
    }

    /**
     * Used on API 23–25 and returns null without READ_PHONE_STATE. Values come from the hidden
     * SystemProperties.get via reflection. If the first value is blank, both slots fall back to
     * TelephonyManager.getDeviceId. Only reflection exceptions are caught; after one, the map
     * keeps whatever entries were set before the failure.
     */
    private fun readImeiMapFromProperties(): MutableMap<String, String?>? {
        if (!context.isPermissionGranted(Manifest.permission.READ_PHONE_STATE)) {
            return null
        }
        val imeiDeviceIdMap = HashMap<String, String?>()
        try {
            val callMethod = Class.forName("android.os.SystemProperties")
                .getMethod("get", String::class.java, String::class.java)
            val imei = callMethod.invoke(null, "", "") as? String
            val meid = callMethod.invoke(null, "", "") as? String
            imeiDeviceIdMap["meid"] = meid
            if (imei.isNullOrBlank()) {
                imeiDeviceIdMap["imei1"] = telephonyManager.getDeviceId(0)
                imeiDeviceIdMap["imei2"] = telephonyManager.getDeviceId(1)
            } else {
                // A value like "A,B,C" puts A in imei1 and B in imei2 and ignores the rest; a
                // single "A" takes imei2 from slot 1.
                val imeiArray = imei.split(",".toRegex())
                when (imeiArray.size) {
                    0 -> {
                        imeiDeviceIdMap["imei1"] = telephonyManager.getDeviceId(0)
                        imeiDeviceIdMap["imei2"] = telephonyManager.getDeviceId(1)
                    }
                    1 -> {
                        imeiDeviceIdMap["imei1"] = imeiArray[0]
                        imeiDeviceIdMap["imei2"] = telephonyManager.getDeviceId(1)
                    }
                    else -> {
                        imeiDeviceIdMap["imei1"] = imeiArray[0]
                        imeiDeviceIdMap["imei2"] = imeiArray[1]
                    }
                }
            }
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
        }
        return imeiDeviceIdMap
    }

    @Suppress("DEPRECATION")
    private fun getLegacyDeviceId(): String? = try {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            telephonyManager.deviceId
        } else {
            null
        }
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    /**
     * Used from API 26 and returns null without READ_PHONE_STATE. When both slots report blank,
     * the MEID is stored under imei1 and imei2 stays absent. An exception leaves the map empty or
     * partial, and formatImeis turns an empty map into null.
     */
    private fun readImeiMapFromTelephony(): MutableMap<String, String?>? {
        if (!context.isPermissionGranted(Manifest.permission.READ_PHONE_STATE)) {
            return null
        }
        val imeiDeviceIdMap = HashMap<String, String?>()
        try {
            val imei1 = telephonyManager.getImei(0)
            val imei2 = telephonyManager.getImei(1)
            if (imei1.isNullOrBlank() && imei2.isNullOrBlank()) {
                imeiDeviceIdMap["imei1"] = telephonyManager.meid
            } else {
                imeiDeviceIdMap["imei1"] = imei1
                imeiDeviceIdMap["imei2"] = imei2
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return imeiDeviceIdMap
    }

    /**
     * Runs cat on the sysfs address file and returns its first output line, trimmed of every
     * character at or below a space. Returns null on no output or an IOException.
     */
    private fun readWlanMacFromFile(): String? {
        try {
            val pp = Runtime.getRuntime()
                .exec(arrayOf("cat", "/sys/class/net/wlan0/address"))
            val input = pp.inputStream
            val ir = InputStreamReader(input)
            val reader = LineNumberReader(ir)
            var line: String? = ""
            while (line != null) {
                line = reader.readLine()
                if (line != null) {
                    return line.trim { it <= ' ' }
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    @Suppress("DEPRECATION")
    private fun getWifiMacAddress(): String? = try {
        // Null when there is no connection info or the call throws; otherwise uppercased with the
        // default locale.
        wifiManager.connectionInfo?.macAddress?.uppercase(Locale.getDefault())
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    /**
     * Takes the first interface named wlan0, compared case-insensitively, and appends each
     * hardware-address byte. The last character is dropped when the result is not blank. Returns
     * "" when the interface is missing, has no hardware address, or enumeration throws.
     */
    private fun getWlanMacFromInterface(): String {
        try {
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .forEach { networkInterface ->
                    if (networkInterface.name.equals("wlan0", true)) {
                        val macAddressArray = networkInterface.getHardwareAddress()
                        if (macAddressArray != null) {
                            val macAddress = StringBuilder()
                            macAddressArray.forEach {
                                macAddress.append("".format(it))
                            }
                            if (macAddress.isNotBlank()) {
                                macAddress.deleteCharAt(macAddress.length - 1)
                            }
                            return macAddress.toString()
                        } else {
                            return ""
                        }
                    }
                }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * 获取wlan0，wifi mac地址
     */
    fun getMacAddress(): String? {
        // API 22 and below asks WifiManager, API 23 exactly reads the sysfs file, and later levels
        // enumerate network interfaces.
        return when (Build.VERSION.SDK_INT) {
            in 0..22 -> {
                getWifiMacAddress()
            }
            in 23..23 -> {
                readWlanMacFromFile()
            }
            else -> {
                getWlanMacFromInterface()
            }
        }
    }

    /**
     * The preference holds the UUID AES-encrypted. Both branches return the MD5 of the plain UUID,
     * so calls agree as long as the preference survives. The first call generates and stores a new
     * UUID; apply writes asynchronously.
     */
    private fun loadOrCreateUniqueId(): String {
        val sharedPref =
            context.getSharedPreferences("unique_id", Context.MODE_MULTI_PROCESS)
        val uniqueId = sharedPref.getString("uniqueID", "") ?: ""
        // An empty string, the getString default, marks that no ID has been stored yet.
        return if (uniqueId.length > 0) {
            MD5Utils.getMD5String(AesUtil.decryptAes(uniqueId, ""))
        } else {
            val id = UUID.randomUUID().toString()
            val encodedId = AesUtil.encryptAes(id, "")
            sharedPref.edit().putString("uniqueID", encodedId).apply()
            MD5Utils.getMD5String(id)
        }
    }

    /**
     * 获取 安卓设备识别码，为本地保存的随机 UUID 的 MD5
     */
    fun getUniqueId(): String {
        return loadOrCreateUniqueId()
    }

    /**
     * API 22 and below returns the raw legacy device ID; API 23–25 formats the properties map, and
     * later levels format the telephony map.
     */
    fun getImei2(): String? {
        return when (Build.VERSION.SDK_INT) {
            in 0..22 -> {
                getLegacyDeviceId()
            }
            in 23..25 -> {
                formatImeis(readImeiMapFromProperties())
            }
            else -> {
                formatImeis(readImeiMapFromTelephony())
            }
        }
    }

    /**
     * Returns null for a null or empty map or a blank imei1, and imei1 alone when imei2 is absent.
     * Two valid values are joined with ';', shorter trimmed value first; two 15-character values
     * give "imei1;imei2". Otherwise the single valid one wins, and imei1 is the fallback when
     * neither is valid.
     */
    private fun formatImeis(imeis: Map<String, String?>?): String? {
        if (imeis.isNullOrEmpty()) {
            return null
        }

        val imei1 = imeis["imei1"]
        if (imei1.isNullOrBlank()) {
            return null
        }
        val imei2 = imeis["imei2"] ?: return imei1
        val isImei1Valid = isValidImei(imei1)
        val isImei2Valid = isValidImei(imei2)
        if (isImei1Valid && isImei2Valid) {
            return if (imei1.getTrimmedLength() > imei2.getTrimmedLength()) {
                "${imei2};${imei1}"
            } else {
                "${imei1};${imei2}"
            }
        }

        if (isImei1Valid) {
            return imei1
        }

        if (isImei2Valid) {
            return imei2
        }

        return imei1
    }

    /**
     * Valid means non-blank and exactly 15 characters after trimming, the standard IMEI digit
     * count; characters are not checked.
     */
    private fun isValidImei(imei: String?): Boolean {
        if (imei.isNullOrBlank()) {
            return false
        }
        return imei.getTrimmedLength() == 15
    }

    /**
     * Trimmed length of the receiver, with the null case routed through nonNullOrZero.
     */
    private fun String?.getTrimmedLength(): Int {
        return this?.trim()
            ?.length
            .nonNullOrZero()
    }

}
