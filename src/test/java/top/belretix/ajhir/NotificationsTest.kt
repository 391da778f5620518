/*
 * Checks message notifications through the shadow NotificationManager. Posting happens on a
 * background thread, so each test polls with waitFor until the expected count appears. The tests
 * cover a full payload with a decodable icon, an empty payload with the expected fallbacks, and
 * cancelling a single tag.
 */
package top.belretix.ajhir

import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val page = Page()
    private val manager = shadowOf(page.activity.getSystemService(NotificationManager::class.java))

    @Test
    fun postsPayloadUnderItsTagOnItsCategoryWithIcon() {
        // A real 4×4 PNG on disk, so loadBitmap can decode it from a file: URI and a large icon is
        // set.
        val icon = File.createTempFile("icon", ".png")
        icon.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val payload = JSONObject().put("title", "Sara").put("body", "Hello").put("tag", "chat-7").put("category", "chat")
        page.bridge.showNotification(payload.put("icon", icon.toURI().toString()).toString())
        page.waitFor { manager.size() == 1 }
        val posted = manager.activeNotifications.single()
        assertEquals("chat-7", posted.tag)
        assertEquals("Sara", posted.notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Hello", posted.notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("chat", posted.notification.channelId)
        assertNotNull(posted.notification.getLargeIcon())
    }

    @Test
    fun emptyPayloadUsesAppNameAndDefaultTag() {
        // An empty object is expected to fall back to tag "ajhir-message" and title "Ajhir".
        page.bridge.showNotification("{}")
        page.waitFor { manager.size() == 1 }
        val posted = manager.activeNotifications.single()
        assertEquals("ajhir-message", posted.tag)
        assertEquals("Ajhir", posted.notification.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun cancelRemovesOnlyThatTag() {
        // Both notifications share NOTIFICATION_ID and differ only in tag.
        page.bridge.showNotification("""{"tag":"a"}""")
        page.bridge.showNotification("""{"tag":"b"}""")
        page.waitFor { manager.size() == 2 }
        page.bridge.cancelNotification("a")
        // This is checked without waiting, because cancelling is expected to take effect before
        // the call returns.
        assertEquals(listOf("b"), manager.activeNotifications.map { it.tag })
    }
}
