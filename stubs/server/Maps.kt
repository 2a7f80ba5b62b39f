// Stands in for the Google Maps web APIs on maps.googleapis.com: Directions (computed from the coordinates: the
// straight line between them, its length and a duration by travel mode) and Places autocomplete and details
// (from the places list of stubs/server/data.json).
package server

import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Answers Google Directions, Places autocomplete and Places details requests from coordinates and
 * the in-memory places list, and never checks for an API key, unlike the real web services, which
 * refuse keyless requests with REQUEST_DENIED.
 */
internal object Maps {
    private val places get() = data["places"].asJsonArray.objects()
    private val speeds = mapOf("walking" to 5.0, "bicycling" to 15.0, "transit" to 25.0, "driving" to 40.0) // km/h

    fun handle(r: Req): Reply {
        val q = r.query
        return when (r.path) {
            "/maps/api/directions/json" -> directions(q["origin"], q["destination"], q["mode"] ?: "driving")
            "/maps/api/place/autocomplete/json" -> {
                val input = q["input"]?.trim() ?: ""
                val found = places.filter { input.isNotEmpty() && it.str("description")!!.contains(input, true) }
                ok("status" to if (found.isEmpty()) "ZERO_RESULTS" else "OK", "predictions" to found.map {
                    mapOf("place_id" to it.str("place_id"), "description" to it.str("description"),
                        "structured_formatting" to mapOf("main_text" to it.str("name"), "secondary_text" to it.str("description")))
                })
            }
            "/maps/api/place/details/json" -> places.firstOrNull { it.str("place_id") == q["placeid"] ?: q["place_id"] }?.let {
                ok("status" to "OK", "result" to mapOf("place_id" to it.str("place_id"), "name" to it.str("name"),
                    "formatted_address" to it.str("description"), "geometry" to mapOf("location" to mapOf("lat" to it["lat"], "lng" to it["lng"]))))
            } ?: ok("status" to "NOT_FOUND")
            else -> fail(404, "No such endpoint: ${r.path}")
        }
    }

    private fun directions(origin: String?, destination: String?, mode: String): Reply {
        val a = origin?.split(",")?.mapNotNull { it.trim().toDoubleOrNull() }?.takeIf { it.size == 2 }
        val b = destination?.split(",")?.mapNotNull { it.trim().toDoubleOrNull() }?.takeIf { it.size == 2 }
        // Only a "lat,lng" pair is read here, so an address or place id gives NOT_FOUND, where
        // Google would geocode it; the route is then the great-circle line with one leg and one
        // step, timed by the fixed speeds table rather than by roads.
        if (a == null || b == null) return ok("status" to "NOT_FOUND", "routes" to emptyList<Any>())
        val speed = speeds[mode] ?: return ok("status" to "INVALID_REQUEST", "routes" to emptyList<Any>())
        val rad = Math.PI / 180
        val h = sin((b[0] - a[0]) * rad / 2).let { it * it } + cos(a[0] * rad) * cos(b[0] * rad) * sin((b[1] - a[1]) * rad / 2).let { it * it }
        val metres = (2 * 6_371_000 * asin(sqrt(h))).roundToLong()
        val seconds = (metres / (speed / 3.6)).roundToLong()
        val minutes = maxOf(1, (seconds + 30) / 60)
        val distance = mapOf("text" to if (metres < 1000) "$metres m" else String.format(Locale.US, "%.1f km", metres / 1000.0), "value" to metres)
        fun unit(n: Long, name: String) = if (n == 0L) null else "$n $name${if (n > 1) "s" else ""}"
        val duration = mapOf("value" to seconds, "text" to listOfNotNull(unit(minutes / 60, "hour"), unit(minutes % 60, "min")).joinToString(" "))
        val line = mapOf("points" to polyline(a + b))
        val start = mapOf("lat" to a[0], "lng" to a[1])
        val end = mapOf("lat" to b[0], "lng" to b[1])
        val step = mapOf("distance" to distance, "duration" to duration, "start_location" to start, "end_location" to end,
            "polyline" to line, "travel_mode" to mode.uppercase())
        return ok("status" to "OK", "routes" to listOf(mapOf("summary" to "", "overview_polyline" to line,
            "legs" to listOf(step + mapOf("steps" to listOf(step))))))
    }

    /** Google's encoded polyline of lat, lng, lat, lng, ... */
    private fun polyline(coordinates: List<Double>): String {
        val out = StringBuilder()
        val last = longArrayOf(0, 0)
        coordinates.forEachIndexed { i, c ->
            val e = (c * 1e5).roundToLong()
            var v = (e - last[i % 2]).let { if (it < 0) (it shl 1).inv() else it shl 1 }
            last[i % 2] = e
            while (v >= 0x20) { out.append(((0x20 or (v and 0x1f).toInt()) + 63).toChar()); v = v shr 5 }
            out.append((v + 63).toInt().toChar())
        }
        return out.toString()
    }
}
