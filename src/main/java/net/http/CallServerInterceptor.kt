/*
 * Final step of an okhttp interceptor chain: it drives the chain's Exchange to write the request
 * and read the response. Control runs through the request headers, then the body (with
 * 100-continue and duplex variants) and finishRequest. Next come the response head, with at most
 * one 100 skipped, and the body. Last come the connection-close and 204/205 checks. The chain must
 * be a RealInterceptorChain with a non-null exchange, or the cast or !! throws.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package net.http

import java.net.ProtocolException
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.internal.EMPTY_RESPONSE
import okhttp3.internal.http.RealInterceptorChain
import okio.buffer

/**
 * Writes the request through the chain's exchange and builds the network response from what it
 * reads back.
 */
class CallServerInterceptor(
    private val forWebSocket: Boolean,
): Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val realChain = chain as RealInterceptorChain
        val exchange = realChain.exchange!!
        val userRequest = realChain.request()
        val requestBody = userRequest.body
        // The time is captured before anything is written, so the sent time covers the whole
        // request write.
        val now = System.currentTimeMillis()

        exchange.writeRequestHeaders(userRequest)

        var invokeStartEvent = true
        var responseBuilder: Response.Builder? = null
        // Requests whose method permits no body, and requests with no body, take noRequestBody and
        // send headers only.
        if (HttpMethod.permitsRequestBody(userRequest.method) && requestBody != null) {
            // With Expect: 100-continue, a non-null builder from readResponseHeaders(true) means the
            // body is never written.
            if ("100-continue".equals(userRequest.header("Expect"), ignoreCase = true)) {
                // The headers are flushed so the server can answer the Expect before any body
                // bytes go out.
                exchange.flushRequest()
                // A null builder means the server agreed to continue, and the body is written
                // below.
                responseBuilder = exchange.readResponseHeaders(true)
                exchange.responseHeadersStart()
                invokeStartEvent = false
            }
            if (responseBuilder == null) {
                // When isDuplex() is true, the sink is not closed here, and exchange.finishRequest() is
                // skipped below.
                if (requestBody.isDuplex()) {
                    exchange.flushRequest()
                    requestBody.writeTo(exchange.createRequestBody(userRequest, true).buffer())
                } else {
                    val buffer = exchange.createRequestBody(userRequest, false).buffer()
                    requestBody.writeTo(buffer)
                    buffer.close()
                }
            } else {
                exchange.noRequestBody()
                // A non-multiplexed connection that skipped a body it announced gets no further
                // exchanges; a multiplexed one keeps serving other streams.
                if (!exchange.connection.isMultiplexed) {
                    exchange.noNewExchangesOnConnection()
                }
            }
        } else {
            exchange.noRequestBody()
        }

        if (requestBody == null || !requestBody.isDuplex()) {
            exchange.finishRequest()
        }

        if (responseBuilder == null) {
            // The !! assumes that a null builder comes only from the expect-continue read, never
            // from this one.
            responseBuilder = exchange.readResponseHeaders(false)!!
            if (invokeStartEvent) {
                exchange.responseHeadersStart()
                invokeStartEvent = false
            }
        }

        // receivedResponseAtMillis marks when the response head was read, before any body bytes.
        var networkResponse = responseBuilder
            .request(userRequest)
            .handshake(exchange.connection.handshake())
            .sentRequestAtMillis(now)
            .receivedResponseAtMillis(System.currentTimeMillis())
            .build()
        var code = networkResponse.code
        // A single 100 response is discarded, and the next response head replaces it.
        if (code == 100) {
            // Example: a 100 followed by a 200 gives a response with code 200 and the times of the
            // second read.
            responseBuilder = exchange.readResponseHeaders(false)!!
            if (invokeStartEvent) {
                exchange.responseHeadersStart()
            }
            networkResponse = responseBuilder
                .request(userRequest)
                .handshake(exchange.connection.handshake())
                .sentRequestAtMillis(now)
                .receivedResponseAtMillis(System.currentTimeMillis())
                .build()
            code = networkResponse.code
        }

        exchange.responseHeadersEnd(networkResponse)

        // The fresh builder keeps the request, handshake and times already set; only the body is
        // added.
        responseBuilder = networkResponse.newBuilder()

        // A 101 on a web socket gets EMPTY_RESPONSE as its body instead of exchange.openResponseBody().
        val networkResponseBody = if (forWebSocket && code == 101)
            EMPTY_RESPONSE
        else exchange.openResponseBody(networkResponse)

        val response = responseBuilder
            .body(networkResponseBody)
            .build()
        // A Connection: close header on either the request or the response triggers noNewExchangesOnConnection().
        if ("close".equals(response.request.header("Connection"), ignoreCase = true) ||
            "close".equals(response.header("Connection"), ignoreCase = true)
        ) {
            exchange.noNewExchangesOnConnection()
        }
        // A 204 or 205 with a positive length is rejected. An unknown length counts as -1 and
        // passes.
        if ((code == 204 || code == 205) &&
            (response.body?.contentLength() ?: -1L) > 0L) {
            throw ProtocolException(
                "HTTP $code had non-zero Content-Length: ${
                    response.body?.contentLength()
                }"
            )
        }
        return response
    }
}
