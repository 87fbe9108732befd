package com.dorrito.rsudabsensi.ui.theme.view

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

// Added to ProcessLifecycleOwner: each time the app comes to the foreground, developer options
// are checked again.
class AppLifecycleObserver(private val context: Context) : DefaultLifecycleObserver {
    override fun onStart(owner: LifecycleOwner) {
        checkDeveloperModeAndNotify(context)
    }
}
