/*
 * Implements the GoogleApiClient-style FusedLocationApi on top of LocationClient. getLastLocation
 * turns the asynchronous, task-based call into a blocking one: it sends the request, attaches a
 * listener that fills an AtomicReference and counts down a latch, then waits up to 30 seconds. The
 * update methods wrap their arguments in operation objects and hand them to client.execute, which
 * returns a PendingResult<Status>. createTask gives such operations a TaskCompletionSource whose
 * completion is reported back to the operation's ResultHolder.
 */
package app.location;

import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.common.api.internal.ListenerHolders;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.location.LastLocationRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import locationapi.FusedLocationApi;

public final class FusedLocationImpl implements FusedLocationApi {

    @Override
    public final Location getLastLocation(GoogleApiClient client) {
        Preconditions.checkArgument(client != null, "GoogleApiClient parameter is required.");
        // The client registered under CLIENT_KEY is cast to LocationClient, so it has to be one.
        LocationClient service = (LocationClient) client.getClient(LocationServices.CLIENT_KEY);
        // BlockingLocationListener receives both this reference and the latch; the value read
        // after a successful await is whatever it stored here.
        AtomicReference reference = new AtomicReference();
        CountDownLatch latchPendingResult = new CountDownLatch(1);
        TaskCompletionSource taskSource = new TaskCompletionSource();
        try {
            LastLocationRequest request =
                    new LastLocationRequest.Builder()
                            .build();
            service.getLastLocation(request, taskSource);
        } catch (Exception e) {
            // A failure while issuing the request yields null instead of an exception.
            return null;
        }
        // The listener is attached only after the request is sent. The Tasks API still runs a
        // listener added to a task that has already completed, so an early result is not lost.
        taskSource.getTask()
                .addOnCompleteListener(new BlockingLocationListener(
                        reference, latchPendingResult
                ));
        boolean wasInterrupted = false;
        try {
            // The deadline is fixed once, so repeated interrupts shrink the remaining wait instead
            // of restarting it. For example, an interrupt after 10 seconds leaves about 20
            // seconds.
            long remainingNanos = TimeUnit.SECONDS.toNanos(30);
            long deadline = System.nanoTime() + remainingNanos;
            while (true) {
                try {
                    // Will block for at most 30 seconds
                    boolean await = latchPendingResult.await(remainingNanos, TimeUnit.NANOSECONDS);
                    if (wasInterrupted) {
                        // Restore the interrupt status swallowed while waiting
                        Thread.currentThread().interrupt();
                    }
                    // A timeout returns null, the same as a request that could not be sent.
                    if (!await) {
                        return null;
                    }
                    return (Location) reference.get();
                } catch (InterruptedException e) {
                    // The interrupt is remembered rather than rethrown, and the loop waits again
                    // for the time left before the deadline.
                    wasInterrupted = true;
                    remainingNanos = deadline - System.nanoTime();
                }
            }
        } catch (Throwable th) {
            // Any other throwable still restores a remembered interrupt before it propagates.
            if (wasInterrupted) {
                Thread.currentThread().interrupt();
            }
            throw th;
        }
    }

    @Override
    public final PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        Looper myLooper = Looper.myLooper();
        // Listener callbacks are posted on the calling thread's Looper. Looper.myLooper is null on
        // a thread without one, which makes this check throw.
        Preconditions.checkNotNull(myLooper, "invalid null looper");
        ListenerHolder listenerHolder =
                ListenerHolders.createListenerHolder(listener, myLooper, LocationListener.class.getSimpleName());
        RequestLocationUpdatesOp op =
                new RequestLocationUpdatesOp(this, client, listenerHolder, request);
        return client.execute(op);
    }

    @Override
    public final PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        // Unlike requestLocationUpdates, no Looper or holder is needed here; the listener itself
        // is passed to RemoveLocationOp.
        RemoveLocationOp op =
                new RemoveLocationOp(this, client, listener);
        return client.execute(op);
    }

    /**
     * Returns a new source whose task reports its outcome to the given ResultHolder through
     * StatusTaskListener when it completes.
     */
    static TaskCompletionSource createTask(BaseImplementation.ResultHolder client) {
        TaskCompletionSource source = new TaskCompletionSource();
        source.getTask()
                .addOnCompleteListener(new StatusTaskListener(client));
        return source;
    }
}
