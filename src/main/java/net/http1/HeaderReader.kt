package net.http1

import http.HeaderList
import io.LineSource
import java.io.EOFException

/**
 * Reads a sequence of lines as a header block.
 */
class HeaderReader(private val source: LineSource) {

    /** Number of characters that may still be read; each line read counts against it. */
    private var headerLimit: Long = 262144

    companion object

    /** Reads headers up to the first blank line.  */
    @Throws(EOFException::class)
    fun readHeaders() = HeaderList.Builder().apply {
        // parse the result headers until the first blank line
        while (true) {
            val line = readLine()
            // The blank line ends the block and is not added.
            if (line.isEmpty()) break
            addLine(line)
        }
    }.build()

    @Throws(EOFException::class)
    fun readLine(): String {
        // Every line draws down one shared limit for the whole header block: after a 100-character
        // line, 262044 remain.
        val line = source.readLine(headerLimit).also { headerLimit -= it.length }
        return line
    }
}
