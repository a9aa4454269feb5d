/*
 * Thin wrapper around okhttp's Headers.Builder; the file-wide suppression lets it call the
 * library's internal addLenient, and build returns okhttp's own Headers.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package http

import okhttp3.Headers

/** A header block as okhttp's Headers, built from raw header lines. */
object HeaderList {
    class Builder {
        private val headers = Headers.Builder()

        /** Adds a raw line leniently, as okhttp's own reader does (a line without ':' gets an empty name). */
        fun addLine(line: String) = apply { headers.addLenient(line) }

        fun build(): Headers = headers.build()
    }
}
