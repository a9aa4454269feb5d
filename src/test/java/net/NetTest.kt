/*
 * Tests HTTP/1 pieces against real inputs: HeaderReader parsing a header block from a LineSource,
 * the request-body rules of HttpMethod, and CallServerInterceptor talking over a socket to
 * MockWebServer. send builds okhttp's internal chain by hand from bridge, connect and then the
 * project's CallServerInterceptor, which therefore writes the request and reads the response
 * through the call's exchange. The server starts on its first url() call and serves its queued
 * responses in order.
 */
package net

import io.LineSource
import java.io.EOFException
import java.net.ProtocolException
import net.http.CallServerInterceptor
import net.http.HttpMethod
import net.http1.HeaderReader
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.internal.connection.ConnectInterceptor
import okhttp3.internal.connection.RealCall
import okhttp3.internal.http.BridgeInterceptor
import okhttp3.internal.http.RealInterceptorChain
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class NetTest {

    @Test
    fun readsAHeaderBlockWithinOneSharedLimit() {
        // "A: 1" is trimmed to value "1", "B:2" needs no space, and a line with no colon becomes
        // an empty name with the whole line as its value. The blank line ends the block and leaves
        // "body" unread in the source.
        val source = Buffer().writeUtf8("A: 1\r\nB:2\r\nno-colon\r\n\r\nbody")
        val headers = HeaderReader(LineSource(source)).readHeaders()
        assertEquals(listOf("A" to "1", "B" to "2", "" to "no-colon"), headers.toList())
        assertEquals("body", source.readUtf8())

        // Each line is 3 + 99_997 = 100_000 characters plus CRLF, and the limit is shared across
        // the whole block, so the three lines together overrun it and reading fails with
        // EOFException.
        val line = "X: " + "a".repeat(99_997) + "\r\n"
        val tooLong = Buffer().writeUtf8(line + line + line + "\r\n")
        assertThrows(EOFException::class.java) { HeaderReader(LineSource(tooLong)).readHeaders() }
    }

    @Test
    fun httpMethodRules() {
        assertFalse(HttpMethod.permitsRequestBody("GET") || HttpMethod.permitsRequestBody("HEAD"))
        // DELETE and PROPFIND may carry a body, but DELETE does not require one.
        assertTrue(HttpMethod.permitsRequestBody("DELETE") && HttpMethod.permitsRequestBody("PROPFIND"))
        assertTrue(listOf("POST", "PUT", "PATCH", "PROPPATCH", "REPORT").all(HttpMethod::requiresRequestBody))
        assertFalse(HttpMethod.requiresRequestBody("DELETE"))
        assertTrue(HttpMethod.isPropFind("PROPFIND") && !HttpMethod.isNotPropFind("PROPFIND"))
        assertTrue(HttpMethod.isNotPropFind("GET") && !HttpMethod.isPropFind("GET"))
    }

    private val server = MockWebServer()
    private val client = OkHttpClient()

    /** okhttp's network chain with the interceptor in place of okhttp's last one. */
    private fun send(request: Request): Response {
        val call = client.newCall(request) as RealCall
        // The call must enter the network exchange before the chain runs, so that
        // ConnectInterceptor can open an exchange on it.
        call.enterNetworkInterceptorExchange(request, true)
        val interceptors =
            listOf(BridgeInterceptor(client.cookieJar), ConnectInterceptor, CallServerInterceptor(false))
        // The chain starts at index 0 with no exchange yet, and the three 10_000 values are the
        // connect, read and write timeouts in milliseconds.
        return RealInterceptorChain(call, interceptors, 0, null, request, 10_000, 10_000, 10_000)
            .proceed(request)
    }

    @Test
    fun writesTheRequestAndReadsTheResponseThroughTheExchange() {
        server.enqueue(MockResponse().setBody("ok"))
        // EXPECT_CONTINUE makes the server send 100 Continue only when the request carries Expect:
        // 100-continue, which the second request below does.
        server.enqueue(MockResponse().setBody("continued").setSocketPolicy(SocketPolicy.EXPECT_CONTINUE))
        val post = Request.Builder().url(server.url("/trip")).post("hello".toRequestBody()).build()
        assertEquals("ok", send(post).body!!.string())
        assertEquals("hello", server.takeRequest().body.readUtf8())

        // With the header, the interceptor waits for the 100 response before writing the body, and
        // the server still receives "hello".
        val expecting = post.newBuilder().header("Expect", "100-continue").build()
        assertEquals("continued", send(expecting).body!!.string())
        assertEquals("hello", server.takeRequest().body.readUtf8())
    }

    @Test
    fun skipsAnUnaskedContinueAndRejectsA204WithABody() {
        // CONTINUE_ALWAYS sends a 100 Continue nobody asked for; the interceptor must skip it and
        // return the final 200 with its body.
        server.enqueue(MockResponse().setBody("after 100").setSocketPolicy(SocketPolicy.CONTINUE_ALWAYS))
        // A 204 response must not carry a body, so reading this one throws ProtocolException.
        server.enqueue(MockResponse().setResponseCode(204).setBody("x"))
        val get = Request.Builder().url(server.url("/")).build()
        val response = send(get)
        assertEquals(200, response.code)
        assertEquals("after 100", response.body!!.string())
        assertThrows(ProtocolException::class.java) { send(get) }
    }
}
