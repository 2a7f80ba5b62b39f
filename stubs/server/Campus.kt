// Stands in for the campus servers: portal.example, portal.campus.example, my.campus.example,
// my.shooliniuniversity.com, university.example, my.university.example (portal API, front-page feed and its pictures,
// weather, transport, geo tagging, library, attendance), erp.vendor.example (exam invigilation), vision.vendor.example (face ID) and S3 bucket
// example-face-bucket.
package server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale

internal object Campus {
    private val devices = HashMap<String, Map<String, String>>()
    private val enquiries = ArrayList<Map<String, String>>()
    private val issued = HashMap<String, Map<String, String>>()
    private val marks = HashMap<String, MutableList<String>>()
    private val objects = HashMap<String, ByteArray>()
    private val geo get() = data["geo"].asJsonObject
    private val tags = geo["tags"].deepCopy().asJsonArray.objects().toMutableList()
    private val rooms = data["exam_rooms"].deepCopy().asJsonArray
    private var tick = 0

    private val app get() = data["app"].asJsonObject
    private fun now(pattern: String, plusDays: Int = 0) =
        SimpleDateFormat(pattern, Locale.US).format(Date(System.currentTimeMillis() + plusDays * 86_400_000L))
    private fun user(name: String?): JsonObject? = name?.let { data["users"].asJsonObject[it.trim().uppercase()]?.asJsonObject }
    private fun fullName(u: JsonObject) = listOf("first_name", "middle_name", "last_name").mapNotNull { u.str(it) }.filter { it.isNotEmpty() }.joinToString(" ")

    fun handle(r: Req): Reply {
        val f = r.form
        return when (r.path) {
            "/api/card_api.php" -> user(f["username"])?.let { u ->
                Reply(200, obj(*listOf("first_name", "middle_name", "last_name", "validity", "batch_id", "status", "photo_data",
                    "transport_allocation_status", "transport_data").map { it to u[it] }.toTypedArray()))
            } ?: fail(404, "Unknown user")
            "/api/message_archive_notifications.php" -> ok("data" to data["notifications"])
            "/api/store_fcm_details.php" ->
                if (f["fcm_token"].isNullOrEmpty()) fail(400, "No token")
                else { devices[f["username"] ?: ""] = f; ok("error" to false) }
            "/api/new_api.php" -> user(f["username"])?.let { u ->
                val kind = if (u.str("type") == "emp") "2" else "1"
                ok("Details" to u["details"], "timetable" to u["timetable"], "notification" to data["notifications"].asJsonArray.objects()
                    .filter { it.str("msg_type") == "0" || it.str("msg_type") == kind }.map { mapOf("title" to it.str("title"), "body" to it.str("body")) })
            } ?: fail(404, "Unknown user")
            "/api/app_version1.php" -> Reply(200, app.deepCopy().apply {
                user(f["username"])?.let { u -> listOf("batch_id", "transport_allocation_status", "status").forEach { add(it, u[it]) }
                    u["app"]?.asJsonObject?.entrySet()?.forEach { (k, v) -> add(k, v) } }
            })
            "/api/gethostelsData.php" -> user(f["username"])?.let { u ->
                ok("hostel_id" to u["hostel_id"], "hostels" to data["hostels"], "hosteler" to u["hosteler"], "student_id" to u["student_id"],
                    "hostelAttendanceOpen" to app["hostelAttendanceOpen"], "studentAttendanceOpen" to app["studentAttendanceOpen"],
                    "status" to 1, "error" to false)
            } ?: fail(404, "Unknown user")
            "/api/library_book_issue.php" -> issueBook(f["barcode"], f["cardnumber"])
            "/mobile_app_fp.php" -> Reply(200, data["events"])
            "/api/weather.php" -> weather(f["latitude"]?.toDoubleOrNull(), f["longitude"]?.toDoubleOrNull())
            "/api/enquiry_api.php" ->
                if (f["name"].isNullOrBlank() || f["email"].isNullOrBlank()) fail(400, "Name and email are required")
                else { enquiries.add(f); ok("error" to false, "enquiry_id" to enquiries.size) }
            "/transport/transport_update_map_routes.php" -> transport(r.query)
            "/api/geo_guests_trees.php" -> geoLists(f["event_type"])
            "/api/geo_tag_tree.php" -> geoTag(f)
            "/api/employee_attendance.php", "/api/student_attendance.php" -> markAttendance(f)
            "/develop_erp/api/students_exam_attendance.php" -> {
                val mine = rooms.objects().filter { it.str("invigilator").equals(f["username"], true) }
                ok("status" to if (mine.isEmpty()) "0" else "1", "data" to mine)
            }
            "/develop_erp/api/exam_submit_attendance.php" -> submitMarks(JsonParser.parseString(String(r.body)))
            "/api/v1/campus_user" ->
                if (objects.containsKey(f["image"] ?: "")) ok("response" to "Face ID created for ${f["username"]}", "error" to false)
                else ok("response" to "No uploaded video ${f["image"]} in example-face-bucket", "error" to true)
            // pictures (weather icons, feed tiles) go out as octet-stream: the test JVM's URL.content turns image/png
            // into an AWT image source, where Android hands the app the stream it reads
            else -> data["pictures"].asJsonObject.str(r.path)
                ?.let { Reply(200, null, mapOf("Content-Type" to "application/octet-stream"), Base64.getDecoder().decode(it)) }
                ?: fail(404, "No such endpoint: ${r.path}")
        }
    }

    /** S3, virtual-host style: HEAD bucket (the SDK asks for the bucket's region first) and PutObject. */
    fun s3(r: Req): Reply {
        // This only checks that the Authorization header contains the configured access key. S3
        // verifies the request signature and answers a bad one with SignatureDoesNotMatch. Errors
        // here also come back as JSON rather than S3's XML error document.
        if (!r.auth.contains(app.str("access_key")!!)) return fail(403, "InvalidAccessKeyId")
        // Every HEAD gets 200 and us-east-1, whatever the path. S3 reports the bucket's actual
        // region and answers HEAD on a missing object with 404.
        if (r.method == "HEAD") return Reply(200, null, mapOf("x-amz-bucket-region" to "us-east-1"))
        // Every other method is refused here, GET and DELETE included, though S3 serves GetObject
        // and DeleteObject.
        if (r.method != "PUT") return fail(405, "MethodNotAllowed")
        objects[r.path.removePrefix("/")] = r.body
        val md5 = MessageDigest.getInstance("MD5").digest(r.body).joinToString("") { "%02x".format(it) }
        return Reply(200, null, mapOf("ETag" to "\"$md5\""))
    }

    /** The weather of the place in data.json nearest to the coordinates sent; its icon, when it has one, is served here. */
    private fun weather(lat: Double?, lng: Double?): Reply {
        if (lat == null || lng == null) return fail(400, "Latitude and longitude are required")
        val place = data["weather"].asJsonArray.objects().minByOrNull { Math.hypot(it["lat"].asDouble - lat, it["lng"].asDouble - lng) }!!
        return ok(*listOf("weather", "temp", "temp_min", "temp_max", "name", "desc").map { it to place.str(it) }.toTypedArray(),
            "date" to now("yyyy-MM-dd"), "query" to "$lat,$lng",
            "android_url" to place.str("icon")?.let { "https://portal.campus.example/weather/icons/$it.png" })
    }

    private fun issueBook(barcode: String?, card: String?): Reply {
        val u = user(card) ?: return ok("error" to true, "reason" to "Unknown card $card")
        val name = data["books"].asJsonObject.str(barcode ?: "") ?: return ok("error" to true, "reason" to "Unknown book $barcode")
        issued[barcode!!]?.let { return ok("error" to true, "reason" to "Already issued to ${it["issuedTo"]}", "name" to name) }
        val loan = mapOf("name" to name, "issueDate" to now("yyyy-MM-dd"), "dueDate" to now("yyyy-MM-dd", 14), "issuedTo" to fullName(u))
        issued[barcode] = loan
        return ok("error" to false, "reason" to "Issued", "userPhoto" to u.str("photo_data"), *loan.toList().toTypedArray())
    }

    /** ?route=1: routes, stoppages and vehicles; ?update=<route id|all>: vehicle positions. Each update poll moves the vehicles. */
    private fun transport(q: Map<String, String>): Reply {
        val t = data["transport"].asJsonObject
        val routes = t["routes"].asJsonArray.objects()
        fun vehicles(routeId: String?) = t["vehicles"].asJsonArray.objects().filter { routeId == null || it.str("route_id") == routeId }.map { v ->
            val to = routes.first { it.str("route_id") == v.str("route_id") }.str("destination_position")!!.split("&").map { it.toDouble() }
            val from = t.str("source_position")!!.split("&").map { it.toDouble() }
            val k = (tick + v["offset"].asInt) % 20 / 20.0
            mapOf("vehicle_id" to v.str("vehicle_id"), "vehicle_name" to v.str("vehicle_name"), "vehicle_mobile" to v.str("vehicle_mobile"),
                "latitude" to "%.6f".format(Locale.US, from[0] + (to[0] - from[0]) * k),
                "longitude" to "%.6f".format(Locale.US, from[1] + (to[1] - from[1]) * k), "main_route_id" to v.str("route_id"))
        }
        q["update"]?.let { tick++; return ok("data" to vehicles(it.takeIf { it != "all" })) }
        return ok("source_position" to t["source_position"], "data" to routes.map { r -> r.deepCopy().apply { add("vehicles", gson.toJsonTree(vehicles(r.str("route_id")))) } })
    }

    /** event_type 1 (new): guests, the tree kinds and the regions; 0 (old): guests, the tagged trees and the regions. */
    private fun geoLists(eventType: String?): Reply {
        val trees = if (eventType == "1") geo["trees"] else gson.toJsonTree(tags.map { tag ->
            fun name(list: String, id: String) = geo[list].asJsonArray.objects().firstOrNull { it.str("id") == tag.str(id) }?.str("name")
            mapOf("id" to tag.str("tree_id"), "name" to name("trees", "tree_id"), "event_id" to tag.str("event_id"),
                "event_name" to tag.str("event_name"), "geo_guest_id" to tag.str("guest_id"), "region_id" to tag.str("region_id"),
                "region_name" to name("tree_regions", "region_id"), "latitude" to tag.str("latitude"), "longitude" to tag.str("longitude"))
        })
        return ok("error" to false, "status" to 1, "guests" to geo["guests"], "trees" to trees, "tree_regions" to geo["tree_regions"])
    }

    private fun geoTag(f: Map<String, String>): Reply {
        fun known(list: String, id: String?) = geo[list].asJsonArray.objects().any { it.str("id") == id }
        if (f["latitude"]?.toDoubleOrNull() == null || f["longitude"]?.toDoubleOrNull() == null) return ok("error" to true, "error_message" to "No location")
        if (f["event_type"] == "0") {
            val tag = tags.firstOrNull { it.str("event_id") == f["geo_guest_event_id"] } ?: return ok("error" to true, "error_message" to "Unknown event")
            listOf("latitude", "longitude", "tree_photo").forEach { tag.addProperty(it, f[it]) }
            return ok("error" to false, "event_id" to tag.str("event_id"))
        }
        if (!known("trees", f["geo_tree_id"]) || !known("guests", f["geo_guest_id"]) || !known("tree_regions", f["geo_tree_region_id"]))
            return ok("error" to true, "error_message" to "Unknown tree, guest or region")
        val id = ((tags.maxOfOrNull { it.str("event_id")!!.toInt() } ?: 0) + 1).toString()
        tags.add(obj("event_id" to id, "tree_id" to f["geo_tree_id"], "guest_id" to f["geo_guest_id"], "region_id" to f["geo_tree_region_id"],
            "event_name" to f["event_name"], "latitude" to f["latitude"], "longitude" to f["longitude"], "tree_photo" to f["tree_photo"]))
        return ok("error" to false, "event_id" to id)
    }

    /** The Attendance screen's upload: the first mark of a day is the morning one (today's lectures), the next the evening one. */
    private fun markAttendance(f: Map<String, String>): Reply {
        val u = data["users"].asJsonObject.entrySet().firstOrNull { (name, u) ->
            name == f["employee_number"] || name == f["admission_no"] || (f["student_id"] != null && u.asJsonObject.str("student_id") == f["student_id"])
        } ?: return ok("status" to "0", "lecture_status" to "Unknown user")
        if (f["mydata"].isNullOrEmpty() || f["location"]?.split("&")?.take(2)?.all { it.toDoubleOrNull() != null } != true)
            return ok("status" to "0", "lecture_status" to "Photo and location are required")
        val done = marks.getOrPut(u.key) { ArrayList() }
        val previous = done.lastOrNull()
        done.add(now("yyyy-MM-dd HH:mm"))
        val morning = previous == null || previous.take(10) != now("yyyy-MM-dd")
        val lectures = u.value.asJsonObject["timetable"].asJsonArray
        return ok("status" to "1", "is_morning" to morning, "is_evening" to !morning, "lectures" to lectures,
            "previous_time" to (previous?.let { "Last marked $it" } ?: "First attendance"), "lecture_status" to "Lectures today: ${lectures.size()}")
    }

    /** Body: a JSON array (or {"data": array}) of {exam_id, room_detail_id, admission_no or student_id, attendance_status}. */
    private fun submitMarks(body: com.google.gson.JsonElement): Reply {
        val list = (if (body.isJsonObject) body.asJsonObject["data"] else body)?.asJsonArray ?: JsonArray()
        var updated = 0
        for (m in list.objects()) for (exam in rooms.objects().flatMap { it["room_exams"].asJsonArray.objects() })
            for (s in exam["student_exam_seatings"].asJsonArray.objects())
                if (s.str("exam_id") == m.str("exam_id") && s.str("room_detail_id") == m.str("room_detail_id") &&
                    (s.str("admission_no") == m.str("admission_no") || s.str("student_id") == m.str("student_id"))) {
                    s.addProperty("attendance_status", m.str("attendance_status")); updated++
                }
        return ok("status" to if (updated > 0) "1" else "0", "error" to (updated == 0), "updated" to updated,
            "response" to if (updated > 0) "Attendance saved for $updated seatings" else "No matching seatings")
    }
}
