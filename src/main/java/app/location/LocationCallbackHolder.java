/*
 * Parcel form of a request to stop location updates, written as a safe-parcel object and sent by
 * removeLocationUpdatesLegacy. It carries the binder the updates were sent to and the binder that
 * receives the outcome.
 */
package app.location;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * A legacy removal request: field 1 is the operation (2, remove), 3 the listener's binder, 6 the
 * binder of the StatusCallbackStub that gets the result.
 */
final class LocationCallbackHolder implements Parcelable {
    final IBinder listener;
    final IBinder callback;

    LocationCallbackHolder(IBinder listener, IBinder callback) {
        this.listener = listener;
        this.callback = callback;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // beginObjectHeader reserves the length and finishObjectHeader fills it in, so every field
        // must be written between them.
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, 2);
        // With writeNull false, a null binder is left out as an absent field rather than written
        // as null.
        SafeParcelWriter.writeIBinder(parcel, 3, listener, false);
        SafeParcelWriter.writeIBinder(parcel, 6, callback, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
