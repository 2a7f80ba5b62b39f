/*
 * Checks that a GsonRequest queued through VolleySingleton turns a JSON reply into an UpdateData
 * object, and that an unparsable body or an HTTP error reaches the error listener instead. Before
 * each test a local HttpServer on a free port serves three paths, and it is stopped after the
 * test. fetch queues one GET request, waits until either listener has run, and returns the data
 * and the error as a pair in which at most one is set.
 */
package com.symeNix.sunny.shoolini.Singelton

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.symeNix.sunny.shoolini.DataObject.UpdateData
import com.symeNix.sunny.shoolini.idleUntil
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class GsonRequestTest {
    private lateinit var server: HttpServer

    @Before
    fun startServer() {
        // Port 0 lets the system pick a free port, which fetch reads back from server.address. A
        // backlog of 0 means the system default.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/update") { ex ->
            val body = """{"data":[{"vehicle_id":"7","vehicle_name":"Bus 7","latitude":"30.86","longitude":"77.12","vehicle_mobile":null,"main_route_id":"1"}]}""".toByteArray()
            // The content length is sent before the body is written. Closing the body through use
            // ends the exchange.
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        server.createContext("/broken") { ex ->
            val body = "<html>not json</html>".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        // A 404 status with a two-byte body, so Volley gets a real error response that carries a
        // status code.
        server.createContext("/missing") { ex -> ex.sendResponseHeaders(404, 2); ex.responseBody.use { it.write("no".toByteArray()) } }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    private fun fetch(path: String): Pair<UpdateData?, VolleyError?> {
        var data: UpdateData? = null
        var error: VolleyError? = null
        // Both listeners set done, so the wait ends on success or on failure.
        var done = false
        val url = "http://127.0.0.1:${server.address.port}$path"
        VolleySingleton.getInstance(RuntimeEnvironment.getApplication()).addToRequestQueue(
            GsonRequest(Request.Method.GET, url, UpdateData::class.java,
                Response.Listener { data = it; done = true }, Response.ErrorListener { error = it; done = true }))
        // Blocks through idleUntil until a listener has answered, passing it a description and a
        // 10_000 limit.
        idleUntil("an answer from $url", 10_000) { done }
        return data to error
    }

    @Test
    fun parsesTheReplyIntoItsClass() {
        val (data, error) = fetch("/update")
        assertNull(error)
        assertEquals("Bus 7", data!!.data[0].vehicle_name)
        // A JSON null in the reply stays null in the parsed object rather than becoming a string.
        assertNull(data.data[0].vehicle_mobile)
    }

    @Test
    fun passesParseAndHttpErrorsToTheErrorListener() {
        // A 200 reply whose body is not JSON still goes to the error listener, as a ParseError.
        assertTrue(fetch("/broken").second is com.android.volley.ParseError)
        // A 404 also goes to the error listener, and its networkResponse keeps the status code.
        assertEquals(404, fetch("/missing").second!!.networkResponse.statusCode)
    }
}
