package com.dorrito.rsudabsensi.ui.theme.view

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

// Added to ProcessLifecycleOwner: each time the app comes to the foreground, developer options
// are checked again. It leaves ProcessLifecycleOwner when its activity is destroyed, so that a
// recreated activity's observer takes its place.
class AppLifecycleObserver(private val context: Context) : DefaultLifecycleObserver {
    /**
     * Inside this lambda, this is the AppLifecycleObserver. A context that is not a LifecycleOwner
     * gets no destroy hook, so its observer stays on ProcessLifecycleOwner.
     */
    init {
        (context as? LifecycleOwner)?.lifecycle?.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
        })
    }

    override fun onStart(owner: LifecycleOwner) {
        checkDeveloperModeAndNotify(context)
    }
}
