package de.ixbera.app

import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity

/**
 * Entry point for the GPX replay harness (see [DebugReplayOverlay]).
 */
object DebugReplay {
    fun attach(activity: AppCompatActivity, root: FrameLayout) {
        DebugReplayOverlay(activity, root).show()
    }
}
