package com.dorrito.rsudabsensi

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.startup.AppInitializer
import org.junit.After
import org.junit.Assert.fail
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.io.IOException
import java.net.Socket
import java.time.Duration

// Launches the real MainActivity under Robolectric and reads what it shows.
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app = RuntimeEnvironment.getApplication()
    private var portal: Process? = null
    private val launched = mutableListOf<ActivityController<MainActivity>>()

    @After
    fun stop() {
        // waitFor lets the process exit, so port 443 is free before the next test's portal binds
        // it.
        portal?.run { destroy(); waitFor() }
        // ProcessLifecycleOwner outlives a test: the app goes to the background, so that the next
        // test brings it to the foreground again.
        launched.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        // ProcessLifecycleOwner sends its stop about 700 ms after the last activity stops; a
        // second of idling lets it through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Each test stands for a new process, whose start runs androidx.startup's initializers again.
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    }

    // Starts the portal's stand-in (stubs/PortalServer.java), reporting the given version.
    fun startPortal(version: String) {
        val java = System.getProperty("java.home") + "/bin/java"
        portal = ProcessBuilder(java, "stubs/PortalServer.java", version)
            .redirectErrorStream(true).redirectOutput(File("target/portal.log")).start()
        // 300 tries 100 ms apart: about 30 seconds before the test fails.
        repeat(300) {
            try {
                // A connection that opens means the server is listening; it is closed at once.
                Socket("127.0.0.1", 443).close()
                return
            } catch (e: IOException) {
                Thread.sleep(100)
            }
        }
        fail("the portal's stand-in did not start")
    }

    // Robolectric's default network has no internet capability; this gives it one.
    fun withInternet() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    fun launch(): ActivityController<MainActivity> {
        // Android creates the manifest's content providers as the app starts; Robolectric leaves
        // that to the test.
        for (provider in app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty()) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(provider.name) as Class<ContentProvider>, provider.authority)
        }
        // setup() runs the activity through create, start and resume. It is recorded so that
        // stop() can tear it down.
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { launched += it }
    }

    // Runs the main looper until the condition holds; the version check answers from other threads.
    fun idleUntil(condition: () -> Boolean) {
        // 300 rounds with 50 ms sleeps: about 15 seconds plus idle time.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(50)
        }
        fail("timed out")
    }

    fun dialogs(title: String): List<AlertDialog> =
        ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().filter { shadowOf(it).title == title }

    /**
     * The latest matching dialog, or null if none was shown.
     */
    fun dialog(title: String): AlertDialog? = dialogs(title).lastOrNull()

    fun press(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        // The work the click posts runs before the test goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun webView(activity: Activity): WebView? = find(activity.window.decorView)

    /**
     * Depth first: the first WebView under the view, or null.
     */
    private fun find(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }
}
