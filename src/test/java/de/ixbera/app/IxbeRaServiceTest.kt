/*
 * Drives IxbeRaService through the bridge of a started MainActivity and checks what reaches
 * Android: focus requests and abandons, the foreground notification text, and GPS fixes turned
 * into page calls. Time is simulated by idling the paused main looper, so grace delays and fix
 * intervals can be hit to the millisecond.
 */
package de.ixbera.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.os.Looper
import android.os.SystemClock
import android.widget.LinearLayout
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IxbeRaServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    private lateinit var service: IxbeRaService
    private val audio get() = shadowOf(app.getSystemService(Context.AUDIO_SERVICE) as AudioManager)

    @Before
    fun start() {
        // Granted before the start, so the disclosure flow asks nothing and
        // setLocationActive(true) really registers for GPS.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity = startApp()
        // create() sets IxbeRaService.instance and creates the notification channel before any
        // tour starts.
        service = Robolectric.buildService(IxbeRaService::class.java).create().get()
    }

    /**
     * Reads the text of the notification with the last foreground id. notify with the same id
     * replaces it, so this also shows later refreshes.
     */
    private fun notificationText() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .getNotification(shadowOf(service).lastForegroundNotificationId).extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun narrationChainKeepsOneFocusRequestAndReleasesAfterTheGraceDelay() {
        activity.bridge.onTourState(true)
        assertEquals("Tour läuft", notificationText())

        activity.bridge.onNarrationStart("Dom", "links")
        val request = audio.lastAudioFocusRequest
        // The hint shows the transient may-duck request the service built.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, request.durationHint)
        assertEquals("Dom – links", notificationText())
        activity.bridge.onNarrationEnd()
        // Stops 1 ms short of the grace delay, so the next start must cancel the pending release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(IxbeRaService.FOCUS_GRACE_MS - 1))
        activity.bridge.onNarrationStart("Rathaus", "rechts")
        activity.bridge.onNarrationEnd()
        // After clearNarration the text falls back to the tour-running string.
        assertEquals("Tour läuft", notificationText())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(IxbeRaService.FOCUS_GRACE_MS - 1))

        // Worked: the second end at t=2999 schedules the release for t=5999. Idling 2999 ms more
        // reaches t=5998, so there is still one request and no abandon, and the last 1 ms fires
        // the release.
        assertSame(request, audio.lastAudioFocusRequest)
        assertNull(audio.lastAbandonedAudioFocusRequest)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertSame(request.audioFocusRequest, audio.lastAbandonedAudioFocusRequest)
    }

    @Test
    fun tourStopAbandonsFocusAtOnceAndLeavesTheForeground() {
        activity.bridge.onTourState(true)
        activity.bridge.onNarrationStart("Dom", "links")
        activity.bridge.onNarrationEnd()
        activity.bridge.onTourState(false)
        assertNotNull(audio.lastAbandonedAudioFocusRequest)
        // No task is left on the main looper, so the grace timer was removed rather than left to
        // fire later.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
        assertTrue(shadowOf(service).isForegroundStopped)
    }

    @Test
    fun gpsFixReachesPageUnlessReplayModeIsOnOrLocationIsInactive() {
        val bar = activity.root.getChildAt(1) as LinearLayout
        val gps = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        fun fix(lat: Double) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // updates are asked for once a second
            gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = 11.5; speed = 2.5f; bearing = 90f; accuracy = 4f
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            shadowOf(Looper.getMainLooper()).idle()
        }
        activity.bridge.setLocationActive(true)
        fix(48.1)
        // Floats print through toString, so 90f appears as 90.0.
        assertEquals("onNativeLocation(48.1, 11.5, 2.5, 90.0, 4.0)", activity.lastJs)

        bar.getChildAt(1).performClick() // ▶ turns replay mode on
        fix(48.2)
        // Unchanged: the 48.2 fix was dropped because replay mode was on.
        assertEquals("onNativeLocation(48.1, 11.5, 2.5, 90.0, 4.0)", activity.lastJs)
        bar.getChildAt(3).performClick() // ⏹ turns it off
        fix(48.3)
        assertEquals("onNativeLocation(48.3, 11.5, 2.5, 90.0, 4.0)", activity.lastJs)

        activity.bridge.setLocationActive(false)
        fix(48.4)
        // removeUpdates stopped delivery, so the 48.4 fix never reaches the page.
        assertEquals("onNativeLocation(48.3, 11.5, 2.5, 90.0, 4.0)", activity.lastJs)
    }
}
