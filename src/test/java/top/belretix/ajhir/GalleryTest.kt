/*
 * Checks saving to the gallery against Robolectric's shadow content resolver. Each save writes a
 * temporary file whose bytes are the request id, and registers a stream to catch what is written
 * at row 1 of the target collection. It then asserts the collection, name, MIME type and bytes of
 * the insert. An empty URL must come back as a non-blank error.
 */
package top.belretix.ajhir

import android.net.Uri
import android.provider.MediaStore
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GalleryTest {
    /**
     * JUnit builds a new test instance for every test, so each test gets its own activity and
     * resolver.
     */
    private val page = Page()
    private val resolver = shadowOf(page.activity.contentResolver)

    /** Saves a file through the page; the test's first insert is stored at row 1 of [collection]. */
    private fun save(requestId: String, mimeType: String, collection: Uri) {
        val file = File.createTempFile("media", ".bin").apply { writeBytes(requestId.toByteArray()) }
        val stored = ByteArrayOutputStream()
        // The shadow resolver's first insert yields row 1 of the collection, and writes to that
        // URI land in `stored`.
        resolver.registerOutputStream(Uri.withAppendedPath(collection, "1"), stored)
        // A file: URI, which URL.openStream can read just as it would an http one.
        val payload = JSONObject().put("url", file.toURI().toString()).put("mimeType", mimeType).put("fileName", "$requestId.x")
        page.bridge.saveToGallery(requestId, payload.toString())
        assertTrue(page.answer(requestId).getBoolean("ok"))
        val insert = resolver.insertStatements.last()
        assertEquals(collection, insert.uri)
        assertEquals("$requestId.x", insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals(mimeType, insert.contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertArrayEquals(requestId.toByteArray(), stored.toByteArray())
    }

    @Test
    fun storesImageWithItsBytesNameAndType() = save("photo", "image/png", MediaStore.Images.Media.EXTERNAL_CONTENT_URI)

    @Test
    fun storesVideoInVideos() = save("clip", "video/mp4", MediaStore.Video.Media.EXTERNAL_CONTENT_URI)

    @Test
    fun unreadableUrlAnswersError() {
        // An empty URL cannot be opened, so the exception's message comes back as the error.
        page.bridge.saveToGallery("g2", """{"url":""}""")
        val answer = page.answer("g2")
        assertFalse(answer.getBoolean("ok"))
        assertTrue(answer.getString("error").isNotBlank())
    }
}
