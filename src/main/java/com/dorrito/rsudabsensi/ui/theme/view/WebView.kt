/*
 * Hosts the attendance web portal inside a Compose screen and lets it run only after checks on
 * connectivity, the server-reported app version, location, camera permission and mock-location
 * sources. The WebView composable starts a one-time effect that tests the network, then awaits
 * getAppVersionFromApi, registers a lifecycle observer and runs checkPermissionsAndConditions. The
 * version callback sets isVersionValid, which decides whether the WebView is composed at all. The
 * WebView instance is remembered across recompositions, and its chrome client reads the shared url
 * state for origin checks. File uploads travel from onShowFileChooser to an activity-result
 * launcher through a shared callback holder, and a DisposableEffect owns the back-press callback
 * and the WebView teardown.
 */
package com.dorrito.rsudabsensi.ui.theme.view

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.Settings
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ProcessLifecycleOwner

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.serialization.kotlinx.json.json

import kotlinx.serialization.json.Json

/**
 * Fetches the version JSON with a short-lived Ktor client and reports through onVersionChecked
 * whether it equals "1.0". The callback runs only when the request and decoding succeed, so after
 * any exception the caller's state stays as it was.
 */
suspend fun getAppVersionFromApi(context: Context, onVersionChecked: (Boolean) -> Unit) {
    // The cast is outside the try block, so a non-Activity context throws out of this function
    // instead of being caught below.
    val activity = context as Activity // Ambil Activity dari Context
    // A new client is built on every call; ignoreUnknownKeys lets the response carry fields beyond
    // those VersionResponse declares.
    val client = HttpClient(CIO) {
        install(ContentNegotiation) {
            json(Json { ignoreUnknownKeys = true })
        }
    }
    try {
        Toast.makeText(activity, "Mengecek Versi Aplikasi.....", Toast.LENGTH_LONG).show()
        val response: HttpResponse = client.get("https://attendance-portal.example/api/version")
        val data: VersionResponse = response.body()
        val actualVersion = data.version
        // This is an exact string comparison: "1.0.0" or "1.00" counts as a mismatch, which
        // reports false and opens the update dialog.
        if (actualVersion != "1.0") {
            Toast.makeText(activity, "Versi Aplikasi 1.0", Toast.LENGTH_LONG).show()
            onVersionChecked(false)
            showUpdateDialog(context) // Tampilkan dialog jika versi tidak sesuai
        } else {
            Toast.makeText(activity, "Versi Aplikasi $actualVersion", Toast.LENGTH_LONG).show()
            onVersionChecked(true)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    } finally {
        // Runs whether the request succeeded or threw, so the CIO engine is released on every
        // path.
        client.close()
    }
}


// Fungsi untuk menampilkan dialog pembaruan
fun showUpdateDialog(context: Context) {
    // The dialog is non-cancelable, so only its buttons close it. "Perbarui" opens the portal
    // address in whatever app handles ACTION_VIEW, and a missing handler produces a toast instead
    // of a crash.
    val builder = AlertDialog.Builder(context)
    builder.setTitle("Pembaruan Diperlukan")
        .setMessage("Versi aplikasi yang Anda gunakan sudah kadaluarsa. Harap perbarui ke versi terbaru.")
        .setCancelable(false) // Tidak bisa dibatalkan
        .setPositiveButton("Perbarui") { _, _ ->
            val updateUrl = "https://attendance-portal.example"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl))
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(context, "Tidak dapat membuka halaman pembaruan.", Toast.LENGTH_SHORT).show()
            }
        }
        .setNegativeButton("Tutup") { dialog, _ -> dialog.dismiss() }
        .show()
}



private fun isSameOrigin(uri: Uri?, baseUrl: String): Boolean {
    if (uri == null) return false
    val base = Uri.parse(baseUrl)
    return uri.scheme.equals(base.scheme, ignoreCase = true) &&
            uri.host.equals(base.host, ignoreCase = true) &&
            uri.port == base.port
}

/**
 * Returns false when there is no active network. A null capabilities object also yields false
 * through the safe call compared with true.
 */
fun isInternetAvailable(context: Context): Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetwork: Network = connectivityManager.activeNetwork ?: return false
    val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
    return networkCapabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
}
@Composable
fun WebView() {
    val context = LocalContext.current
    val activity = context as Activity
    // Held in remembered state so the chrome client reads the current address for its origin
    // checks; nothing in this file reassigns it.
    val url = remember { mutableStateOf("https://attendance-portal.example") }
    val dispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher

    // Starts true so the WebView appears at once. It turns false only after a successful version
    // call reports a mismatch, which drops the WebView from composition and runs its
    // DisposableEffect cleanup.
    var isVersionValid by remember { mutableStateOf(true) } // State untuk pengecekan versi

    // File upload variables
    val fileChooserCallback = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    // Each picker result answers the pending WebView callback once, and the holder is then cleared
    // so a stale callback is never answered twice. The WebView expects every chooser callback to
    // receive a value, even null, before it opens another chooser.
    val filePickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val uri = result.data?.data
            // Only the single Uri in the result's data is forwarded, and null is passed when that
            // Uri is absent.
            fileChooserCallback.value?.onReceiveValue(if (uri != null) arrayOf(uri) else null)
        } else {
            fileChooserCallback.value?.onReceiveValue(null)
        }
        fileChooserCallback.value = null
    }

    // Koneksi Internet & Pengecekan Versi Aplikasi
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so this runs once when the screen enters composition.
        // Without a network, the non-cancelable dialog's only button finishes the activity, and
        // the rest of the effect is skipped.
        if (!isInternetAvailable(context)) {
            AlertDialog.Builder(context)
                .setTitle("Tidak Ada Koneksi Internet")
                .setMessage("Silakan aktifkan data seluler atau hubungkan ke Wi-Fi.")
                .setPositiveButton("OK") { _, _ ->
                    activity.finish()
                }
                .setCancelable(false)
                .show()
            // Returns from the effect's lambda, not from the composable.
            return@LaunchedEffect
        } else {
            // Panggil fungsi pengecekan versi aplikasi dari API
            getAppVersionFromApi(context) { isValid ->
                isVersionValid = isValid
            }

            // Memulai proses lainnya jika semuanya normal
            ProcessLifecycleOwner.get().lifecycle.addObserver(AppLifecycleObserver(context))
            // getAppVersionFromApi suspends until its request completes or fails, so the observer
            // registration and these checks start only afterwards, even when the version
            // mismatched.
            checkPermissionsAndConditions(activity) {
                Toast.makeText(context, "Akses Kamera dan Lokasi Aktif!", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Menampilkan WebView hanya jika versi aplikasi valid
    if (isVersionValid) {
        // Because remember has no keys, one WebView survives recomposition. If isVersionValid
        // turns false this instance is forgotten, and a later return to true would build a new
        // one.
        val webViewInstance = remember {
            WebView(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                // JavaScript and DOM storage are enabled for the portal. File access is off while
                // content access is on, and the user agent string replaces the default entirely.
                with(settings) {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    allowFileAccess = false
                    allowContentAccess = true
                    cacheMode = WebSettings.LOAD_DEFAULT
                    useWideViewPort = true
                    loadWithOverviewMode = true
                    setSupportZoom(true)
                    setGeolocationEnabled(true)
                    builtInZoomControls = true
                    displayZoomControls = true
                    mediaPlaybackRequiresUserGesture = false
                    userAgentString = "SynWebView-V5.0"
                }

                // Downloads are not handled inside the WebView; the URL is handed to an
                // ACTION_VIEW intent, and a missing handler shows a toast.
                setDownloadListener { url, _, _, _, _ ->
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(url)
                    try {
                        activity.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(context, "Tidak dapat membuka unduhan.", Toast.LENGTH_SHORT).show()
                    }
                }

                webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                        val requestUrl = request.url.toString()
                        if (requestUrl.startsWith("whatsapp://")) {
                            try {
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(requestUrl))
                                activity.startActivity(intent)
                            } catch (e: ActivityNotFoundException) {
                                Toast.makeText(context, "WhatsApp tidak terinstal.", Toast.LENGTH_SHORT).show()
                            }
                            return true
                        }
                        view.loadUrl(requestUrl)
                        return true
                    }
                }

                webChromeClient = object : WebChromeClient() {
                    // Requests from any origin other than the portal are denied. From the portal,
                    // the whole request is granted if it includes video, audio or protected-media
                    // access. For example, a request for video capture plus MIDI is granted in
                    // full, because grant receives the full resources array.
                    override fun onPermissionRequest(request: PermissionRequest) {
                        if (!isSameOrigin(request.origin, url.value)) {
                            request.deny()
                            return
                        }
                        if (request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE) ||
                            request.resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE) ||
                            request.resources.contains(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID)) {
                            request.grant(request.resources)
                        } else {
                            request.deny()
                        }
                    }

                    // The dialog appears only until the user first allows; that choice is stored
                    // in the "AppPreferences" file, and later requests are allowed without asking.
                    // Declining answers false, finishes the activity and stores nothing, so the
                    // dialog appears again next time. The retain flag is false, so the WebView
                    // calls back here on each new request.
                    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
                        if (origin == null || !isSameOrigin(Uri.parse(origin), url.value)) {
                            callback?.invoke(origin, false, false)
                            return
                        }
                        val sharedPreferences = activity.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
                        val promptShown = sharedPreferences.getBoolean("GeolocationPromptShown", false)

                        if (!promptShown) {
                            AlertDialog.Builder(context)
                                .setTitle("Akses Lokasi Diperlukan")
                                .setMessage("Aplikasi meminta akses Lokasimu. Izinkan?")
                                .setPositiveButton("Izinkan") { _, _ ->
                                    callback?.invoke(origin, true, false)
                                    sharedPreferences.edit().putBoolean("GeolocationPromptShown", true).apply()
                                }
                                .setNegativeButton("Tolak") { _, _ ->
                                    callback?.invoke(origin, false, false)
                                    activity.finish()
                                }
                                .setCancelable(false)
                                .show()
                        } else {
                            callback?.invoke(origin, true, false)
                        }
                    }

                    // The callback is stored before the launch so the launcher result can answer
                    // it. Returning true tells the WebView the callback will be answered. On each
                    // false path the holder is cleared first, because after false the callback
                    // must not be invoked.
                    override fun onShowFileChooser(
                        webView: WebView?,
                        filePathCallback: ValueCallback<Array<Uri>>?,
                        fileChooserParams: FileChooserParams?
                    ): Boolean {
                        fileChooserCallback.value = filePathCallback
                        // Null when fileChooserParams is null or the params produce no intent.
                        val intent = fileChooserParams?.createIntent()
                        if (intent != null) {
                            try {
                                filePickerLauncher.launch(intent)
                            } catch (e: ActivityNotFoundException) {
                                fileChooserCallback.value = null
                                Toast.makeText(context, "Tidak dapat membuka file picker.", Toast.LENGTH_SHORT).show()
                                return false
                            }
                            return true
                        } else {
                            fileChooserCallback.value = null
                            Toast.makeText(context, "Intent tidak valid.", Toast.LENGTH_SHORT).show()
                            return false
                        }
                    }
                }

                // The first page is loaded once, when the instance is created inside remember.
                loadUrl(url.value)
            }
        }

        // Pull-to-Refresh
        val isRefreshing = remember { mutableStateOf(false) }
        // reload() only starts the load and returns, so the flag goes back to false within the
        // same callback. The indicator therefore follows the gesture, not page loading.
        val pullRefreshState = rememberPullRefreshState(
            refreshing = isRefreshing.value,
            onRefresh = {
                isRefreshing.value = true
                webViewInstance.reload()
                isRefreshing.value = false
            }
        )

        // Keyed on the instance, so the callback is registered once per WebView. Back first walks
        // the WebView history. When the history is empty, the callback disables itself and
        // re-dispatches the press so the next handler or the activity default receives it, and it
        // stays disabled afterwards.
        DisposableEffect(webViewInstance) {
            val onBackPressedCallback = object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (webViewInstance.canGoBack()) {
                        webViewInstance.goBack()
                    } else {
                        isEnabled = false
                        dispatcher?.onBackPressed()
                    }
                }
            }
            dispatcher?.addCallback(onBackPressedCallback)

            // The back callback is removed before teardown so no press reaches the view. destroy()
            // comes last because the WebView must not be used after it. clearCache(true) also
            // deletes the on-disk cache.
            onDispose {
                onBackPressedCallback.remove()
                webViewInstance.clearHistory()
                webViewInstance.clearCache(true)
                webViewInstance.loadUrl("about:blank")
                webViewInstance.onPause()
                webViewInstance.removeAllViews()
                webViewInstance.destroy()
            }
        }

        // The system-bar inset padding keeps the page out from under the status and navigation
        // bars. The indicator comes after the WebView in the Box, so it is drawn on top of it at
        // top center.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pullRefresh(pullRefreshState)
                .windowInsetsPadding(WindowInsets.systemBars)
        ) {
            // The factory returns the remembered instance instead of building one, so the same
            // view and its loaded page persist.
            AndroidView(
                factory = { webViewInstance },
                modifier = Modifier.fillMaxSize()
            )
            PullRefreshIndicator(
                refreshing = isRefreshing.value,
                state = pullRefreshState,
                modifier = Modifier.align(Alignment.TopCenter)
            )
        }
    }
}



/**
 * Missing permissions are requested, but this function does not wait for the user's answer. The
 * dialogs below use state read before the request, so they can appear while the system prompt is
 * open. Each failing condition adds its own non-cancelable dialog that only closes the task, so
 * several can stack. onSuccess depends only on isUsingFakeLocation: with location off but no mock
 * fix, the dialog shows and onSuccess still runs.
 */
fun checkPermissionsAndConditions(activity: Activity, onSuccess: () -> Unit) {
    val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // Either the GPS or the network provider being enabled counts as location on.
    val isLocationEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

    // The camera is checked before the request, so on a first run without the grant the camera
    // dialog appears too.
    val isCameraPermissionGranted = ContextCompat.checkSelfPermission(
        activity, Manifest.permission.CAMERA
    ) == PackageManager.PERMISSION_GRANTED

    val requiredPermissions = listOf(
        Manifest.permission.CAMERA,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
    val permissionsToRequest = requiredPermissions.filter {
        ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
    }

    if (permissionsToRequest.isNotEmpty()) {
        // The request code is 1; the answer arrives through the activity's permission callback,
        // not here.
        ActivityCompat.requestPermissions(activity, permissionsToRequest.toTypedArray(), 1)
    }

    if (!isLocationEnabled) {
        AlertDialog.Builder(activity).apply {
            setTitle("Lokasi Tidak Aktif")
            setMessage("Silkahkan Aktifkan Lokasi, Untuk melanjutkan aplikasi!")
            setCancelable(false)
            setPositiveButton("Tutup Aplikasi") { dialog, _ ->
                dialog.dismiss()
                activity.finishAndRemoveTask()
            }
        }.create().show()
    }

    if (!isCameraPermissionGranted) {
        AlertDialog.Builder(activity).apply {
            setTitle("Akses Kamera Tidak di izinkan")
            setMessage("Silkahkan Izinkan Akses Kamera, Untuk melanjutkan aplikasi!")
            setCancelable(false)
            setPositiveButton("Tutup Aplikasi") { dialog, _ ->
                dialog.dismiss()
                activity.finishAndRemoveTask()
            }
        }.create().show()
    }

    if (isMockLocationAppsInstalled(activity)) {
        AlertDialog.Builder(activity).apply {
            setTitle("Upsss Ada Aplikasi Lokasi Palsu")
            setMessage("Uninstall dulu ya, Untuk melanjutkan aplikasi!")
            setCancelable(false)
            setPositiveButton("Tutup Aplikasi") { dialog, _ ->
                dialog.dismiss()
                activity.finishAndRemoveTask()
            }
        }.create().show()
    }

    if (isUsingFakeLocation(activity)) {
        Toast.makeText(activity, "lokasi palsu terdeteksi. Aplikasi akan ditutup.", Toast.LENGTH_LONG).show()
        activity.finish()
    } else {
        onSuccess()
    }
}

/**
 * Reads the last known fix of each enabled provider and returns true at the first one whose extras
 * mark it "mockLocation". A SecurityException, thrown when location permission is missing, counts
 * as no fix, so without permission the result is false.
 */
fun isUsingFakeLocation(context: Context): Boolean {
    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val providerList = locationManager.getProviders(true)
    for (provider in providerList) {
        val location = try {
            locationManager.getLastKnownLocation(provider)
        } catch (ex: SecurityException) {
            null
        }
        location?.let {
            val isMock = it.extras?.getBoolean("mockLocation", false)
            if (isMock == true) return true
        }
    }
    return false
}

/**
 * Probes each listed package; a successful lookup means it is installed. The return inside the
 * inline forEach exits the whole function at the first hit, and NameNotFoundException means the
 * package is absent.
 */
fun isMockLocationAppsInstalled(context: Context): Boolean {
    val packageManager = context.packageManager
    val fakeLocationPackages = listOf(
        "com.fakegps.mock",
        "com.lexa.fakegps",
        "com.blogspot.newapphorizons.fakegps"
    )

    fakeLocationPackages.forEach { packageName ->
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            return true
        } catch (e: PackageManager.NameNotFoundException) {
            // not installed
        }
    }
    return false
}

fun isDeveloperModeEnabled(context: Context): Boolean {
    // The lookup defaults to 0 when the setting is absent, and any nonzero value counts as
    // enabled.
    return Settings.Secure.getInt(context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0
}

fun checkDeveloperModeAndNotify(context: Context) {
    // The dialog appears only when the setting is on. Its button finishes the task only when the
    // context is an Activity; otherwise it just dismisses.
    if (isDeveloperModeEnabled(context)) {
        AlertDialog.Builder(context).apply {
            setTitle("Opsi Pengembang Aktif")
            setMessage("Silkahkan Matikan Opsi Pengembang, Untuk melanjutkan aplikasi!")
            setCancelable(false)
            setPositiveButton("Tutup Aplikasi") { dialog, _ ->
                dialog.dismiss()
                (context as? Activity)?.finishAndRemoveTask()
            }
        }.create().show()
    }
}
