/*
 * Test helper that starts the activity and plays the page's side of the bridge. It holds the
 * activity, its WebView and the registered bridge object. It can poll the main looper until
 * background work is done, read the last answer sent to the page for a request id, and act out the
 * system permission dialog.
 */
package top.belretix.ajhir

import android.content.pm.PackageManager
import android.os.Looper
import android.webkit.WebView
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity as the launcher does and talks to it as its page does. */
class Page {
    /**
     * setup() drives the activity through create, start and resume, so onCreate has already
     * registered the bridge.
     */
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val webView: WebView = activity.findViewById(R.id.webview)!!
    /**
     * This is the very object that was passed to addJavascriptInterface, not a copy.
     */
    val bridge = shadowOf(webView).getJavascriptInterface("AjhirNative") as AjhirNativeBridge

    /** Idles the UI thread until [done] holds, giving background work up to five seconds. */
    fun waitFor(done: () -> Boolean) {
        // Up to 500 rounds of 10 ms, about five seconds. Idling the main looper runs anything the
        // background threads have posted to it.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /** The payload that reached window.__ajhirNativeResolve for [requestId]. */
    fun answer(requestId: String): JSONObject {
        val call = "window.__ajhirNativeResolve(${JSONObject.quote(requestId)},"
        waitFor { shadowOf(webView).lastEvaluatedJavascript?.contains(call) == true }
        val js = shadowOf(webView).lastEvaluatedJavascript
        // The payload is taken as everything between the prefix and the script's last character,
        // so the script must end with one closing parenthesis. For example,
        // `window.__ajhirNativeResolve("c1",{"ok":true})` gives `{"ok":true}`. Only the last
        // evaluated script is read.
        return JSONObject(js.substring(js.indexOf(call) + call.length, js.length - 1))
    }

    /** The permissions that the last system dialog asked for. */
    fun asked(): List<String> = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()

    /** Answers the last system dialog, granting [granted] and refusing the rest. */
    fun answerDialog(vararg granted: String) {
        val request = shadowOf(activity).lastRequestedPermission
        // The grants are applied to the app first, so the continuation's isGranted checks see
        // them. With no arguments, every permission in the dialog is refused.
        shadowOf(activity.application).grantPermissions(*granted)
        val results = request.requestedPermissions.map {
            if (it in granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results.toIntArray())
    }
}
