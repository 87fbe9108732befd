/*
 * Tests what the version check does with a newer portal version, with an unreachable portal and
 * without internet.
 */
package com.dorrito.rsudabsensi

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class VersionCheckTest : AppTest() {
    @Test
    fun anOutdatedVersionReplacesTheWebViewWithTheUpdateDialog() {
        withInternet()
        startPortal("2.0")
        val activity = launch().get()
        val webView = webView(activity)!!
        idleUntil { dialog("Pembaruan Diperlukan") != null }
        // The update dialog takes the WebView's place: the WebView is gone from the window and
        // destroyed.
        assertNull(webView(activity))
        assertTrue(shadowOf(webView).wasDestroyCalled())

        val update = dialog("Pembaruan Diperlukan")!!
        // Clears intents started earlier, so the next one read is the button's.
        shadowOf(activity).clearNextStartedActivities()
        press(update, AlertDialog.BUTTON_POSITIVE)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("https://attendance-portal.example"), started.data)

        // Pressing dismissed it, so it is shown again before each further button.
        update.show()
        press(update, AlertDialog.BUTTON_NEGATIVE)
        assertFalse(update.isShowing)
        // The negative button only dismisses.
        assertNull(shadowOf(activity).nextStartedActivity)

        // Nothing resolves the update page now, so the positive button ends in the toast.
        shadowOf(app).checkActivities(true)
        update.show()
        press(update, AlertDialog.BUTTON_POSITIVE)
        assertTrue(ShadowToast.showedToast("Tidak dapat membuka halaman pembaruan."))
    }

    @Test
    fun anUnreachablePortalLeavesTheWebViewShown() {
        withInternet()
        // No portal was started, so the version request fails.
        val activity = launch().get()
        // The start-up checks follow the failed version check.
        idleUntil { ShadowToast.showedToast("Akses Kamera dan Lokasi Aktif!") }
        assertNotNull(webView(activity))
        assertNull(dialog("Pembaruan Diperlukan"))
    }

    @Test
    fun withoutInternetOnlyTheClosingDialogShows() {
        // Without withInternet(), the dialog is already up when launch returns, before any version
        // check or permission request.
        val activity = launch().get()
        val offline = dialog("Tidak Ada Koneksi Internet")!!
        assertFalse(ShadowToast.showedToast("Mengecek Versi Aplikasi....."))
        assertNull(shadowOf(activity).lastRequestedPermission)
        press(offline, AlertDialog.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }
}
