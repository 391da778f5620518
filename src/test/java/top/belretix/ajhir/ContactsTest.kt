/*
 * Checks how the contacts request answers the page. A fake contacts provider backed by in-memory
 * SQLite serves five phone rows. With READ_CONTACTS already held, no dialog is shown and the
 * answer is immediate. When the dialog is refused, the answer is a PERMISSION_DENIED error.
 */
package top.belretix.ajhir

import android.Manifest.permission.READ_CONTACTS
import android.content.ContentProvider
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    /** The device's phone numbers, in SQLite so that projection and sort order are honoured. */
    class Phones : ContentProvider() {
        /**
         * With a null path, SQLiteDatabase.create gives a private in-memory database, so every
         * provider instance starts empty.
         */
        private val db = SQLiteDatabase.create(null)

        override fun onCreate(): Boolean {
            db.execSQL("CREATE TABLE phone (${Phone.DISPLAY_NAME} TEXT, ${Phone.NUMBER} TEXT)")
            // Name and number pairs, flattened in the order the placeholders use. The expected
            // answer keeps only Amy and Dan: Zed's number has the same digits as Amy's, Bob's has
            // five digits, and Cat's is null.
            val rows = arrayOf("Zed", "+1 (555) 123-4567", "Amy", "+1 555 123 4567", "Bob", "12345", "Cat", null, "Dan", "020 7946 0000")
            db.execSQL("INSERT INTO phone VALUES (?, ?), (?, ?), (?, ?), (?, ?), (?, ?)", rows)
            return true
        }

        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?) =
            db.query("phone", projection, selection, args, null, null, sortOrder)

        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun heldPermissionAnswersAtOnceWithCleanedContactsInNameOrder() {
        // Registering under ContactsContract.AUTHORITY sends every contacts URI query to this
        // provider.
        Robolectric.setupContentProvider(Phones::class.java, ContactsContract.AUTHORITY)
        val page = Page()
        // The permission is granted before the request, so askPermissions runs the continuation at
        // once; the next line proves no dialog was opened.
        shadowOf(page.activity.application).grantPermissions(READ_CONTACTS)
        page.bridge.requestContacts("c1")
        assertNull(shadowOf(page.activity).lastRequestedPermission)
        val answer = page.answer("c1")
        assertEquals(
            """{"ok":true,"contacts":[{"name":"Amy","phone":"+1 555 123 4567"},{"name":"Dan","phone":"020 7946 0000"}]}""",
            answer.toString(),
        )
    }

    @Test
    fun refusedPermissionGivesError() {
        val page = Page()
        page.bridge.requestContacts("c2")
        // Answering with no grants refuses every permission asked for.
        page.answerDialog()
        assertEquals("""{"ok":false,"error":"PERMISSION_DENIED"}""", page.answer("c2").toString())
    }
}
