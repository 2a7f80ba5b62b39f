// Stands in for the MyGuardian server (users.php, trips.php, trip_nervous_areas.php under the address in
// res/values/settings.xml guardian_server): members, trips, their positions and guardians, all kept in memory so
// that one member's trip can be watched by another.
package server

import com.google.gson.JsonParser
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Keeps members and trips in memory and answers the users.php, trips.php and
 * trip_nervous_areas.php form posts from them. Registration hands out a random csrf_token, and
 * later calls need a token held by some member, not one tied to the user they name. Phone numbers
 * are normalised by phone() and used as member and guardian ids, so a trip's contacts link to
 * members registered under the same number. Any trip event sets shouldReturn on the members it
 * concerns, and sessionData reports that flag once and then clears it.
 */
internal object MyGuardian {
    private class Member(val id: String, val name: String, val photo: String, var csrf: String) {
        var pushToken = ""
        var status = ""
        var shouldReturn = false
    }

    private class Contact(val guardianId: String, val name: String, var accepted: Int = 0)

    private class Trip(val id: String, val slug: String, val owner: Member, val f: Map<String, String>, val contacts: List<Contact>) {
        val created: String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        val steps = ArrayList<Map<String, String?>>()
        val nervous = ArrayList<Map<String, String?>>()
        var ended = false
        var status = "0"
    }

    private val members = HashMap<String, Member>()
    private val trips = LinkedHashMap<String, Trip>()

    /** Phone numbers as the app keeps contacts: digits only, "91" before a 10-digit number. */
    private fun phone(s: String?): String = (s ?: "").replace(Regex("[^0-9]"), "").let { if (it.length <= 10) "91$it" else it }

    private fun done(vararg fields: Pair<String, Any?>) = ok("error" to false, *fields)

    fun handle(r: Req): Reply {
        val f = r.form
        if (r.path == "/myGuardian/users.php") return users(f)
        val trip = trips[f["trip_id"] ?: f["end_trip_id"]]
        if (members.values.none { it.csrf == f["csrf_token"] }) return fail(403, "Invalid session")
        if (r.path == "/myGuardian/trip_nervous_areas.php") {
            trip ?: return fail(404, "Unknown trip")
            trip.nervous.add(mapOf("type" to f["type"], "location" to f["location"]))
            trip.contacts.forEach { members[it.guardianId]?.shouldReturn = true }
            return done()
        }
        if (r.path != "/myGuardian/trips.php") return fail(404, "No such endpoint: ${r.path}")
        if (f.containsKey("latitude_start")) return startTrip(f)
        if (f["executeConnect"] != null) {
            (members[phone(f["user_id"])] ?: return fail(404, "Unknown user")).status = f["status"] ?: ""
            trip?.status = f["status"] ?: ""
            trip?.contacts?.forEach { members[it.guardianId]?.shouldReturn = true }
            return done()
        }
        trip ?: return fail(404, "Unknown trip")
        return when {
            f["executeEnd"] != null -> {
                trip.ended = true
                trip.contacts.forEach { members[it.guardianId]?.shouldReturn = true }
                done("trip_id" to trip.id, "force" to f["force"])
            }
            f["coordinate_update"] != null ->
                if (trip.ended) fail(409, "Trip ended")
                else { trip.steps.add(mapOf("latitude" to f["latitude"], "longitude" to f["longitude"], "status" to f["status"])); done() }
            f["executeUpdate"] != null -> trip.steps.lastOrNull()?.let { done("trip_steps" to it, "ended" to trip.ended) } ?: fail(404, "No position yet")
            f["executeHistory"] != null -> done("trip_steps" to trip.steps, "nervous" to trip.nervous)
            f["executeWatchers"] != null -> done("contacts" to trip.contacts.map {
                mapOf("guardian_id" to it.guardianId, "name" to it.name, "is_accepted" to it.accepted)
            })
            f["executeAccepted"] != null || f["executeRejected"] != null -> {
                val c = trip.contacts.firstOrNull { it.guardianId == phone(f["guardian_id"]) } ?: return fail(404, "Not a guardian of this trip")
                c.accepted = if (f["executeAccepted"] != null) 1 else 2
                trip.owner.shouldReturn = true
                done("trip_id" to trip.id)
            }
            else -> fail(400, "Unknown operation")
        }
    }

    private fun users(f: Map<String, String>): Reply {
        if (f.containsKey("mobile")) {
            val id = phone(f["mobile"])
            if (id.length < 12 || f["username"].isNullOrBlank()) return fail(400, "Name and mobile are required")
            members[id]?.let { return ok("error" to true, "reason" to "You are already in our family", "user_id" to it.id, "csrf_token" to it.csrf) }
            val m = Member(id, f["username"]!!, f["photo"] ?: "", UUID.randomUUID().toString())
            m.pushToken = f["fcm_token"] ?: ""
            members[id] = m
            return done("user_id" to m.id, "csrf_token" to m.csrf)
        }
        if (f.containsKey("push_token")) {
            (members[phone(f["user_id"])] ?: return fail(404, "Unknown user")).pushToken = f["push_token"]!!
            return done()
        }
        if (members.values.none { it.csrf == f["csrf_token"] }) return fail(403, "Invalid session")
        return when {
            f["executeImage"] != null -> members[phone(f["id"])]?.let { done("image" to it.photo) } ?: fail(404, "Unknown user")
            f["sessionData"] != null -> members[phone(f["user_id"])]?.let { m ->
                done("should_return" to m.shouldReturn, "status" to m.status).also { m.shouldReturn = false }
            } ?: fail(404, "Unknown user")
            f.containsKey("guardian_id") -> done("guardian" to trips.values.filter { t ->
                !t.ended && t.contacts.any { it.guardianId == phone(f["guardian_id"]) && it.accepted != 2 }
            }.map { t ->
                mapOf("id" to t.id, "trip_id" to t.id, "guardian_name" to t.slug, "guardian_id" to t.owner.id,
                    "travel_mode" to t.f["travel_mode"], "arrival_text" to t.f["arrival_text"], "time_distance_text" to t.f["time_distance_text"],
                    "source_location" to "${t.f["latitude_start"]}&${t.f["longitude_start"]}",
                    "destination_location" to "${t.f["latitude_end"]}&${t.f["longitude_end"]}")
            })
            else -> fail(400, "Unknown operation")
        }
    }

    /** contacts: {"contacts0": "<phone>&<name>", ...}; each guardian's next sessionData says should_return. */
    private fun startTrip(f: Map<String, String>): Reply {
        val owner = members[phone(f["user_id"])] ?: return fail(404, "Unknown user")
        val contacts = JsonParser.parseString(f["contacts"] ?: "{}").asJsonObject.entrySet()
            .map { it.value.asString.split("&", limit = 2) }.map { Contact(phone(it[0]), it.getOrElse(1) { "N/A" }) }
        val id = (trips.size + 1).toString()
        val trip = Trip(id, "${owner.name.lowercase().replace(Regex("[^a-z0-9]+"), "-")}-$id", owner, f, contacts)
        trips[id] = trip
        contacts.forEach { members[it.guardianId]?.shouldReturn = true }
        return done("trip_id" to id, "slug" to trip.slug, "route_created_at" to trip.created)
    }
}
