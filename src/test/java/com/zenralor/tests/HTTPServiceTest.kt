/*
 * Runs HTTPService.httpRequest against a JDK HttpServer on a free loopback port. It checks how a
 * success, a server error status and a refused connection reach the response object.
 */
package com.zenralor.tests

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import com.zenralor.microbot.HTTPService
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** HTTPService against a local server on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class HTTPServiceTest {
    /**
     * Port 0 lets the system choose a free port; url() reads it back from the bound address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val seen = ArrayList<String?>()

    private fun serve(status: Int) {
        // Every path is answered with the given status and a JSON body that echoes the request
        // path.
        server.createContext("/") { exchange ->
            seen.add(exchange.requestHeaders.getFirst("Authorization"))
            val body = "{\"path\":\"${exchange.requestURI.path}\"}".toByteArray()
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    /** The request's outcome: "respond: …" or "error: …", once it has reached the main looper where it goes there. */
    private fun request(url: String): String {
        val done = CountDownLatch(1)
        var outcome = ""
        HTTPService.httpRequest(url, "POST", "app", "token", "{}", object : HTTPService.HTTPResponse {
            override fun respond(response: String) { outcome = "respond: $response"; done.countDown() }
            override fun error(error: Error) { outcome = "error: ${error.message}"; done.countDown() }
        })
        // Each round runs the main looper's posted work, then waits up to 25 ms, so waiting ends
        // after about 5 s; if no answer came, outcome stays empty.
        for (i in 1..200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done.await(25, TimeUnit.MILLISECONDS)) break
        }
        return outcome
    }

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    @Test
    fun okRespondsWithTheBody() {
        serve(200)
        assertEquals("respond: {\"path\":\"/gadgets\"}", request(url("/gadgets")))
        assertEquals("respond: {\"path\":\"/gadgets.json\"}", request(url("/gadgets.json")))
        // The test expects the Bearer header on the first request only.
        assertEquals(listOf("Bearer token", null), seen)
    }

    @Test
    fun anotherStatusIsAnError() {
        serve(500)
        assertEquals("error: Server error", request(url("/gadgets")))
    }

    @Test
    fun noServerIsAnError() {
        // The URL is taken while the server is bound. After the server stops, nothing listens on
        // that port, and the test expects the same error text as for status 500.
        val closed = url("/gadgets")
        server.start()
        server.stop(0)
        assertEquals("error: Server error", request(closed))
    }
}
