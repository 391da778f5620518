/*
 * Exposes native Android features to JavaScript running in a WebView: permission checks,
 * notifications, biometric prompts, secure-screen toggling, gallery saving and contact reading.
 * Checks return their answer directly, while requests that need UI are moved to the UI thread and
 * handed to the activity. Results for those requests come back through resolve, which calls a
 * global JavaScript callback with the same requestId the page passed in. readDeviceContacts lacks
 * the annotation, so the page cannot call it; it returns deduplicated name and phone pairs.
 */
package top.belretix.ajhir

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.provider.ContactsContract
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.core.content.ContextCompat
import org.json.JSONArray
import org.json.JSONObject

class AjhirNativeBridge(
    private val activity: MainActivity,
    private val webView: WebView,
) {
    @JavascriptInterface
    fun getPlatform(): String = "android"

    @JavascriptInterface
    fun hasNotificationPermission(): Boolean {
        // Below Android 13, POST_NOTIFICATIONS is not a runtime permission, so the check
        // short-circuits to true there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    }

    @JavascriptInterface
    fun hasContactsPermission(): Boolean {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED
    }

    @JavascriptInterface
    fun requestNotificationPermission(requestId: String) {
        // Bridge methods run on a WebView background thread, so UI work is posted to the main
        // thread, and the outcome arrives later through resolve under requestId.
        activity.runOnUiThread {
            activity.requestNativeNotificationPermission(requestId)
        }
    }

    @JavascriptInterface
    fun requestContacts(requestId: String) {
        activity.runOnUiThread {
            activity.requestNativeContacts(requestId)
        }
    }

    @JavascriptInterface
    fun showNotification(payloadJson: String) {
        activity.runOnUiThread {
            try {
                val obj = JSONObject(payloadJson)
                // optString falls back only when a key is absent, so an explicit empty title stays
                // empty, while blank tag and category become defaults and blank icon URLs become
                // null.
                activity.showMessageNotification(
                    title = obj.optString("title", activity.getString(R.string.app_name)),
                    body = obj.optString("body", ""),
                    tag = obj.optString("tag", "ajhir-message").ifBlank { "ajhir-message" },
                    iconUrl = obj.optString("icon", "").takeIf { it.isNotBlank() },
                    brandIconUrl = obj.optString("brandIcon", "").takeIf { it.isNotBlank() },
                    category = obj.optString("category", "message").ifBlank { "message" },
                )
            } catch (_: Exception) {
                // ignore malformed payload
            }
        }
    }

    @JavascriptInterface
    fun cancelNotification(tag: String) {
        activity.runOnUiThread {
            // A blank tag maps to the same default that showNotification uses, so it cancels the
            // default-tagged notification.
            activity.cancelNotificationByTag(tag.ifBlank { "ajhir-message" })
        }
    }

    @JavascriptInterface
    fun requestMediaPermissions(requestId: String, payloadJson: String?) {
        activity.runOnUiThread {
            val video = try {
                // Video stays true when the payload is missing, blank, unparseable or lacks the
                // key; only a false value for "video" turns it off.
                if (payloadJson.isNullOrBlank()) true else JSONObject(payloadJson).optBoolean("video", true)
            } catch (_: Exception) {
                true
            }
            activity.requestNativeMediaPermissions(requestId, video)
        }
    }

    @JavascriptInterface
    fun hasLocationPermission(): Boolean = activity.hasNativeLocationPermission()

    @JavascriptInterface
    fun requestLocationPermission(requestId: String) {
        activity.runOnUiThread {
            activity.requestNativeLocationPermission(requestId)
        }
    }

    @JavascriptInterface
    fun setSecureScreen(enabled: Boolean) {
        activity.runOnUiThread {
            activity.setSecureScreenEnabled(enabled)
        }
    }

    @JavascriptInterface
    fun isSecureScreen(): Boolean = activity.isSecureScreenEnabled()

    @JavascriptInterface
    fun hasBiometric(): Boolean = activity.hasBiometricHardware()

    @JavascriptInterface
    fun authenticateBiometric(requestId: String) {
        activity.runOnUiThread {
            activity.requestBiometricAuth(requestId)
        }
    }

    @JavascriptInterface
    fun saveToGallery(requestId: String, payloadJson: String) {
        activity.runOnUiThread {
            try {
                val obj = JSONObject(payloadJson)
                activity.saveMediaToGallery(
                    requestId,
                    obj.optString("url", ""),
                    obj.optString("mimeType", "image/jpeg"),
                    obj.optString("fileName", "image"),
                )
            } catch (e: Exception) {
                // Parse failures, and anything saveMediaToGallery throws synchronously, still
                // settle the page's pending request with ok false.
                resolve(requestId, JSONObject().put("ok", false).put("error", e.message ?: "GALLERY_SAVE_FAILED"))
            }
        }
    }

    fun resolve(requestId: String, payload: JSONObject) {
        // evaluateJavascript is posted to the WebView's thread; requestId is quoted as a string
        // literal, the payload is inlined as an object literal, and the guard skips the call if
        // the page never defined the callback.
        webView.post {
            webView.evaluateJavascript(
                "window.__ajhirNativeResolve&&window.__ajhirNativeResolve(${JSONObject.quote(requestId)},$payload)",
                null,
            )
        }
    }

    fun readDeviceContacts(): JSONArray {
        val out = JSONArray()
        val seen = HashSet<String>()
        val resolver = activity.contentResolver
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
        )
        // Rows come sorted by display name; a null cursor yields an empty array.
        resolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            projection,
            null,
            null,
            "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} ASC",
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val name = cursor.getString(0)?.trim().orEmpty()
                val phone = cursor.getString(1)?.trim().orEmpty()
                if (phone.isEmpty()) continue
                // Deduplicate by the number reduced to digits and '+', skipping short ones
                val key = phone.replace(Regex("[^0-9+]"), "")
                if (key.length < 8 || !seen.add(key)) continue
                out.put(
                    JSONObject()
                        .put("name", name)
                        .put("phone", phone),
                )
                // Output is capped at 500 contacts.
                if (out.length() >= 500) break
            }
        }
        return out
    }
}
