/*
 * Client-side Binder proxy. obtainRequestParcel starts a request with the service interface token,
 * and transact sends it synchronously, rethrows any exception written into the reply and recycles
 * both parcels.
 */
package smsretriever;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public class SmsRetrieverProxy implements IInterface {

    private final IBinder binder;
    private final String descriptor;

    protected SmsRetrieverProxy(IBinder binder, String descriptorName) {
        this.binder = binder;
        this.descriptor = "com.google.android.gms.auth.api.phone.internal.ISmsRetrieverApiService";
    }

    /**
     * Takes ownership of data and recycles it even on failure, so callers must not touch it
     * afterwards. Flag 0 makes the call wait for the reply.
     */
    protected final void transact(int request, Parcel data) {
        try {
            Parcel reply = Parcel.obtain();
            try {
                this.binder.transact(request, data, reply, 0);
                reply.readException();
            } finally {
                data.recycle();
                reply.recycle();
            }
        } catch (Throwable thrown) {
            // sneakyThrow lets a RemoteException escape without a throws clause. The surrounding
            // throw is never reached, because sneakyThrow always throws.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final IBinder asBinder() {
        return this.binder;
    }

    protected final Parcel obtainRequestParcel() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(this.descriptor);
        return parcel;
    }

    // Rethrows checked exceptions such as RemoteException without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
