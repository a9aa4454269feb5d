/*
 * Static helpers that keep binder data in one layout. The callback stubs read typed values with
 * readTyped and call ensureConsumed once they have read every argument, so a transaction of the
 * wrong shape fails before any callback runs.
 */
package app.location;

import android.os.BadParcelableException;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads and writes binder arguments: a typed value is an int flag (0 for null, else 1) followed by
 * the value's own parcel form.
 */
public final class ParcelUtil {
    private ParcelUtil() {
    }

    public static Object readTyped(Parcel parcel, Parcelable.Creator creator) {
        // The flag is read first. A 0 gives null without calling the creator, and any other value,
        // not only 1, makes the creator read the value that follows.
        return parcel.readInt() == 0 ? null : creator.createFromParcel(parcel);
    }

    public static void writeTyped(Parcel parcel, Parcelable value) {
        if (value == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            // Flags 0 write the value as a plain argument and not as a return value.
            value.writeToParcel(parcel, 0);
        }
    }

    static void writeInterface(Parcel parcel, IInterface value) {
        // A null interface is written as a null binder, not skipped, so the reader still finds a
        // binder slot.
        parcel.writeStrongBinder(value == null ? null : value.asBinder());
    }

    /**
     * A transaction must be read to its end; bytes left over mean the sender wrote another shape.
     */
    public static void ensureConsumed(Parcel parcel) {
        int left = parcel.dataAvail();
        if (left > 0) {
            throw new BadParcelableException("Parcel data not fully consumed, unread size: " + left);
        }
    }
}
