/*
 * Binder callback that hands back a Status together with a Location.
 */
package app.location;

import android.location.Location;
import android.os.IInterface;

import com.google.android.gms.common.api.Status;

public interface ILocationStatusCallback extends IInterface {
    void onLocationStatus(Status status, Location location);
}
