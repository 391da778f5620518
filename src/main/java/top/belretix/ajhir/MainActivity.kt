/*
 * Hosts a web page in a WebView and carries out native work for it: runtime permission dialogs,
 * message notifications, the secure-window flag, biometric prompts and saving media to the
 * gallery. The page reaches the public methods here through the AjhirNativeBridge registered as
 * "AjhirNative". Most of those methods take a requestId and answer later by passing that id and a
 * JSONObject to bridge.resolve. Permission flows share pendingPermissions and nextRequestCode:
 * askPermissions parks a continuation under a fresh request code, and onRequestPermissionsResult
 * removes it and runs it. Notification and gallery work runs on background threads, so those
 * answers arrive after the calling method has returned.
 */
package top.belretix.ajhir

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.provider.MediaStore
import android.view.View
import android.view.WindowManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject
import java.io.IOException
import java.net.URL
import kotlin.concurrent.thread

/** Hosts the page in a WebView and carries out the native steps that AjhirNativeBridge hands it. */
class MainActivity : Activity() {
    private lateinit var webView: WebView
    private lateinit var bridge: AjhirNativeBridge

    // Permission requests waiting for onRequestPermissionsResult, by request code.
    private val pendingPermissions = HashMap<Int, () -> Unit>()
    /**
     * Each dialog gets its own code, so two requests in flight keep separate continuations; codes
     * start at 1 and only grow.
     */
    private var nextRequestCode = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        // The manifest starts on the splash theme; the app's own theme takes over here.
        setTheme(R.style.Theme_ajhir)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        webView = findViewById<WebView>(R.id.webview)!!
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // The bridge is built and registered before loadUrl, so the page can already find
        // "AjhirNative" during its first load.
        bridge = AjhirNativeBridge(this, webView)
        webView.addJavascriptInterface(bridge, "AjhirNative")
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                // The splash view is hidden once the first page load ends; if the page loads
                // again, it is simply set to GONE again.
                findViewById<View>(R.id.splash)!!.visibility = View.GONE
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                // Page capture never opens a dialog; it is given only the resources whose Android
                // permission is already held. For example, a request for video and audio with only
                // RECORD_AUDIO held grants audio alone. Any other resource type is never granted,
                // and if nothing matches, the request is denied.
                val held = request.resources.filter {
                    (it == PermissionRequest.RESOURCE_VIDEO_CAPTURE && isGranted(Manifest.permission.CAMERA)) ||
                        (it == PermissionRequest.RESOURCE_AUDIO_CAPTURE && isGranted(Manifest.permission.RECORD_AUDIO))
                }
                if (held.isEmpty()) request.deny() else request.grant(held.toTypedArray())
            }

            override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
                // The answer follows the current location permission, and retain is false, so the
                // WebView asks again next time rather than remembering it.
                callback.invoke(origin, hasNativeLocationPermission(), false)
            }
        }
        webView.loadUrl(BuildConfig.FRONTEND_URL)
    }

    private fun isGranted(permission: String) = checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /** Runs [then] at once when every permission is held, otherwise once the system dialog has answered. */
    private fun askPermissions(permissions: List<String>, then: () -> Unit) {
        val missing = permissions.filterNot(::isGranted)
        // With nothing missing, including an empty list, the continuation runs at once and no
        // dialog or request code is used.
        if (missing.isEmpty()) return then()
        val requestCode = nextRequestCode++
        pendingPermissions[requestCode] = then
        requestPermissions(missing.toTypedArray(), requestCode)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The continuation runs whatever the user chose, because each one checks for itself what
        // is now held. A code that is not in the map does nothing.
        pendingPermissions.remove(requestCode)?.invoke()
    }

    /**
     * Sends {"granted":true} or {"granted":false} for the request.
     */
    private fun answerGranted(requestId: String, granted: Boolean) =
        bridge.resolve(requestId, JSONObject().put("granted", granted))

    /**
     * A null error means success and sends {"ok":true}; otherwise the answer is
     * {"ok":false,"error":error}.
     */
    private fun answerResult(requestId: String, error: String?) = bridge.resolve(
        requestId,
        if (error == null) JSONObject().put("ok", true) else JSONObject().put("ok", false).put("error", error),
    )

    fun requestNativeNotificationPermission(requestId: String) {
        // Below Android 13 there is no runtime notification permission, so the list is empty and
        // the page is answered at once with whatever bridge.hasNotificationPermission reports.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            listOf(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            emptyList()
        }
        askPermissions(permissions) { answerGranted(requestId, bridge.hasNotificationPermission()) }
    }

    fun requestNativeMediaPermissions(requestId: String, video: Boolean) {
        val permissions = listOf(Manifest.permission.RECORD_AUDIO) +
            if (video) listOf(Manifest.permission.CAMERA) else emptyList()
        // Granted only when every permission asked for is held. With video, a microphone-only
        // grant therefore answers false.
        askPermissions(permissions) { answerGranted(requestId, permissions.all(::isGranted)) }
    }

    fun hasNativeLocationPermission() =
        isGranted(Manifest.permission.ACCESS_FINE_LOCATION) || isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)

    fun requestNativeLocationPermission(requestId: String) {
        // Both are asked for, but hasNativeLocationPermission accepts either one, so a coarse-only
        // grant still counts as granted.
        val permissions = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        askPermissions(permissions) { answerGranted(requestId, hasNativeLocationPermission()) }
    }

    fun requestNativeContacts(requestId: String) {
        askPermissions(listOf(Manifest.permission.READ_CONTACTS)) {
            // Sends {"ok":true,"contacts":...} when READ_CONTACTS is held after the dialog, and
            // {"ok":false,"error":"PERMISSION_DENIED"} otherwise.
            bridge.resolve(
                requestId,
                if (bridge.hasContactsPermission()) {
                    JSONObject().put("ok", true).put("contacts", bridge.readDeviceContacts())
                } else {
                    JSONObject().put("ok", false).put("error", "PERMISSION_DENIED")
                },
            )
        }
    }

    /**
     * The manager is fetched from the system on every use rather than being kept in a field.
     */
    private val notificationManager get() = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    private fun loadBitmap(url: String): Bitmap? =
        try {
            // Any failure, such as a malformed URL or an I/O error, gives null, so the
            // notification is posted without that icon.
            URL(url).openStream().use { BitmapFactory.decodeStream(it) }
        } catch (_: Exception) {
            null
        }

    fun showMessageNotification(
        title: String,
        body: String,
        tag: String,
        iconUrl: String?,
        brandIconUrl: String?,
        category: String,
    ) {
        // Icons are fetched off the UI thread; one that fails to load is left out.
        thread {
            val largeIcon = iconUrl?.let(::loadBitmap)
            val brandIcon = brandIconUrl?.let(::loadBitmap)
            val manager = notificationManager
            // The channel id and its visible name are both the category string. A channel is
            // created only the first time its category is seen, and an existing one is left as it
            // is.
            if (manager.getNotificationChannel(category) == null) {
                manager.createNotificationChannel(
                    NotificationChannel(category, category, NotificationManager.IMPORTANCE_DEFAULT),
                )
            }
            // Tapping the notification reopens this activity. Every notification uses request code
            // 0 with FLAG_UPDATE_CURRENT, so they all share one PendingIntent.
            val open = PendingIntent.getActivity(
                this,
                0,
                Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val builder = Notification.Builder(this, category)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(open)
                .setAutoCancel(true)
            // A brand icon that loaded becomes the small status-bar icon; otherwise the bundled
            // drawable is used.
            if (brandIcon != null) builder.setSmallIcon(Icon.createWithBitmap(brandIcon)) else builder.setSmallIcon(R.drawable.ic_stat_notify)
            largeIcon?.let(builder::setLargeIcon)
            // Notifications are told apart by tag alone, because the id is always NOTIFICATION_ID.
            // Posting with a tag already shown replaces that notification, while different tags
            // sit side by side.
            manager.notify(tag, NOTIFICATION_ID, builder.build())
        }
    }

    fun cancelNotificationByTag(tag: String) {
        notificationManager.cancel(tag, NOTIFICATION_ID)
    }

    fun setSecureScreenEnabled(enabled: Boolean) {
        if (enabled) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    /**
     * The infix `and` binds tighter than `!=`, so this tests whether the FLAG_SECURE bit is set in
     * the window's flags.
     */
    fun isSecureScreenEnabled() = window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0

    /**
     * Uses the no-argument canAuthenticate. The result is true only for BIOMETRIC_SUCCESS, and
     * false when no BiometricManager is available.
     */
    @Suppress("DEPRECATION")
    fun hasBiometricHardware() =
        getSystemService(BiometricManager::class.java)?.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS

    fun requestBiometricAuth(requestId: String) {
        // Exactly one of three answers reaches the page: success gives {"ok":true}, the cancel
        // button gives error "CANCELED", and a system error gives the system's message as the
        // error.
        BiometricPrompt.Builder(this)
            .setTitle(getString(R.string.app_name))
            .setNegativeButton(getString(android.R.string.cancel), mainExecutor) { _, _ ->
                answerResult(requestId, "CANCELED")
            }
            .build()
            .authenticate(
                CancellationSignal(),
                mainExecutor,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) =
                        answerResult(requestId, null)

                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) =
                        answerResult(requestId, errString.toString())
                },
            )
    }

    fun saveMediaToGallery(requestId: String, url: String, mimeType: String, fileName: String) {
        thread {
            val error = try {
                // The whole file is read into memory before anything is inserted, so a download
                // that fails leaves no MediaStore row behind.
                val bytes = URL(url).openStream().use { it.readBytes() }
                // Only a "video/" prefix selects Videos. Every other type, for example "image/png"
                // or "audio/mpeg", goes to Images.
                val collection = if (mimeType.startsWith("video/")) {
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                } else {
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                }
                val values = ContentValues()
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                val uri = contentResolver.insert(collection, values) ?: throw IOException("MediaStore insert failed")
                (contentResolver.openOutputStream(uri) ?: throw IOException("MediaStore open failed")).use { it.write(bytes) }
                null
            } catch (e: Exception) {
                // An exception with no message is reported as "GALLERY_SAVE_FAILED", so the page
                // never receives a null error on failure.
                e.message ?: "GALLERY_SAVE_FAILED"
            }
            answerResult(requestId, error)
        }
    }

    private companion object {
        /**
         * A single id shared by every message notification; the tag is what tells them apart.
         */
        const val NOTIFICATION_ID = 1
    }
}
