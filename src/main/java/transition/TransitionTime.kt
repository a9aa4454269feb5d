package transition

import android.os.SystemClock
import com.google.android.gms.location.ActivityTransitionEvent
import java.util.concurrent.TimeUnit

/** The wall-clock time of the transition, from its elapsed-realtime stamp. */
fun ActivityTransitionEvent.getTransitionTimeMillis(): Long =
    System.currentTimeMillis() - (SystemClock.elapsedRealtime() - TimeUnit.NANOSECONDS.toMillis(elapsedRealTimeNanos))
