package io

import java.io.EOFException
import okio.BufferedSource

/** Reads UTF-8 lines from an okio source. */
class LineSource(private val source: BufferedSource) {

    /** The next line without its line break; EOFException when none ends within [limit] bytes. */
    @Throws(EOFException::class)
    fun readLine(limit: Long): String = source.readUtf8LineStrict(limit)
}
