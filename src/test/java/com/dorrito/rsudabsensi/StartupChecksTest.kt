/*
 * Tests the start-up checks that run as MainActivity launches. Each test sets up permissions,
 * location providers, installed packages or settings before launch(), then waits with idleUntil
 * for the success toast or a titled dialog. Each failed check tested here shows a dialog whose
 * positive button finishes the activity, except the mocked fix, which finishes it with a toast
 * alone. State set on the application, such as granted permissions, carries over from one launch
 * to the next within a test.
 */
package com.dorrito.rsudabsensi

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageInfo
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class StartupChecksTest : AppTest() {
    /**
     * The permissions the app requests, in this order, when the camera is not granted; one test
     * compares the request with this list.
     */
    private val permissions = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
    private val locationManager get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @Test
    fun withEverythingInPlaceTheChecksPass() {
        shadowOf(app).grantPermissions(*permissions)
        withInternet()
        val activity = launch().get()
        idleUntil { ShadowToast.showedToast("Akses Kamera dan Lokasi Aktif!") }
        // No permission request is made when all are granted beforehand.
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun eachFailedConditionShowsADialogThatClosesTheApp() {
        withInternet()
        // The camera is not granted: its permissions are requested and its dialog shows.
        val activity = launch().get()
        idleUntil { dialog("Akses Kamera Tidak di izinkan") != null }
        assertEquals(permissions.toList(), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        closes(activity, "Akses Kamera Tidak di izinkan")

        // Granted in answer to the request, the checks run again and find the camera granted.
        val controller = launch()
        // The second launch, still without the camera, shows the camera dialog again before any
        // answer arrives.
        idleUntil { ShadowToast.getTextOfLatestToast() == "Akses Kamera dan Lokasi Aktif!" }
        val asked = controller.get()
        shadowOf(app).grantPermissions(*permissions)
        // An all-zero IntArray reads as PERMISSION_GRANTED for each entry, so MainActivity
        // recreates itself.
        asked.onRequestPermissionsResult(1, permissions, IntArray(permissions.size))
        // Waits for a new activity instance whose checks have run again.
        idleUntil { controller.get() !== asked && ShadowToast.getTextOfLatestToast() == "Akses Kamera dan Lokasi Aktif!" }
        assertNull(shadowOf(controller.get()).lastRequestedPermission)
        // Only the two camera dialogs shown before the answer; the recreated activity shows none.
        assertEquals(2, dialogs("Akses Kamera Tidak di izinkan").size)

        // Permissions stay granted from above; with both providers off, the location dialog shows.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        closes(launch().get(), "Lokasi Tidak Aktif")

        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // With location on again, a package by this name being installed brings the third dialog.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.lexa.fakegps" })
        closes(launch().get(), "Upsss Ada Aplikasi Lokasi Palsu")
    }

    /**
     * Showing the dialog does not finish the activity; only its positive button does.
     */
    private fun closes(activity: Activity, title: String) {
        idleUntil { dialog(title) != null }
        assertFalse(activity.isFinishing)
        press(dialog(title)!!, AlertDialog.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aMockedFixClosesTheApp() {
        shadowOf(app).grantPermissions(*permissions)
        // A GPS fix whose extras flag it as mocked, given to the location manager before launch.
        val fix = Location(LocationManager.GPS_PROVIDER).apply { extras = Bundle().apply { putBoolean("mockLocation", true) } }
        shadowOf(locationManager).simulateLocation(fix)
        withInternet()
        val activity = launch().get()
        idleUntil { ShadowToast.showedToast("lokasi palsu terdeteksi. Aplikasi akan ditutup.") }
        assertTrue(activity.isFinishing)
        // The mocked fix stops the checks before their success toast.
        assertFalse(ShadowToast.showedToast("Akses Kamera dan Lokasi Aktif!"))
    }

    @Test
    fun developerOptionsAreCheckedWhenTheAppComesToTheForeground() {
        shadowOf(app).grantPermissions(*permissions)
        withInternet()
        val controller = launch()
        idleUntil { ShadowToast.showedToast("Akses Kamera dan Lokasi Aktif!") }
        // Recreated as on rotation: the destroyed activity's observer must not stay behind.
        controller.recreate()
        idleUntil { ShadowToast.getTextOfLatestToast() == "Akses Kamera dan Lokasi Aktif!" }

        // Read where the app reads it: Settings.Secure, under the Global key's name.
        Settings.Secure.putInt(app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        controller.pause().stop()
        // Idling a full second lets ProcessLifecycleOwner's delayed background event run, so the
        // start and resume below count as coming back to the foreground.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        controller.start().resume()
        shadowOf(Looper.getMainLooper()).idle()
        // One dialog only: the destroyed activity's observer is gone, and the recreated one's
        // shows it.
        assertEquals(1, dialogs("Opsi Pengembang Aktif").size)
        press(dialog("Opsi Pengembang Aktif")!!, AlertDialog.BUTTON_POSITIVE)
        assertTrue(controller.get().isFinishing)
    }
}
