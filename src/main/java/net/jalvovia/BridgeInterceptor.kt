package net.jalvovia

import java.net.ProtocolException
import jc.e0_2
import jc.x_2
import kc.b_2
import xc.q_2

/**
 * Writes the request through the chain's exchange and builds the network response from what it
 * reads back.
 */
class BridgeInterceptor(
    private val forWebSocket: Boolean,
): x_2 {

    override fun a(chain: x_2.a_2): e0_2 {
        val realChain = chain as RealInterceptorChain
        val exchange = realChain.exchange()!!
        val userRequest = realChain.request()
        val requestBody = userRequest.a()
        // The time is captured before anything is written, so the sent time covers the whole
        // request write.
        val now = System.currentTimeMillis()

        exchange.t(userRequest)

        var sink = true
        var responseBuilder: e0_2.a_2? = null
        if (HttpMethod.permitsRequestBody(userRequest.g()) && requestBody != null) {
            // With Expect: 100-continue, a non-null builder from p(true) means the body is never
            // written.
            if ("100-continue".equals(userRequest.d("Expect"), ignoreCase = true)) {
                exchange.f()
                responseBuilder = exchange.p(true)
                exchange.r()
                sink = false
            }
            if (responseBuilder == null) {
                // When e() is true, the sink is not closed here, and exchange.e() is skipped
                // below.
                if (requestBody.e()) {
                    exchange.f()
                    requestBody.g(q_2.a(exchange.c(userRequest, true)))
                } else {
                    val buffer = q_2.a(exchange.c(userRequest, false))
                    requestBody.g(buffer)
                    buffer.close()
                }
            } else {
                exchange.n()
                if (!exchange.h().w()) {
                    exchange.m()
                }
            }
        } else {
            exchange.n()
        }

        if (requestBody == null || !requestBody.e()) {
            exchange.e()
        }

        if (responseBuilder == null) {
            responseBuilder = exchange.p(false)!!
            if (sink) {
                exchange.r()
                sink = false
            }
        }

        var networkResponse = responseBuilder
            .r(userRequest)
            .i(exchange.h().s())
            .s(now)
            .q(System.currentTimeMillis())
            .c()
        var code = networkResponse.e()
        // A single 100 response is discarded, and the next response head replaces it.
        if (code == 100) {
            responseBuilder = exchange.p(false)!!
            if (sink) {
                exchange.r()
            }
            networkResponse = responseBuilder
                .r(userRequest)
                .i(exchange.h().s())
                .s(now)
                .q(System.currentTimeMillis())
                .c()
            code = networkResponse.e()
        }

        exchange.q(networkResponse)

        responseBuilder = networkResponse.p()

        // A 101 on a web socket gets b_2.c as its body instead of exchange.o().
        val networkResponseBody = if (forWebSocket && code == 101)
            b_2.c
        else exchange.o(networkResponse)

        val response = responseBuilder
            .b(networkResponseBody)
            .c()
        // A Connection: close header on either the request or the response triggers exchange.m().
        if ("close".equals(response.y().d("Connection"), ignoreCase = true) ||
            "close".equals(response.k("Connection"), ignoreCase = true)
        ) {
            exchange.m()
        }
        // A 204 or 205 with a positive length is rejected. An unknown length counts as -1 and
        // passes.
        if ((code == 204 || code == 205) &&
            (response.a()?.c() ?: -1L) > 0L) {
            throw ProtocolException(
                "HTTP $code had non-zero Content-Length: ${
                    response.a()?.c()
                }"
            )
        }
        return response
    }
}
