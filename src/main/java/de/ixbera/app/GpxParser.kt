/*
 * Reads a GPX stream into a list of TrackPoint in document order, one per trkpt element whose lat
 * and lon both parse as numbers. The XML factory is configured first; then each trkpt's direct ele
 * and time child elements fill the optional elevation and epoch-millisecond fields. Any exception
 * during parsing gives an empty list, never a partial one.
 */
package de.ixbera.app

import java.io.InputStream
import java.time.Instant
import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.w3c.dom.Node

/** Parst GPX in geordnete [TrackPoint]-Liste. Leer/defekt → leere Liste. */
object GpxParser {
    fun parse(input: InputStream): List<TrackPoint> = try {
        val factory = DocumentBuilderFactory.newInstance()
        // Externe Entitäten und DTDs abschalten; vom Parser nicht unterstützte Features werden übergangen.
        runCatching { factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true) }
        for (feature in listOf(
            "http://xml.org/sax/features/external-general-entities",
            "http://xml.org/sax/features/external-parameter-entities",
            "http://apache.org/xml/features/nonvalidating/load-external-dtd",
        )) {
            // Each feature is set inside its own runCatching, so a feature this parser rejects
            // does not keep the remaining ones from being set.
            runCatching { factory.setFeature(feature, false) }
        }
        val doc = factory
            .newDocumentBuilder()
            .parse(input)
        val points = mutableListOf<TrackPoint>()
        val trkpts = doc.getElementsByTagName("trkpt")
        for (i in 0 until trkpts.length) {
            val node = trkpts.item(i) as Element
            // A point whose lat or lon is missing or not numeric is skipped entirely rather than
            // failing the track.
            val lat = node.getAttribute("lat").toDoubleOrNull() ?: continue
            val lon = node.getAttribute("lon").toDoubleOrNull() ?: continue
            var ele: Double? = null
            var timeMs: Long? = null
            val children = node.childNodes
            for (j in 0 until children.length) {
                val c = children.item(j)
                if (c.nodeType != Node.ELEMENT_NODE) continue
                // If ele or time occurs more than once, the last occurrence wins, and unparseable
                // text sets that field to null.
                when (c.nodeName) {
                    "ele" -> ele = c.textContent.trim().toDoubleOrNull()
                    "time" -> timeMs = parseIso8601(c.textContent.trim())
                }
            }
            points.add(TrackPoint(lat, lon, ele, timeMs))
        }
        points
    } catch (e: Exception) {
        emptyList()
    }

    /**
     * Timestamps that Instant.parse rejects become null, so the point is kept without a time.
     */
    private fun parseIso8601(s: String): Long? = try {
        Instant.parse(s).toEpochMilli()
    } catch (e: Exception) {
        null
    }
}
