// Stand-in for the Google Play services app: Robolectric shadow of LocationServices handing out the PlayServicesStandIn clients.
package playservices;

import android.content.Context;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Registered for every run in robolectric.properties. */
@Implements(LocationServices.class)
public class ShadowLocationServices {
    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return PlayServicesStandIn.fusedLocationClient(context);
    }

    @Implementation
    protected static GeofencingClient getGeofencingClient(Context context) {
        return PlayServicesStandIn.geofencingClient(context);
    }
}
