// Stand-in for the Google Play services app (absent on a Robolectric device): the location, geofencing and activity-recognition clients the shadows hand out.
package playservices;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.Priority;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import org.robolectric.RuntimeEnvironment;

/**
 * Clients are Proxies over the real client interfaces and answer only the methods the project
 * calls (others throw UnsupportedOperationException). Locations come from the device's
 * LocationManager state that the run sets; (un)registrations are kept in a registry the tests read.
 */
public final class PlayServicesStandIn {
    private static final class State {
        final Map<PendingIntent, List<Geofence>> geofences = new ConcurrentHashMap<>();
        final Map<PendingIntent, ActivityTransitionRequest> transitions = new ConcurrentHashMap<>();
        final Map<LocationListener, android.location.LocationListener> updates = new ConcurrentHashMap<>();
        volatile Exception failure;
    }

    private static Application owner;
    private static State state;

    private PlayServicesStandIn() {}

    /** The run's state: each test's new application starts from an empty one. */
    private static synchronized State state() {
        Application application = RuntimeEnvironment.getApplication();
        if (application != owner) {
            owner = application;
            state = new State();
        }
        return state;
    }

    /** Geofences registered per pending intent. */
    public static Map<PendingIntent, List<Geofence>> geofences() {
        return state().geofences;
    }

    /** Activity-transition requests registered per pending intent. */
    public static Map<PendingIntent, ActivityTransitionRequest> transitions() {
        return state().transitions;
    }

    /** A test's own switch: while set, every call's task fails with this exception. */
    public static void failWith(Exception failure) {
        state().failure = failure;
    }

    private interface Handler {
        Task<?> handle(String method, Object[] args);
    }

    @SuppressWarnings("unchecked")
    private static <T> T client(Class<T> type, Handler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals": return proxy == args[0];
                    case "hashCode": return System.identityHashCode(proxy);
                    default: return type.getSimpleName() + " stand-in";
                }
            }
            Exception failure = state().failure;
            if (failure != null) return Tasks.forException(failure);
            Task<?> task = handler.handle(method.getName(), args);
            if (task == null) throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName());
            return task;
        });
    }

    private static LocationManager locationManager(Context context) {
        return context.getSystemService(LocationManager.class);
    }

    /** The device's latest known fix of its enabled providers; null with location off. */
    private static Location deviceLocation(Context context) {
        LocationManager manager = locationManager(context);
        if (!manager.isLocationEnabled()) return null;
        Location latest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (latest == null || location.getTime() > latest.getTime())) latest = location;
        }
        return latest;
    }

    static FusedLocationProviderClient fusedLocationClient(Context context) {
        return client(FusedLocationProviderClient.class, (method, args) -> {
            switch (method) {
                case "getCurrentLocation":
                    // Ignores the call's priority and cancellation token and answers the newest
                    // cached fix, where Play services may work out a fresh one.
                    return Tasks.forResult(deviceLocation(context));
                case "requestLocationUpdates": {
                    // Handed on to the device's LocationManager: high accuracy from GPS, others from the network.
                    LocationRequest request = (LocationRequest) args[0];
                    LocationListener listener = (LocationListener) args[2];
                    String provider = request.getPriority() == Priority.PRIORITY_HIGH_ACCURACY
                            ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
                    android.location.LocationListener forward = listener::onLocationChanged;
                    state().updates.put(listener, forward);
                    // Only the interval and minimum distance reach the LocationManager; other
                    // request settings, such as a maximum number of updates, are ignored, unlike
                    // Play services.
                    locationManager(context).requestLocationUpdates(provider, request.getIntervalMillis(),
                            request.getMinUpdateDistanceMeters(), (Executor) args[1], forward);
                    return Tasks.forResult(null);
                }
                case "removeLocationUpdates": {
                    android.location.LocationListener forward = state().updates.remove((LocationListener) args[0]);
                    if (forward != null) locationManager(context).removeUpdates(forward);
                    return Tasks.forResult(null);
                }
                default:
                    return null;
            }
        });
    }

    static GeofencingClient geofencingClient(Context context) {
        return client(GeofencingClient.class, (method, args) -> {
            switch (method) {
                case "addGeofences":
                    // As on a device, geofences need location turned on.
                    if (!locationManager(context).isLocationEnabled()) {
                        return Tasks.forException(new ApiException(new Status(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE)));
                    }
                    // A second add for the same pending intent replaces its whole list, whereas
                    // Play services keeps earlier geofences and replaces only those with matching
                    // request IDs; nothing here sends the intent on a crossing.
                    geofences().put((PendingIntent) args[1], ((GeofencingRequest) args[0]).getGeofences());
                    return Tasks.forResult(null);
                case "removeGeofences":
                    // Only the pending-intent overload works; a list of request IDs fails the
                    // cast, whereas Play services removes those geofences.
                    geofences().remove((PendingIntent) args[0]);
                    return Tasks.forResult(null);
                default:
                    return null;
            }
        });
    }

    static ActivityRecognitionClient activityRecognitionClient(Context context) {
        return client(ActivityRecognitionClient.class, (method, args) -> {
            switch (method) {
                case "requestActivityTransitionUpdates":
                    // Nothing here sends transition results to the pending intent, which Play
                    // services does as the user's activity changes.
                    transitions().put((PendingIntent) args[1], (ActivityTransitionRequest) args[0]);
                    return Tasks.forResult(null);
                case "removeActivityTransitionUpdates":
                    transitions().remove((PendingIntent) args[0]);
                    return Tasks.forResult(null);
                default:
                    return null;
            }
        });
    }
}
