package de.ixbera.app

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

/**
 * A minimal transport bar for the GPX replay harness.
 *
 * Usage on-device: tap GPX, pick a file, tap play. Replayed samples are fed
 * straight into IxbeRaService's location listener; Android's location
 * provider is not moved.
 */
class DebugReplayOverlay(
    private val activity: AppCompatActivity,
    private val root: FrameLayout
) {
    private var player: GpxReplayPlayer? = null
    private val handler = Handler(Looper.getMainLooper())
    private var tempo = 1
    private val status = TextView(activity)

    private val picker: ActivityResultLauncher<Array<String>> = activity.activityResultRegistry.register(
        "gpx_pick", ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri == null) return@register
        val parsed = activity.contentResolver.openInputStream(uri)?.use {
            GpxParser.parse(it)
        } ?: emptyList()
        val samples = ReplayLogic.prepare(parsed)
        player?.stop()
        // Loading a track leaves replay mode off until play is pressed.
        IxbeRaService.setReplayActive(false)
        player = GpxReplayPlayer(
            samples,
            { s -> IxbeRaService.locationListener?.invoke(s.lat, s.lon, s.speedMps, s.headingDeg, s.accM) },
            { delay, fn -> handler.postDelayed({ fn() }, delay) }
        ).also {
            it.onProgress = { i, n -> status.text = "Punkt $i / $n" }
        }
        status.text = "Geladen: ${samples.size} Punkte"
    }

    fun show() {
        // Begin muted; only the explicit play button enables replay mode (so a GPX
        // load alone never moves the engine/marker).
        IxbeRaService.setReplayActive(false)
        val bar = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(Color.argb(200, 0, 0, 0))
            setPadding(16, 8, 16, 8)
        }
        bar.addView(btn("GPX") { picker.launch(arrayOf("*/*")) })
        bar.addView(btn("▶") { IxbeRaService.setReplayActive(true); player?.play() })
        bar.addView(btn("⏸") { player?.pause() })
        bar.addView(btn("⏹") { player?.stop(); IxbeRaService.setReplayActive(false) })
        bar.addView(btn("1×") { b -> cycleTempo(b as Button) })
        status.setTextColor(Color.WHITE)
        status.setPadding(12, 0, 0, 0)
        status.maxLines = 1
        status.ellipsize = TextUtils.TruncateAt.END
        status.text = "kein GPX"
        bar.addView(status, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))

        // Inset 60dp from the left edge.
        val railInset = (60 * activity.resources.displayMetrics.density).toInt()
        val lp = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP).apply { leftMargin = railInset }
        root.addView(bar, lp)
    }

    private fun cycleTempo(b: Button) {
        tempo = when (tempo) { 1 -> 4; 4 -> 16; else -> 1 }
        b.text = "${tempo}×"
        player?.setTempo(tempo)
    }

    private fun btn(label: String, onClick: (View) -> Unit) =
        Button(activity).apply {
            text = label
            minWidth = 0; minimumWidth = 0
            setPadding(20, 0, 20, 0)
            setOnClickListener(onClick)
        }
}
