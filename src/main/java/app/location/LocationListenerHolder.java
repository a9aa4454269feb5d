/*
 * Parcel form that names one location listener to the service, written as a safe-parcel object for
 * requestLocationUpdates and flushLocations. LocationClient builds it from an owner binder and the
 * listener key's id string.
 */
package app.location;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Names a listener to the location service: field 1 is the kind (1, a location listener), 2 the
 * listener's binder, 6 its tag.
 */
final class LocationListenerHolder implements Parcelable {
    final IBinder listener;
    final String tag;

    LocationListenerHolder(IBinder listener, String tag) {
        this.listener = listener;
        this.tag = tag;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, 1);
        SafeParcelWriter.writeIBinder(parcel, 2, listener, false);
        // With writeNull false, a null tag or listener is left out of the parcel rather than
        // written as null.
        SafeParcelWriter.writeString(parcel, 6, tag, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
