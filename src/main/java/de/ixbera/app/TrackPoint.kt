/*
 * Immutable track point whose coordinates are required but whose eleM and timeMs may be null.
 */
package de.ixbera.app

data class TrackPoint(val lat: Double, val lon: Double, val eleM: Double?, val timeMs: Long?)
