/*
 * Checks DeviceIdentifier on Robolectric's default device and then with READ_PHONE_STATE granted
 * and IMEI and MEID values set through the telephony shadow, covering how valid IMEIs are joined
 * and when the MEID is used instead.
 */
package com.syvonix.lib.applet.modules.common

import android.Manifest.permission.READ_PHONE_STATE
import android.content.Context
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceIdentifierTest {
    private val context = RuntimeEnvironment.getApplication()
    private val telephony = shadowOf(context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
    private val identifier = DeviceIdentifier(context)

    @Test
    fun identifiesTheDevice() {
        // With no setup the unique id is 32 lowercase hex characters, the MAC address is empty and
        // getImei2 is null.
        assertTrue(identifier.getDeviceUniqueId().matches(Regex("[0-9a-f]{32}")))
        assertEquals("", identifier.getMacAddress())
        assertNull(identifier.getImei2())
    }

    @Test
    fun imeisAreJoinedWhenBothAreValid() {
        // The IMEIs below can only be read once this permission is granted.
        shadowOf(context).grantPermissions(READ_PHONE_STATE)
        telephony.setImei(0, "111111111111111")
        telephony.setImei(1, "222222222222222")
        // Two valid 15-digit IMEIs are joined with a semicolon, slot 0 first.
        assertEquals("111111111111111;222222222222222", identifier.getImei2())
        // A two-digit value is not accepted as an IMEI, so only slot 1 is returned.
        telephony.setImei(0, "12")
        assertEquals("222222222222222", identifier.getImei2())
        telephony.setImei(0, null)
        telephony.setImei(1, null)
        // With neither slot holding an IMEI, the MEID is returned in their place.
        telephony.setMeid("A0000012345678")
        assertEquals("A0000012345678", identifier.getImei2())
    }
}
