package app.location;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelReader;

/**
 * Reads a Geofence field by field until the end position given by the object header. Unknown field
 * ids are skipped. Fields that are absent keep the defaults below.
 */
public final class GeofenceCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.readObjectEnd(parcel);

        String requestId = null;
        long expire = 0L;
        short type = 0;
        double latitude = 0.0, longitude = 0.0;
        float radius = 0.0f;
        int transition = 0;
        int delay = 0;
        // Unlike the other fields, delay2 defaults to -1, not 0.
        int delay2 = -1;

        while(parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);

            switch(ParcelReader.getFieldId(header)) {
                default: ParcelReader.skipField(parcel, header); continue;
                case 1: requestId = ParcelReader.readString(parcel, header); continue;
                case 2: expire = ParcelReader.readLong(parcel, header); continue;
                case 3: type = ParcelReader.readShort(parcel, header); continue;
                case 4: latitude = ParcelReader.readDouble(parcel, header); continue;
                case 5: longitude = ParcelReader.readDouble(parcel, header); continue;
                case 6: radius = ParcelReader.readFloat(parcel, header); continue;
                case 7: transition = ParcelReader.readInt(parcel, header); continue;
                case 8: delay = ParcelReader.readInt(parcel, header); continue;
                case 9: delay2 = ParcelReader.readInt(parcel, header); continue;
            }
        }

        // This throws if the reads did not stop exactly at the object's end.
        ParcelReader.ensureAtEnd(parcel, end);
        // The argument order differs from the field ids: transition comes before type.
        return new Geofence(requestId, transition, type, latitude, longitude, radius, expire, delay, delay2);
    }

    @Override
    public final Object[] newArray(int i) { return new Geofence[i]; }
}
