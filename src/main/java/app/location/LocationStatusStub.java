/*
 * Binder stub that accepts transactions under the ILocationStatusCallback interface name and
 * forwards them to onLocationStatus, which subclasses implement.
 */
package app.location;

import android.location.Location;
import android.os.Parcel;

import com.google.android.gms.common.api.Status;

public abstract class LocationStatusStub extends LocationBinder implements ILocationStatusCallback {
    public LocationStatusStub() {
        super("com.google.android.gms.location.internal.ILocationStatusCallback");
    }

    // Transaction 1 carries a Status and a Location for onLocationStatus.
    @Override
    protected final boolean dispatchTransaction(final int code, final Parcel parcel, final Parcel reply, final int flags) {
        if(code == 1) {
            // The Status must be read before the Location, matching the order in which they were
            // written.
            final Status status = (Status) ParcelUtil.readTyped(parcel, Status.CREATOR);
            final Location location = (Location) ParcelUtil.readTyped(parcel, Location.CREATOR);
            ParcelUtil.ensureConsumed(parcel);
            this.onLocationStatus(status, location);
            return true;
        }
        // Any other code returns false, so the transaction is reported as not handled.
        return false;
    }
}
