/*
 * Checks startup: the frontend URL is loaded, the bridge reports "android", and the splash stays
 * visible until a page finishes loading.
 */
package top.belretix.ajhir

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun opensPageWithBridgeAndHidesSplashWhenLoaded() {
        val page = Page()
        val webView = shadowOf(page.webView)
        assertEquals(BuildConfig.FRONTEND_URL, webView.lastLoadedUrl)
        assertEquals("android", page.bridge.getPlatform())
        val splash = page.activity.findViewById<View>(R.id.splash)!!
        assertEquals(View.VISIBLE, splash.visibility)
        // onPageFinished is called by hand, because the shadow WebView never really loads a page.
        webView.webViewClient.onPageFinished(page.webView, BuildConfig.FRONTEND_URL)
        assertEquals(View.GONE, splash.visibility)
    }
}
