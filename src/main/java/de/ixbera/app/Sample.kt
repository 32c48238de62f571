package de.ixbera.app

/**
 * One replayed fix on the 1 Hz raster of [ReplayLogic]: position, speed, heading, accuracy and its
 * offset from the track's start.
 */
data class Sample(
    val lat: Double,
    val lon: Double,
    val speedMps: Float,
    val headingDeg: Float,
    val accM: Float,
    val tOffsetMs: Long,
)
