/*
 * Turns a track into replay samples on a 1-second grid. Point times are taken relative to the
 * first point, or as i seconds when any point lacks a time. Each grid tick is linearly
 * interpolated between the two points that bracket it. Speed and heading come from the previous
 * grid sample via haversine distance and initial bearing. Every sample carries FIXED_ACCURACY_M.
 */
package de.ixbera.app

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Konstante Simulations-Genauigkeit in Metern. */
const val FIXED_ACCURACY_M = 5f

/**
 * Replay-Vorbereitung: interpoliert einen GPX-Track auf ein 1-Hz-Raster.
 * Ohne Zeitstempel gilt je Punkt ein Abstand von 1 s.
 */
object ReplayLogic {
    private const val STEP_MS = 1000L
    private const val EARTH_R = 6_371_000.0

    fun prepare(points: List<TrackPoint>): List<Sample> {
        if (points.isEmpty()) return emptyList()
        if (points.size == 1) {
            val p = points[0]
            return listOf(Sample(p.lat, p.lon, 0f, 0f, FIXED_ACCURACY_M, 0L))
        }
        // A single missing timestamp discards all real times and switches the whole track to 1 s
        // per point.
        val hasTime = points.all { it.timeMs != null }
        val t0 = if (hasTime) points.first().timeMs!! else 0L
        val times = points.mapIndexed { i, p -> if (hasTime) p.timeMs!! - t0 else STEP_MS * i }
        val totalMs = times.last()

        val raster = mutableListOf<Pair<Double, Double>>()
        val offsets = mutableListOf<Long>()
        var seg = 0
        var ts = 0L
        // Ticks stop at the last whole second, so times 0 and 2500 ms give ticks 0, 1000 and 2000,
        // and the last 500 ms are dropped.
        while (ts <= totalMs) {
            // seg stops at size minus 2, so seg + 1 stays in range. For times 0, 1500 and 3000
            // with ts = 2000, seg becomes 1 and f = 500 / 1500 ≈ 0.33.
            while (seg < times.size - 2 && times[seg + 1] <= ts) seg++
            val tA = times[seg]
            val tB = times[seg + 1]
            // Two points with equal timestamps give f = 0, which places the tick on point a.
            val f = if (tB > tA) (ts - tA).toDouble() / (tB - tA) else 0.0
            val a = points[seg]
            val b = points[seg + 1]
            raster.add(lerp(a.lat, b.lat, f) to lerp(a.lon, b.lon, f))
            offsets.add(ts)
            ts += STEP_MS
        }
        return raster.mapIndexed { i, (lat, lon) ->
            if (i == 0) Sample(lat, lon, 0f, 0f, FIXED_ACCURACY_M, offsets[i])
            else {
                val (pLat, pLon) = raster[i - 1]
                // Grid steps are always STEP_MS apart, so dt is 1 s and speed is in metres per
                // second.
                val dt = (offsets[i] - offsets[i - 1]) / 1000.0
                val dist = haversine(pLat, pLon, lat, lon)
                val speed = if (dt > 0) (dist / dt).toFloat() else 0f
                // Moves under 1 cm report heading 0 instead of a bearing between nearly identical
                // positions.
                val head = if (dist > 0.01) bearing(pLat, pLon, lat, lon) else 0f
                Sample(lat, lon, speed, head, FIXED_ACCURACY_M, offsets[i])
            }
        }
    }

    private fun lerp(a: Double, b: Double, f: Double) = a + (b - a) * f

    private fun haversine(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val p1 = Math.toRadians(lat1)
        val p2 = Math.toRadians(lat2)
        val dp = Math.toRadians(lat2 - lat1)
        val dl = Math.toRadians(lon2 - lon1)
        val a = sin(dp / 2) * sin(dp / 2) +
            cos(p1) * cos(p2) * sin(dl / 2) * sin(dl / 2)
        return EARTH_R * 2 * atan2(sqrt(a), sqrt(1 - a))
    }

    private fun bearing(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Float {
        val p1 = Math.toRadians(lat1)
        val p2 = Math.toRadians(lat2)
        val dl = Math.toRadians(lon2 - lon1)
        val y = sin(dl) * cos(p2)
        val x = cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(dl)
        // atan2 yields −180 to 180 degrees, and this shifts it into 0 to 360, e.g. −90 becomes
        // 270.
        return ((Math.toDegrees(atan2(y, x)) % 360.0 + 360.0) % 360.0).toFloat()
    }
}
