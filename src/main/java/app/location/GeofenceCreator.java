/*
 * Rebuilds a Geofence from a Parcel written in the SafeParcel layout. createFromParcel reads the
 * object header to learn where the object ends, then reads field headers until that position. Each
 * known id from 1 to 9 goes to its local, so fields may arrive in any order and missing ones keep
 * their defaults. ensureAtEnd then checks that reading stopped exactly at that end before the
 * Geofence is built.
 */
package app.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class GeofenceCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);

        String requestId = null;
        long expirationTime = 0L;
        short type = 0;
        double latitude = 0.0, longitude = 0.0;
        float radius = 0.0f;
        int transitionTypes = 0;
        int notificationResponsiveness = 0;
        // Unlike the other fields, loiteringDelay defaults to -1, not 0.
        int loiteringDelay = -1;

        // A repeated id overwrites the value read before it, so the last occurrence wins.
        while(parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);

            switch(SafeParcelReader.getFieldId(header)) {
                // Unknown ids are skipped using the size in their header rather than rejected, so
                // a parcel with extra fields still reads.
                default: SafeParcelReader.skipUnknownField(parcel, header); continue;
                case 1: requestId = SafeParcelReader.createString(parcel, header); continue;
                case 2: expirationTime = SafeParcelReader.readLong(parcel, header); continue;
                case 3: type = SafeParcelReader.readShort(parcel, header); continue;
                case 4: latitude = SafeParcelReader.readDouble(parcel, header); continue;
                case 5: longitude = SafeParcelReader.readDouble(parcel, header); continue;
                case 6: radius = SafeParcelReader.readFloat(parcel, header); continue;
                case 7: transitionTypes = SafeParcelReader.readInt(parcel, header); continue;
                case 8: notificationResponsiveness = SafeParcelReader.readInt(parcel, header); continue;
                case 9: loiteringDelay = SafeParcelReader.readInt(parcel, header); continue;
            }
        }

        SafeParcelReader.ensureAtEnd(parcel, end);
        // The argument order differs from the field ids: transitionTypes comes before type.
        return new Geofence(requestId, transitionTypes, type, latitude, longitude, radius, expirationTime, notificationResponsiveness, loiteringDelay);
    }

    @Override
    public final Object[] newArray(int i) { return new Geofence[i]; }
}
