/*
 * Launches with internet and the portal reporting 1.0, then checks the WebView's URL and settings,
 * the version toast, and that no update dialog follows.
 */
package com.dorrito.rsudabsensi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class StartTest : AppTest() {
    @Test
    fun startLoadsThePortalInOneConfiguredWebView() {
        withInternet()
        startPortal("1.0")
        val activity = launch().get()
        val webView = webView(activity)!!
        assertEquals("https://attendance-portal.example", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertEquals("SynWebView-V5.0", webView.settings.userAgentString)
        idleUntil { ShadowToast.showedToast("Versi Aplikasi 1.0") }
        // The version answer leaves the very same WebView in place.
        assertSame(webView, webView(activity))
        assertNull(dialog("Pembaruan Diperlukan"))
    }
}
