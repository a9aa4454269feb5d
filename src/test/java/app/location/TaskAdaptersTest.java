/*
 * Checks the adapters between Play services Tasks and the Status and ResultHolder style callbacks.
 * StatusTaskListener turns a finished Task into a call on a ResultHolder. BlockingLocationListener
 * stores a task's location and releases a latch. TaskResultHolder, StatusCompleter and
 * StatusResultCallback go the other way and complete a TaskCompletionSource from a Status or a
 * geofence result code. The Robolectric runner supplies Android classes such as Location.
 */
package app.location;

import static org.junit.Assert.*;

import android.location.Location;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskAdaptersTest {
    /**
     * Runs StatusTaskListener synchronously on a task that has already finished. It records which
     * ResultHolder method fired, and with which code, as "result N" or "failed N". The one-element
     * array lets the anonymous class write that back, and the helper answers null if neither
     * method is called.
     */
    private static String outcome(Task<?> task) {
        String[] seen = new String[1];
        new StatusTaskListener(new BaseImplementation.ResultHolder<Status>() {
            public void setResult(Status status) {
                seen[0] = "result " + status.getStatusCode();
            }

            public void setFailedResult(Status status) {
                seen[0] = "failed " + status.getStatusCode();
            }
        }).onComplete(task);
        return seen[0];
    }

    /**
     * Casts the failed task's exception to ApiException, so it is only used on sources that failed
     * with an ApiException.
     */
    private static int failureCode(TaskCompletionSource<?> source) {
        return ((ApiException) source.getTask().getException()).getStatusCode();
    }

    @Test
    public void statusTaskListenerTurnsEveryOutcomeIntoAStatus() {
        // Success gives code 0 and cancellation fails with 16. An ApiException keeps its own code
        // (API_NOT_CONNECTED, 17), and any other exception, such as IOException, becomes 8.
        assertEquals("result 0", outcome(Tasks.forResult(null)));
        assertEquals("failed 16", outcome(Tasks.forCanceled()));
        assertEquals("failed 17", outcome(Tasks.forException(new ApiException(new Status(CommonStatusCodes.API_NOT_CONNECTED)))));
        assertEquals("failed 8", outcome(Tasks.forException(new IOException())));
    }

    @Test
    public void blockingListenerReleasesTheWaiterOnEveryOutcome() {
        AtomicReference<Object> reference = new AtomicReference<>("earlier");
        // The latch starts at 2 so both calls must count it down. A count of 0 afterwards proves
        // the failed task released the waiter too, while the reference kept "earlier".
        CountDownLatch latch = new CountDownLatch(2);
        BlockingLocationListener listener = new BlockingLocationListener(reference, latch);
        listener.onComplete(Tasks.forException(new IOException()));
        assertEquals("earlier", reference.get());
        listener.onComplete(Tasks.forResult(new Location("fused")));
        assertEquals(0, latch.getCount());
        assertEquals("fused", ((Location) reference.get()).getProvider());
    }

    @Test
    public void serviceStatusesCompleteOrFailTheCallersTask() {
        TaskCompletionSource<Void> success = new TaskCompletionSource<>();
        // A success status completes the task successfully. A failed status with code 7 fails it
        // with an ApiException that carries 7.
        new TaskResultHolder(success).setResult(Status.RESULT_SUCCESS);
        assertTrue(success.getTask().isSuccessful());
        TaskCompletionSource<Void> failed = new TaskCompletionSource<>();
        new TaskResultHolder(failed).setFailedResult(new Status(7));
        assertEquals(7, failureCode(failed));

        TaskCompletionSource<Object> fixed = new TaskCompletionSource<>();
        // The task completes with the fixed value given at construction, "done", rather than with
        // anything taken from the status.
        new StatusCompleter(null, "done", fixed).onResult(Status.RESULT_SUCCESS);
        assertEquals("done", fixed.getTask().getResult());
    }

    @Test
    public void geofenceResultsKeepKnownCodesAndMapTheRestToError() {
        TaskCompletionSource<Void> added = new TaskCompletionSource<>();
        // A known geofence code is kept as the failure code and 0 completes successfully. An
        // unrecognised code such as 42 fails with CommonStatusCodes.ERROR.
        new StatusResultCallback(added).onAddGeofencesResult(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE, new String[] {"home"});
        assertEquals(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE, failureCode(added));
        TaskCompletionSource<Void> removed = new TaskCompletionSource<>();
        new StatusResultCallback(removed).onRemoveGeofencesResult(0, new String[] {"home"});
        assertTrue(removed.getTask().isSuccessful());
        TaskCompletionSource<Void> unknown = new TaskCompletionSource<>();
        new StatusResultCallback(unknown).onPendingIntentResult(42, null);
        assertEquals(CommonStatusCodes.ERROR, failureCode(unknown));
    }
}
