/*
 * Reads the status of a service call from a safe-parcelled object. CREATOR walks the object's
 * fields between its header and its end, keeps field 1 as a Status and skips the rest. getStatus
 * then hands that Status to whoever unparcelled the response.
 */
package app.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * The result that the service hands to a StatusCallbackStub: an object whose field 1 is the Status.
 */
final class ApiResponse {
    static final Parcelable.Creator<ApiResponse> CREATOR = new Parcelable.Creator<ApiResponse>() {
        @Override
        public ApiResponse createFromParcel(Parcel parcel) {
            // validateObjectHeader returns the position where this object's data ends, which
            // bounds the loop below.
            int end = SafeParcelReader.validateObjectHeader(parcel);
            Status status = null;
            while (parcel.dataPosition() < end) {
                int header = SafeParcelReader.readHeader(parcel);
                if (SafeParcelReader.getFieldId(header) == 1) {
                    status = SafeParcelReader.createParcelable(parcel, header, Status.CREATOR);
                } else {
                    // Unknown fields are skipped, so extra fields don't break reading; a response
                    // without field 1 yields a null status.
                    SafeParcelReader.skipUnknownField(parcel, header);
                }
            }
            // Throws if reading ended anywhere other than the declared end.
            SafeParcelReader.ensureAtEnd(parcel, end);
            return new ApiResponse(status);
        }

        @Override
        public ApiResponse[] newArray(int size) {
            return new ApiResponse[size];
        }
    };

    private final Status status;

    ApiResponse(Status status) {
        this.status = status;
    }

    Status getStatus() {
        return status;
    }
}
