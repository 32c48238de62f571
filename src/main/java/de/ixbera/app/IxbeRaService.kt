/*
 * Runs the native side of a tour as a started service. It feeds narration start, narration end and
 * tour stop into NarrationFocusPolicy and carries out each returned command on AudioManager and a
 * main-looper Handler. It keeps the foreground notification text in step with the current
 * narration, and forwards GPS fixes to the static locationListener. The companion holds the live
 * instance and the replay flag, which the GPS callback reads on every fix. Narration text only
 * shows once setTourActive(true) has run, because refreshNotification posts only while foreground
 * is set.
 */
package de.ixbera.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationListener
import android.location.LocationManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper

/**
 * The service behind the bridge: audio focus over a narration chain (via [NarrationFocusPolicy]),
 * the foreground notification of a running tour, and GPS fixes handed to [locationListener]
 * unless replay mode is on.
 */
class IxbeRaService : Service() {

    companion object {
        /** Pause after a narration before the focus is given back, so a following one can take it over. */
        const val FOCUS_GRACE_MS = 3000L
        private const val CHANNEL_ID = "tour"
        private const val NOTIFICATION_ID = 1
        private const val GPS_INTERVAL_MS = 1000L

        /**
         * Set only in onCreate and cleared in onDestroy, so it is null before the service is
         * created and after it is destroyed.
         */
        var instance: IxbeRaService? = null
            private set

        /** Receives (lat, lon, speedMps, headingDeg, accM) of each fix. */
        var locationListener: ((Double, Double, Float, Float, Float) -> Unit)? = null

        /**
         * Volatile so that a write through setReplayActive from any thread is seen by the GPS
         * callback, which runs on the main looper.
         */
        @Volatile
        private var replayActive = false

        /** While on, real fixes are dropped so that only the replayed track moves the page. */
        fun setReplayActive(active: Boolean) { replayActive = active }
    }

    private val policy = NarrationFocusPolicy()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One shared Runnable, so that removeCallbacks(release) cancels exactly the pending grace
     * timer. When it fires, the policy still decides: a stale timer after a hand-over gives NONE
     * and the focus is kept.
     */
    private val release = Runnable { carryOut(policy.onGraceElapsed()) }
    private val audioManager by lazy { getSystemService(AUDIO_SERVICE) as AudioManager }
    private val notificationManager by lazy { getSystemService(NOTIFICATION_SERVICE) as NotificationManager }
    private val locationManager by lazy { getSystemService(LOCATION_SERVICE) as LocationManager }
    /**
     * Built once and reused for every request and abandon, so that abandonAudioFocusRequest
     * releases the same request that was taken. The transient may-duck hint lets other audio go on
     * more quietly during speech.
     */
    private val focusRequest: AudioFocusRequest =
        AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            ).build()
    /**
     * Real fixes are dropped while replay is on. The argument order (lat, lon, speed, bearing,
     * accuracy) is the order MainActivity writes into onNativeLocation.
     */
    private val gpsListener = LocationListener { fix ->
        if (!replayActive) locationListener?.invoke(fix.latitude, fix.longitude, fix.speed, fix.bearing, fix.accuracy)
    }
    /**
     * Null when no narration is running; the notification then shows the tour-running text
     * instead.
     */
    private var narration: String? = null
    /**
     * True between startForeground and stopForeground, so that refreshNotification never posts a
     * notification outside a tour.
     */
    private var foreground = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Created before any startForeground uses CHANNEL_ID. IMPORTANCE_LOW keeps the channel
        // silent.
        notificationManager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW)
        )
        instance = this
    }

    override fun onDestroy() {
        // GPS is stopped and the focus the policy still counts as held is dropped before instance
        // is cleared.
        setLocationActive(false)
        carryOut(policy.onTourStopped())
        instance = null
        super.onDestroy()
    }

    fun updateNarration(poiName: String, direction: String) {
        narration = getString(R.string.narration, poiName, direction)
        // The text is set before the policy is asked. A start during the grace delay yields
        // CANCEL_RELEASE, not a second REQUEST, so one focus request spans the whole chain of
        // narrations.
        carryOut(policy.onNarrationStart())
        refreshNotification()
    }

    fun clearNarration() {
        narration = null
        // An end yields SCHEDULE_RELEASE, so the focus is held FOCUS_GRACE_MS longer. A second end
        // with no start in between yields NONE.
        carryOut(policy.onNarrationEnd())
        refreshNotification()
    }

    fun setTourActive(active: Boolean) {
        if (active) {
            // The first notification shows the current narration or the tour-running text.
            startForeground(NOTIFICATION_ID, notification())
        } else {
            // A stop abandons at once rather than after the grace delay. The ABANDON branch also
            // removes a release that is still pending.
            carryOut(policy.onTourStopped())
            stopForeground(STOP_FOREGROUND_REMOVE)
        }
        // Set only after the foreground call succeeds, so a later refreshNotification matches the
        // real foreground state.
        foreground = active
    }

    /**
     * Turning on without ACCESS_FINE_LOCATION granted does nothing and reports nothing. Turning
     * off always runs. Updates are asked every GPS_INTERVAL_MS on the main looper with no minimum
     * distance.
     */
    fun setLocationActive(active: Boolean) {
        if (!active) {
            locationManager.removeUpdates(gpsListener)
        } else if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, GPS_INTERVAL_MS, 0f, gpsListener, Looper.getMainLooper()
            )
        }
    }

    private fun carryOut(command: NarrationFocusPolicy.Command) {
        when (command) {
            NarrationFocusPolicy.Command.REQUEST -> audioManager.requestAudioFocus(focusRequest)
            NarrationFocusPolicy.Command.ABANDON -> {
                handler.removeCallbacks(release)
                audioManager.abandonAudioFocusRequest(focusRequest)
            }
            // Worked: an end at t=0 posts the release for t=3000. A start at t=2999 gives
            // CANCEL_RELEASE, so the release never runs and the focus stays.
            NarrationFocusPolicy.Command.SCHEDULE_RELEASE -> handler.postDelayed(release, FOCUS_GRACE_MS)
            NarrationFocusPolicy.Command.CANCEL_RELEASE -> handler.removeCallbacks(release)
            NarrationFocusPolicy.Command.NONE -> Unit
        }
    }

    private fun refreshNotification() {
        if (foreground) notificationManager.notify(NOTIFICATION_ID, notification())
    }

    /**
     * Marked ongoing so that it cannot be swiped away while the tour runs.
     */
    private fun notification(): Notification =
        Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(narration ?: getString(R.string.tour_running))
            .setOngoing(true)
            .build()
}
