/*
 * Tests the debug replay bar with real GPX text: loading through the document picker, then play,
 * pause, stop and tempo. Status text and page calls are checked as the main-looper clock advances.
 * The tap helper clicks a bar child by index and then idles for the given time. Indexes 0 to 5 are
 * load, play, pause, stop, tempo and status.
 */
package de.ixbera.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReplayHarnessTest {
    /**
     * JUnit makes a new instance for each test, so each test starts its own activity.
     */
    private val activity = startApp()
    private val bar = activity.root.getChildAt(1) as LinearLayout
    private val status get() = (bar.getChildAt(5) as TextView).text.toString()

    private fun tap(index: Int, idle: Duration = Duration.ZERO) {
        bar.getChildAt(index).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(idle)
    }

    private fun load(gpx: String) {
        tap(0)
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        val file = File.createTempFile("track", ".gpx").apply { writeText(gpx); deleteOnExit() }
        // receiveResult reaches onActivityResult, which the AppCompatActivity stub hands to the
        // registered OpenDocument callback.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun chosenTrackPlaysToThePageAtItsGapsPausesStopsAndChangesTempo() {
        load("""<gpx><trk><trkseg>
            <trkpt lat="48.0" lon="11.0"><time>2024-05-01T10:00:00Z</time></trkpt>
            <trkpt lat="48.0" lon="11.002"><time>2024-05-01T10:00:02Z</time></trkpt>
            <trkpt lat="48.0" lon="11.004"><time>2024-05-01T10:00:04Z</time></trkpt>
            </trkseg></trk></gpx>""")
        // Three points 2 s apart give five samples on the 1 Hz raster, at offsets 0 to 4000 ms.
        assertEquals("Geladen: 5 Punkte", status)

        tap(1) // ▶
        assertEquals("Punkt 1 / 5", status)
        // The first sample is sent as soon as play is tapped, with zero speed and heading and 5.0
        // as the fixed accuracy.
        assertEquals("onNativeLocation(48.0, 11.0, 0.0, 0.0, 5.0)", activity.lastJs)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertEquals("Punkt 2 / 5", status)

        tap(2) // ⏸, then ▶ again before the pending step is due: one chain goes on, not two
        // Had the pause left the old chain running, two steps would fire in this second and the
        // status would read Punkt 4.
        tap(1, Duration.ofMillis(1000))
        assertEquals("Punkt 3 / 5", status)
        tap(2, Duration.ofSeconds(5))
        assertEquals("Punkt 3 / 5", status)
        tap(3) // ⏹
        // Stop rewinds to point 0 and keeps the loaded track.
        assertEquals("Punkt 0 / 5", status)

        tap(4) // tempo 4×: the 1000 ms gap takes 250 ms
        assertEquals("4×", (bar.getChildAt(4) as TextView).text)
        tap(1, Duration.ofMillis(250))
        assertEquals("Punkt 2 / 5", status)
        tap(4)
        // Three taps in all bring the tempo back to 1×, so it cycles through three values.
        tap(4)
        assertEquals("1×", (bar.getChildAt(4) as TextView).text)
    }

    @Test
    fun brokenFileLoadsNoPointsAndPlayDoesNothing() {
        // Unparsable input gives an empty track rather than an error. Play then neither changes
        // the status nor calls the page.
        load("kein xml")
        assertEquals("Geladen: 0 Punkte", status)
        tap(1, Duration.ofSeconds(2))
        assertEquals("Geladen: 0 Punkte", status)
        assertNull(activity.lastJs)
    }
}
