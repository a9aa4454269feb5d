/*
 * Drives the app's ActivityRecognitionClient and FusedLocationImpl under Robolectric, where no
 * Play services service is bound. Each call either fails its Task with API_NOT_CONNECTED or throws
 * before a connection is needed.
 */
package app.location;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.tasks.Task;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClientsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Idles the main looper up to 200 times, 10 ms apart, until the task completes, then reads its
     * ApiException status code; a task with no exception fails the test with a
     * NullPointerException, one with another exception type with a ClassCastException.
     */
    private static int failureCode(Task<?> task) throws InterruptedException {
        for (int i = 0; i < 200 && !task.isComplete(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return ((ApiException) task.getException()).getStatusCode();
    }

    @Test
    public void activityRecognitionSetsTheAttributionTagAndFailsAtTheMissingService() throws Exception {
        List<ActivityTransition> transitions = Collections.singletonList(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.STILL)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER).build());
        ActivityTransitionRequest request = new ActivityTransitionRequest(transitions, "caller", null, null);
        PendingIntent intent = PendingIntent.getBroadcast(context, 0, new Intent("transitions"), PendingIntent.FLAG_IMMUTABLE);
        // Built on an attribution context tagged "trips"; the check after the request shows the
        // client writes that tag into the request it was given.
        ActivityRecognitionClient client = new ActivityRecognitionClient(context.createAttributionContext("trips"));

        assertEquals(CommonStatusCodes.API_NOT_CONNECTED, failureCode(client.requestActivityUpdates(request, intent)));
        assertEquals(new ActivityTransitionRequest(transitions, "caller", null, "trips"), request);
        assertEquals(CommonStatusCodes.API_NOT_CONNECTED, failureCode(client.removeActivityUpdates(intent)));
    }

    @Test
    public void fusedLocationReachesTheClientAndStopsAtTheConnection() throws Exception {
        GoogleApiClient apiClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API).build();
        FusedLocationImpl fused = new FusedLocationImpl();
        LocationRequest request = new LocationRequest.Builder(1000).build();
        LocationListener listener = location -> { };

        // An unconnected client gives a null last location, while a null client is refused with
        // IllegalArgumentException.
        assertNull(fused.getLastLocation(apiClient));
        assertThrows(IllegalArgumentException.class, () -> fused.getLastLocation(null));
        assertEquals("GoogleApiClient is not connected yet.", assertThrows(IllegalStateException.class,
                () -> fused.requestLocationUpdates(apiClient, request, listener)).getMessage());
        assertThrows(IllegalStateException.class, () -> fused.removeLocationUpdates(apiClient, listener));

        // The new thread has no Looper, so the same unconnected request throws a
        // NullPointerException instead of the IllegalStateException: the looper is checked before
        // the connection. The array carries the exception out of the thread.
        Throwable[] thrown = new Throwable[1];
        Thread noLooper = new Thread(() -> thrown[0] = assertThrows(NullPointerException.class,
                () -> fused.requestLocationUpdates(apiClient, request, listener)));
        noLooper.start();
        noLooper.join();
        assertEquals("invalid null looper", thrown[0].getMessage());
    }
}
