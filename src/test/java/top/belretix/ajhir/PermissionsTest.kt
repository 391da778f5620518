/*
 * Checks the permission flows end to end: which permissions each request asks for, how the
 * dialog's answer reaches the page as "granted", and how the WebView's own capture and geolocation
 * prompts follow what is held. The dialogs are answered with Page.answerDialog.
 */
package top.belretix.ajhir

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO
import android.net.Uri
import android.webkit.PermissionRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionsTest {
    private val page = Page()

    @Test
    fun notificationRefusalReachesThePage() {
        page.bridge.requestNotificationPermission("n1")
        // This holds only where SDK_INT is at least TIRAMISU, since below that no dialog is shown
        // at all.
        assertEquals(listOf(POST_NOTIFICATIONS), page.asked())
        page.answerDialog()
        assertFalse(page.answer("n1").getBoolean("granted"))
    }

    @Test
    fun mediaNeedsMicrophoneAndCameraAndPageCaptureGetsOnlyWhatIsHeld() {
        // With null options, the dialog is expected to include CAMERA after RECORD_AUDIO.
        page.bridge.requestMediaPermissions("m1", null)
        assertEquals(listOf(RECORD_AUDIO, CAMERA), page.asked())
        page.answerDialog(RECORD_AUDIO)
        // Only the microphone was granted, and all requested permissions must be held, so the page
        // gets false.
        assertFalse(page.answer("m1").getBoolean("granted"))

        var granted: List<String>? = null
        shadowOf(page.webView).webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(BuildConfig.FRONTEND_URL)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources.toList() }
            override fun deny() { granted = emptyList() }
        })
        assertEquals(listOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), granted)
    }

    @Test
    fun mediaWithoutVideoAsksMicrophoneAlone() {
        page.bridge.requestMediaPermissions("m2", """{"video":false}""")
        assertEquals(listOf(RECORD_AUDIO), page.asked())
        page.answerDialog(RECORD_AUDIO)
        assertTrue(page.answer("m2").getBoolean("granted"))
    }

    @Test
    fun coarseLocationIsEnoughForPageAndGeolocationPrompt() {
        page.bridge.requestLocationPermission("l1")
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), page.asked())
        // Coarse location alone satisfies hasNativeLocationPermission, so the page hears granted.
        page.answerDialog(ACCESS_COARSE_LOCATION)
        assertTrue(page.answer("l1").getBoolean("granted"))
        assertTrue(page.bridge.hasLocationPermission())

        var allowed = false
        // The callback's second argument is the allow flag, which comes from
        // hasNativeLocationPermission.
        shadowOf(page.webView).webChromeClient.onGeolocationPermissionsShowPrompt("https://x") { _, allow, _ -> allowed = allow }
        assertTrue(allowed)
    }
}
