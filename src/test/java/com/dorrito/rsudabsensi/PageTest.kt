/*
 * Calls the WebView's clients directly, as the engine would, and checks what the app does in
 * answer: the intents it starts, the toasts and dialogs it shows, the answers it hands back and
 * what the WebView loads. Each test that reads activity, webView or page launches MainActivity
 * once, on first use. Several tests run a case twice, the second time after checkActivities(true),
 * so that starting an activity fails when nothing resolves the intent and the app's fallback toast
 * shows.
 */
package com.dorrito.rsudabsensi

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import androidx.core.view.NestedScrollingChildHelper
import androidx.core.view.ViewCompat
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// Drives the app's WebView clients as the WebView engine would; Robolectric's renders no page.
class PageTest : AppTest() {
    private val portal = "https://attendance-portal.example"
    /**
     * Lazy, so a test that never reads it launches no activity here.
     */
    private val activity by lazy { launch().get() }
    private val webView by lazy { webView(activity)!! }
    private val page by lazy { shadowOf(webView).webChromeClient }

    /**
     * A main-frame GET with a user gesture; only the URL changes from call to call.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Reads and removes the next intent the activity started.
     */
    private fun started(): Intent = shadowOf(activity).nextStartedActivity

    @Test
    fun whatsappLinksLeaveTheAppAndOtherLinksLoadInTheWebView() {
        val links = shadowOf(webView).webViewClient
        val whatsapp = "whatsapp://send?text=hadir"
        // True: the link goes to another app through an ACTION_VIEW intent instead of loading in
        // the page.
        assertTrue(links.shouldOverrideUrlLoading(webView, request(whatsapp)))
        assertEquals(Intent.ACTION_VIEW, started().action)

        // From here an activity starts only if an installed one resolves the intent; none does for
        // this link, so the app shows its toast instead.
        shadowOf(app).checkActivities(true)
        assertTrue(links.shouldOverrideUrlLoading(webView, request(whatsapp)))
        assertTrue(ShadowToast.showedToast("WhatsApp tidak terinstal."))

        // The app loads the link itself; true keeps the WebView from loading it a second time.
        assertTrue(links.shouldOverrideUrlLoading(webView, request("$portal/absen")))
        assertEquals("$portal/absen", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun aDownloadOpensItsUrl() {
        // The arguments are the URL, an empty user agent and content disposition, the MIME type
        // and a length of one byte.
        shadowOf(webView).downloadListener.onDownloadStart("$portal/slip.pdf", "", "", "application/pdf", 1)
        val view = started()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse("$portal/slip.pdf"), view.data)

        // With resolution checked, nothing opens the PDF, so the same download ends in the error
        // toast.
        shadowOf(app).checkActivities(true)
        shadowOf(webView).downloadListener.onDownloadStart("$portal/slip.pdf", "", "", "application/pdf", 1)
        assertTrue(ShadowToast.showedToast("Tidak dapat membuka unduhan."))
    }

    /**
     * A permission request from the origin from, asking for wanted; it records what the app
     * granted, or that it denied.
     */
    private class Request(val from: String, vararg val wanted: String) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin() = Uri.parse(from)
        override fun getResources() = arrayOf(*wanted)
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    @Test
    fun onlyThePortalGetsTheCameraAndMicrophone() {
        // The portal's camera-and-microphone request gets exactly those two resources, while the
        // same request from another origin and a portal request for MIDI sysex are both denied.
        val media = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        val fromPortal = Request(portal, *media).also { page.onPermissionRequest(it) }
        assertArrayEquals(media, fromPortal.granted)
        val elsewhere = Request("https://example.org", *media).also { page.onPermissionRequest(it) }
        assertTrue(elsewhere.denied && elsewhere.granted == null)
        val midi = Request(portal, PermissionRequest.RESOURCE_MIDI_SYSEX).also { page.onPermissionRequest(it) }
        assertTrue(midi.denied && midi.granted == null)
    }

    @Test
    fun locationIsAskedOnceForThePortalAndRefusedElsewhere() {
        // Each answer the app gives through the callback, as origin and allow.
        val answers = mutableListOf<Pair<String?, Boolean>>()
        val callback = GeolocationPermissions.Callback { origin, allow, _ -> answers += origin to allow }
        // Idles the main looper so that work the prompt queued, such as its dialog, has run before
        // the test looks.
        fun prompt(origin: String?) {
            page.onGeolocationPermissionsShowPrompt(origin, callback)
            shadowOf(Looper.getMainLooper()).idle()
        }
        prompt(portal)
        // Refusing answers false and finishes the activity; the test keeps using that same
        // finishing activity.
        press(dialog("Akses Lokasi Diperlukan")!!, AlertDialog.BUTTON_NEGATIVE)
        assertEquals(listOf(portal to false), answers)
        assertTrue(activity.isFinishing)

        prompt(portal)
        // Accepting answers true; the next portal prompt then answers true with no new dialog,
        // since the last dialog with that title is still the one pressed.
        press(dialog("Akses Lokasi Diperlukan")!!, AlertDialog.BUTTON_POSITIVE)
        val asked = dialog("Akses Lokasi Diperlukan")
        prompt(portal)
        assertEquals(asked, dialog("Akses Lokasi Diperlukan"))
        // Another origin and a null origin are both answered false, as the final list shows in
        // call order.
        prompt("https://example.org")
        prompt(null)
        assertEquals(listOf(portal to false, portal to true, portal to true, "https://example.org" to false, null to false), answers)
    }

    /**
     * File-chooser parameters whose createIntent returns the given intent; null stands for
     * parameters that produce none.
     */
    private class Chooser(val intent: Intent?) : WebChromeClient.FileChooserParams() {
        override fun createIntent() = intent
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
    }

    @Test
    fun aPickedFileOrACancelReachesThePageOnce() {
        val received = mutableListOf<List<Uri>?>()
        // Records each value the page receives: the picked URIs, or null for a cancel.
        val callback = ValueCallback<Array<Uri>> { received += it?.toList() }
        val pick = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        val photo = Uri.parse("content://media/photo.jpg")
        assertTrue(page.onShowFileChooser(webView, callback, Chooser(pick)))
        val launched = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(pick.action, launched.action)
        // The result carries the photo as its data, which reaches the callback as a one-item list.
        shadowOf(activity).receiveResult(launched, Activity.RESULT_OK, Intent().setData(photo))
        assertTrue(page.onShowFileChooser(webView, callback, Chooser(pick)))
        shadowOf(activity).receiveResult(launched, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf(photo), null), received)

        // No intent: the app returns false, shows a toast and does not call the callback.
        assertFalse(page.onShowFileChooser(webView, callback, Chooser(null)))
        assertTrue(ShadowToast.showedToast("Intent tidak valid."))
        shadowOf(app).checkActivities(true)
        // Launching the pick now fails, so false comes back with another toast and received still
        // holds only the two earlier values.
        assertFalse(page.onShowFileChooser(webView, callback, Chooser(pick)))
        assertTrue(ShadowToast.showedToast("Tidak dapat membuka file picker."))
        assertEquals(2, received.size)
    }

    @Test
    fun pullingDownAtTheTopReloads() {
        // An overscroll past the top, reported to the WebView's parent as a nested-scrolling child does.
        webView.isNestedScrollingEnabled = true
        // Plays the WebView's part in nested scrolling, so the scroll below reaches whichever
        // parent accepts it.
        val child = NestedScrollingChildHelper(webView).apply { isNestedScrollingEnabled = true }
        assertTrue(child.startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL))
        // No distance consumed and 1000 px of upward vertical scroll left over, which is how a
        // drag past the top is reported.
        child.dispatchNestedScroll(0, 0, 0, -1000, null)
        child.dispatchNestedPreFling(0f, 0f)
        child.stopNestedScroll()
        // Idled so that a reload queued on the main looper has run before it is counted.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, shadowOf(webView).reloadInvocations)
    }

    @Test
    fun backGoesBackInThePageThenLeaves() {
        shadowOf(webView).pushEntryToHistory(portal)
        shadowOf(webView).pushEntryToHistory("$portal/absen")
        activity.onBackPressedDispatcher.onBackPressed()
        // The first back press goes back in the page and keeps the activity.
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        // With one step taken, back no longer goes to the page; the activity finishes instead.
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun leavingTheScreenDestroysTheWebView() {
        // Its own controller; activity is never read here, so this is the only launch.
        val controller = launch()
        val webView = webView(controller.get())!!
        controller.pause().stop().destroy()
        // Destroying the activity destroys the WebView, loads about:blank into it and leaves no
        // enabled back callback.
        assertTrue(shadowOf(webView).wasDestroyCalled())
        assertEquals("about:blank", shadowOf(webView).lastLoadedUrl)
        assertFalse(controller.get().onBackPressedDispatcher.hasEnabledCallbacks())
    }
}
