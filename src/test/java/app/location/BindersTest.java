/*
 * Checks the binder and parcel classes of app.location with hand-built Parcels. GeofenceCreator
 * reads both a real Geofence parcel and a sparse one. Three Binder stubs check the interface token
 * on each transaction, then complete a Task or call a listener.
 */
package app.location;

import static com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_EXIT;
import static com.google.android.gms.location.Geofence.NEVER_EXPIRE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.ListenerHolders;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.location.Geofence.Builder;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BindersTest {
    /**
     * A token starting with a dot gets the location package name in front, so ".ILocationListener"
     * becomes the full descriptor.
     */
    private static Parcel transaction(String token) {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(token.startsWith(".") ? "com.google.android.gms.location" + token : token);
        return data;
    }

    /**
     * Rewinds first, because writing left the position at the end, then joins every field with
     * slashes for a single comparison.
     */
    private static String read(Parcel parcel) {
        parcel.setDataPosition(0);
        Geofence g = (Geofence) new GeofenceCreator().createFromParcel(parcel);
        return g.getRequestId() + "/" + g.getExpirationTime() + "/" + g.getLatitude() + "/" + g.getLongitude() + "/"
                + g.getRadius() + "/" + g.getTransitionTypes() + "/" + g.getNotificationResponsiveness() + "/" + g.getLoiteringDelay();
    }

    @Test
    public void geofenceCreatorReadsTheParcelOfARealGeofence() {
        com.google.android.gms.location.Geofence real = new Builder().setRequestId("home")
                .setCircularRegion(48.85, 2.35, 100f).setExpirationDuration(NEVER_EXPIRE).setTransitionTypes(GEOFENCE_TRANSITION_EXIT)
                .setLoiteringDelay(5000).setNotificationResponsiveness(1000).build();
        Parcel parcel = Parcel.obtain();
        ((Parcelable) real).writeToParcel(parcel, 0);
        // -1 is NEVER_EXPIRE and 2 is GEOFENCE_TRANSITION_EXIT, as set in the builder above.
        assertEquals("home/-1/48.85/2.35/100.0/2/1000/5000", read(parcel));
    }

    @Test
    public void geofenceCreatorSkipsUnknownFieldsAndKeepsDefaults() {
        Parcel parcel = Parcel.obtain();
        // Field 1 carries the request id and field 42 is unknown to GeofenceCreator; it must be
        // skipped, and unset fields keep their defaults: loitering delay -1, the rest 0.
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 1, "only-id", false);
        SafeParcelWriter.writeInt(parcel, 42, 7);
        SafeParcelWriter.finishObjectHeader(parcel, start);
        assertEquals("only-id/0/0.0/0.0/0.0/0/0/-1", read(parcel));
    }

    @Test
    public void locationStatusStubTakesOnlyItsOwnToken() throws Exception {
        TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        LocationStatusStub stub = new LocationStatusResultCallback(null, source);
        Parcel reply = Parcel.obtain();
        // A wrong token makes transact write a SecurityException into the reply and leaves the
        // task incomplete.
        stub.transact(1, transaction("some.other.Interface"), reply, 0);
        reply.setDataPosition(0);
        assertThrows(SecurityException.class, reply::readException);
        assertFalse(source.getTask().isComplete());

        Parcel data = transaction(".internal.ILocationStatusCallback");
        ParcelUtil.writeTyped(data, Status.RESULT_SUCCESS);
        ParcelUtil.writeTyped(data, new Location("fused"));
        assertTrue(stub.transact(1, data, null, 0));
        assertEquals("fused", source.getTask().getResult().getProvider());
    }

    @Test
    public void listenerOwnerDeliversLocationsThroughTheHolderUntilRemoved() throws Exception {
        List<Location> received = new ArrayList<>();
        LocationListener listener = received::add;
        TaskCompletionSource<Object> released = new TaskCompletionSource<>();
        ListenerRegistry registry = new ListenerHolderNotifier(null,
                ListenerHolders.createListenerHolder(listener, Looper.getMainLooper(), "test"), released);
        LocationListenerOwner owner = new LocationListenerOwner(registry);
        Parcel data = transaction(".ILocationListener");
        ParcelUtil.writeTyped(data, new Location("fused"));
        // Code 1 delivers one location and code 2 releases the listener; idling the looper runs
        // the queued delivery, so exactly one location arrives and the release task is complete.
        owner.transact(1, data, null, 0);
        owner.transact(2, transaction(".ILocationListener"), null, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        assertTrue(released.getTask().isComplete());
    }

    @Test
    public void statusCallbackStubReadsTheResponseAndRelaysRemoval() throws Exception {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        boolean[] removed = {false};
        NotifyCallback callback = new NotifyCallback(source, () -> removed[0] = true);
        Parcel data = transaction(".internal.IFusedLocationProviderCallback");
        // The 1 written before the object header marks a present parcelable; its field 1 is a
        // Status with code 13.
        data.writeInt(1);
        int start = SafeParcelWriter.beginObjectHeader(data);
        SafeParcelWriter.writeParcelable(data, 1, new Status(13), 0, false);
        SafeParcelWriter.finishObjectHeader(data, start);
        callback.transact(1, data, null, 0);
        // A non-success status fails the task with an ApiException carrying that code; code 2 then
        // runs the removal callback.
        assertEquals(13, ((ApiException) source.getTask().getException()).getStatusCode());
        callback.transact(2, transaction(".internal.IFusedLocationProviderCallback"), null, 0);
        assertTrue(removed[0]);
    }
}
