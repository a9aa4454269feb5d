package app.location;

import android.location.Location;
import android.os.Looper;

import app.common.Preconditions;
import app.locationapi.FusedLocationApi;
import app.locationapi.LastLocationRequest;
import app.locationapi.LocationListener;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.f_2;
import com.google.android.gms.common.api.internal.e_2;
import com.google.android.gms.common.api.internal.k_2;
import com.google.android.gms.common.api.internal.l_2;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Fused location API built on the LocationClient that is registered under
 * LocationServices.CLIENT_KEY.
 */
public final class FusedLocationImpl implements FusedLocationApi {

    @Override
    public final Location getLastLocation(GoogleApiClient client) {
        // Blocks the calling thread for up to 30 seconds. Returns null if the request cannot be
        // issued or no result arrives in time.
        Preconditions.checkArgument(client != null, "GoogleApiClient parameter is required.");
        LocationClient service = (LocationClient) client.h(LocationServices.CLIENT_KEY);
        AtomicReference reference = new AtomicReference();
        CountDownLatch latchPendingResult = new CountDownLatch(1);
        TaskCompletionSource taskSource = new TaskCompletionSource();
        try {
            LastLocationRequest request =
                    new LastLocationRequest.Builder()
                            .build();
            service.getLastLocation(request, taskSource);
        } catch (Exception e) {
            return null;
        }
        // The listener is attached after the request is issued. A task that has already completed
        // still notifies a newly added listener.
        taskSource.getTask()
                .addOnCompleteListener(new BlockingLocationListener(
                        reference, latchPendingResult
                ));
        boolean wasInterrupted = false;
        try {
            // The deadline is fixed once, so repeated interrupts never stretch the total wait past
            // 30 seconds.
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
                    if (!await) {
                        return null;
                    }
                    // Holds whatever the listener stored, which may be null.
                    return (Location) reference.get();
                } catch (InterruptedException e) {
                    wasInterrupted = true;
                    // Resumes waiting only for the time that remains before the deadline.
                    remainingNanos = deadline - System.nanoTime();
                }
            }
        } catch (Throwable th) {
            // The interrupt status is also re-asserted when leaving by an exception.
            if (wasInterrupted) {
                Thread.currentThread().interrupt();
            }
            throw th;
        }
    }

    @Override
    public final f_2<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        // Must be called on a thread with a Looper, otherwise checkNotNull fails. That looper is
        // passed along with the listener.
        Looper myLooper = Looper.myLooper();
        Preconditions.checkNotNull(myLooper, "invalid null looper");
        k_2 listenerHolder =
                l_2.a(listener, myLooper, LocationListener.class.getSimpleName());
        RequestLocationUpdatesOp op =
                new RequestLocationUpdatesOp(this, client, listenerHolder, request);
        return client.f(op);
    }

    @Override
    public final f_2<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        RemoveLocationOp op =
                new RemoveLocationOp(this, client, listener);
        return client.f(op);
    }

    /**
     * Creates a task source whose completion is reported to a StatusTaskListener for the given
     * client.
     */
    static TaskCompletionSource createTask(e_2 client) {
        TaskCompletionSource source = new TaskCompletionSource();
        source.getTask()
                .addOnCompleteListener(new StatusTaskListener(client));
        return source;
    }
}
