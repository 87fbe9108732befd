package com.dorrito.rsudabsensi

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.dorrito.rsudabsensi.ui.theme.view.WebView

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            WebView()
        }
    }

    // The start-up checks read the camera permission before the user answers their request (code 1)
    // and show the closing camera dialog at once. When the answer grants the camera, the activity is
    // recreated: the dialog goes with the old one, and the checks run again and find it granted.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // indexOf gives -1 when the camera is not among the answered permissions, and grantResults
        // is empty when a request is cancelled; getOrNull makes both skip recreate instead of
        // throwing.
        if (requestCode == 1 && grantResults.getOrNull(permissions.indexOf(Manifest.permission.CAMERA)) == PackageManager.PERMISSION_GRANTED) {
            recreate()
        }
    }
}
