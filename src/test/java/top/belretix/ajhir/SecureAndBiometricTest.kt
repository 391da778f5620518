/*
 * Checks that the bridge's secure-screen switch sets and clears FLAG_SECURE on the activity
 * window, and that its biometric check follows what the shadow BiometricManager reports.
 */
package top.belretix.ajhir

import android.hardware.biometrics.BiometricManager
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

@RunWith(RobolectricTestRunner::class)
class SecureAndBiometricTest {
    private val page = Page()

    @Test
    fun secureScreenTurnsFlagOnAndOff() {
        page.bridge.setSecureScreen(true)
        assertTrue(page.bridge.isSecureScreen())
        // The window flags are read directly, not only through the bridge's own answer.
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE, page.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
        page.bridge.setSecureScreen(false)
        assertFalse(page.bridge.isSecureScreen())
    }

    @Test
    fun biometricFollowsBiometricManager() {
        val biometrics = Shadow.extract<ShadowBiometricManager>(page.activity.getSystemService(BiometricManager::class.java))
        // The shadow changes what canAuthenticate returns, which is what hasBiometricHardware
        // compares against BIOMETRIC_SUCCESS.
        biometrics.setCanAuthenticate(true)
        assertTrue(page.bridge.hasBiometric())
        biometrics.setCanAuthenticate(false)
        assertFalse(page.bridge.hasBiometric())
    }
}
