package de.ixbera.app

/**
 * Reine Entscheidungslogik für den Fokus über die Hinweis-Kette.
 *
 * - Beim ersten Hinweis wird der Fokus geholt (REQUEST).
 * - Nach einem Hinweis wird die Freigabe nur geplant (SCHEDULE_RELEASE);
 *   beginnt vorher ein weiterer Hinweis, wird sie weitergereicht
 *   (CANCEL_RELEASE) statt den Fokus neu zu holen.
 * - [onGraceElapsed] gibt ab, wenn die geplante Freigabe noch aussteht;
 *   [onTourStopped] gibt in jedem Fall ab.
 *
 * Android-frei – so bleibt die Zustandsmaschine ohne Gerät testbar.
 */
class NarrationFocusPolicy {

    /** Von der UI auszuführende Aktion. */
    enum class Command { REQUEST, ABANDON, SCHEDULE_RELEASE, CANCEL_RELEASE, NONE }

    /**
     * This stays true while a release is pending, and only an ABANDON clears it.
     */
    private var focusHeld = false
    private var releaseScheduled = false

    /** Hinweis beginnt zu sprechen. */
    fun onNarrationStart(): Command = when {
        // Weiterreichen, nicht neu holen.
        releaseScheduled -> { releaseScheduled = false; Command.CANCEL_RELEASE }
        // Erster Hinweis – Fokus holen.
        !focusHeld -> { focusHeld = true; Command.REQUEST }
        // Fokus schon gehalten, nichts zu tun.
        else -> Command.NONE
    }

    /** Hinweis ist zu Ende gesprochen. */
    fun onNarrationEnd(): Command = if (focusHeld && !releaseScheduled) {
        // Only one release is pending at a time, so a second end without a new start returns NONE.
        releaseScheduled = true
        Command.SCHEDULE_RELEASE
    } else {
        Command.NONE
    }

    /** Grace-Fenster abgelaufen. */
    fun onGraceElapsed(): Command = if (releaseScheduled) {
        releaseScheduled = false
        focusHeld = false
        Command.ABANDON
    } else {
        // A stale grace timer after CANCEL_RELEASE lands here and must not drop the focus the next
        // narration is using.
        Command.NONE   // keine Freigabe mehr geplant, z. B. schon weitergereicht
    }

    /** Tour gestoppt – Fokus vollständig abgeben. */
    fun onTourStopped(): Command = if (focusHeld || releaseScheduled) {
        // Unlike onGraceElapsed, this abandons the focus whether or not a release is pending.
        focusHeld = false; releaseScheduled = false
        Command.ABANDON
    } else {
        Command.NONE
    }
}
