/*
 * Tests three small helpers. TimeSpan turns its millisecond bounds into Timestamps only on
 * resolve. CountingOutputStream counts whatever lengths a subclass reports through addBytes.
 * EmitterHolder.emitter drives a FlowCollector directly with a continuation.
 */
package app

import app.flow.EmitterHolder
import app.io.counting.CountingOutputStream
import app.time.span.TimeSpan
import app.time.span.Timestamp
import java.io.ByteArrayOutputStream
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.flow.FlowCollector
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class HelpersTest {

    @Test
    fun timeSpanResolvesItsTimestamps() {
        val span = TimeSpan(1_000L, 2_000L)
        assertNull(span.start)
        span.resolve()
        assertEquals(Timestamp.of(1_000L), span.start)
        assertEquals(Timestamp.of(2_000L), span.end)
    }

    @Test
    fun countsWhatTheSubclassWrites() {
        val out = ByteArrayOutputStream()
        val stream = object : CountingOutputStream() {
            override fun write(b: ByteArray, off: Int, len: Int) {
                out.write(b, off, len)
                addBytes(len.toLong())
            }
            // flush reports -1 to addBytes, so the final count also shows how a negative report is
            // handled.
            override fun flush() = addBytes(-1)
        }
        // 0x1FF lands in out as the single byte -1, so only the low eight bits pass through
        // write(Int).
        stream.write(0x1FF)
        stream.write(byteArrayOf(1, 2, 3))
        stream.flush()
        assertArrayEquals(byteArrayOf(-1, 1, 2, 3), out.toByteArray())
        val count = CountingOutputStream::class.java.getDeclaredField("count").apply { isAccessible = true }
        assertEquals(4L, count.getLong(stream))
    }

    @Test
    fun emitterEmitsIntoACollector() {
        // The continuation ignores its result; it only lets emitter be called outside a coroutine.
        val done = Continuation<Unit>(EmptyCoroutineContext) {}
        val collected = mutableListOf<Any?>()
        // A collector that returns at once makes emitter answer Unit, with 7 already collected
        // when it returns.
        assertEquals(Unit, EmitterHolder.emitter(FlowCollector { collected += it }, 7, done))
        assertEquals(listOf<Any?>(7), collected)
        // A collector that suspends hands back the suspension marker.
        val suspending = FlowCollector<Any?> { suspendCoroutine<Unit> { } }
        assertSame(COROUTINE_SUSPENDED, EmitterHolder.emitter(suspending, 8, done))
    }
}
