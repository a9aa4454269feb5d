/*
 * Compresses outgoing request bodies with gzip and marks them with a Content-Encoding header.
 * intercept lets requests with no body, or with an encoding already declared, pass through
 * unchanged. Otherwise it wraps the body in GzipRequestBody, which streams the original body
 * through a GzipSink when OkHttp writes it.
 */
package app.backend

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.Response
import okio.BufferedSink
import okio.GzipSink
import okio.buffer

/**
 * An interceptor that applies gzip to the request body.
 */
class GzipRequestInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        // Skipping requests that already carry Content-Encoding keeps a body from being compressed
        // twice.
        if (originalRequest.body == null || originalRequest.header("Content-Encoding") != null) {
            return chain.proceed(originalRequest)
        }

        val compressedRequest = originalRequest.newBuilder()
            .header("Content-Encoding", "gzip")
            .method(originalRequest.method, gzipBody(originalRequest.body))
            .build()
        return chain.proceed(compressedRequest)
    }

    /**
     * The !! cannot fail here, because intercept returns early when the body is null.
     */
    private fun gzipBody(body: RequestBody?): RequestBody = GzipRequestBody(body!!)

    private class GzipRequestBody(private val delegate: RequestBody) : RequestBody() {
        override fun contentType(): MediaType? = delegate.contentType()

        // With a length of -1, OkHttp cannot send a Content-Length header for this body.
        override fun contentLength(): Long = -1L // Unknown content length due to gzip

        override fun writeTo(sink: BufferedSink) {
            val gzipSink = GzipSink(sink).buffer()
            delegate.writeTo(gzipSink)
            // Closing the gzip sink writes the gzip trailer; without it the compressed body would
            // be incomplete.
            gzipSink.close()
        }
    }
}
