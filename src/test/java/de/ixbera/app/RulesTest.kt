/*
 * Plain JVM checks of the logic under the Android code: GPX parsing, replay resampling onto whole
 * seconds, the command sequence of the narration focus policy, and JSON escaping of device info.
 */
package de.ixbera.app

import de.ixbera.app.NarrationFocusPolicy.Command
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules the jobs rest on, without Android. */
class RulesTest {
    @Test
    fun gpxParserKeepsPointsInOrderSkipsThoseWithoutPositionAndParsesEleAndTimeOrNull() {
        val gpx = """<gpx><trk><trkseg>
            <trkpt lat="1.5" lon="2.5"><ele>12.5</ele><time>2024-05-01T10:00:00Z</time></trkpt>
            <trkpt lat="9"><ele>1</ele></trkpt>
            <trkpt lat="3.5" lon="4.5"><ele>hoch</ele><time>gestern</time></trkpt>
            </trkseg></trk></gpx>"""
        // The second point lacks lon and is skipped. The third has an unreadable ele and time,
        // which become null instead of failing the parse.
        assertEquals(
            listOf(
                TrackPoint(1.5, 2.5, 12.5, Instant.parse("2024-05-01T10:00:00Z").toEpochMilli()),
                TrackPoint(3.5, 4.5, null, null),
            ),
            GpxParser.parse(gpx.byteInputStream()),
        )
    }

    @Test
    fun replayUsesRealTimesOnAOneSecondRasterThatEndsAtTheLastWholeSecond() {
        // Worked: times 10 s and 12.5 s give a 2.5 s track. The raster stops at 2000 ms, the last
        // whole second, where lon is interpolated to 0.0225 × 2000 / 2500 = 0.018.
        val samples = ReplayLogic.prepare(listOf(TrackPoint(0.0, 0.0, null, 10_000), TrackPoint(0.0, 0.0225, null, 12_500)))
        assertEquals(listOf(0L, 1000L, 2000L), samples.map { it.tOffsetMs })
        assertEquals(0.018, samples.last().lon, 1e-9)
        // 0.0225° of longitude at the equator is about 2501.9 m, and over 2.5 s that gives about
        // 1000.75 m/s heading east.
        assertEquals(1000.75f, samples[1].speedMps, 0.1f)
        assertEquals(90f, samples[1].headingDeg, 0.01f)
        assertEquals(FIXED_ACCURACY_M, samples[1].accM)
    }

    @Test
    fun replaySpacesPointsOneSecondApartWhenATimeIsMissingAndTakesHeadingOnlyFromMovement() {
        // The missing time is taken as one second after the previous point. Moving west gives
        // heading 270.
        val west = ReplayLogic.prepare(listOf(TrackPoint(0.0, 0.0, null, 5_000), TrackPoint(0.0, -0.001, null, null)))
        assertEquals(listOf(0L, 1000L), west.map { it.tOffsetMs })
        assertEquals(-0.001, west[1].lon, 1e-12)
        assertEquals(270f, west[1].headingDeg, 0.01f)

        // With no movement, heading and speed stay 0. A single point gives one sample at offset 0.
        val still = ReplayLogic.prepare(listOf(TrackPoint(1.0, 1.0, null, null), TrackPoint(1.0, 1.0, null, null)))
        assertEquals(Sample(1.0, 1.0, 0f, 0f, FIXED_ACCURACY_M, 1000L), still[1])
        assertEquals(listOf(Sample(1.0, 1.0, 0f, 0f, FIXED_ACCURACY_M, 0L)), ReplayLogic.prepare(listOf(TrackPoint(1.0, 1.0, null, null))))
    }

    @Test
    fun staleGraceTimerAfterAHandOverKeepsTheFocus() {
        val policy = NarrationFocusPolicy()
        // Trace: start requests; end schedules; a start in grace cancels; the stale timer gives
        // NONE; a start while holding gives NONE; end schedules; a second end gives NONE; elapsed
        // abandons; a later elapsed and a stop have nothing left to do.
        val steps = listOf(
            policy.onNarrationStart(), policy.onNarrationEnd(), policy.onNarrationStart(), policy.onGraceElapsed(),
            policy.onNarrationStart(), policy.onNarrationEnd(), policy.onNarrationEnd(), policy.onGraceElapsed(),
            policy.onGraceElapsed(), policy.onTourStopped(),
        )
        assertEquals(
            listOf(
                Command.REQUEST, Command.SCHEDULE_RELEASE, Command.CANCEL_RELEASE, Command.NONE,
                Command.NONE, Command.SCHEDULE_RELEASE, Command.NONE, Command.ABANDON,
                Command.NONE, Command.NONE,
            ),
            steps,
        )
    }

    @Test
    fun deviceInfoEscapesQuotesAndBackslashes() {
        // Quotes and backslashes in the inputs come out escaped as JSON requires, and numbers stay
        // unquoted.
        assertEquals(
            """{"versionName":"1.0 \"beta\"","versionCode":7,"android":"15","sdkInt":35,"model":"Pixel\\X"}""",
            DeviceInfo.toJson("1.0 \"beta\"", 7, "15", 35, "Pixel\\X"),
        )
    }
}
