/*
 * Receiving side of the Binder interface. attachInterface registers this object so that
 * queryLocalInterface calls in the same process find it, and onTransact checks the interface token
 * of each app request before passing it to dispatchRequest, which subclasses override for each
 * code.
 */
package smsretriever;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class SmsRetrieverStub extends Binder implements IInterface {

    protected SmsRetrieverStub(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel remoteReply, int flags) throws RemoteException {
        // Codes above LAST_CALL_TRANSACTION are system transactions handled by Binder itself.
        if (code > IBinder.LAST_CALL_TRANSACTION) {
            if (super.onTransact(code, data, remoteReply, flags)) {
                return true;
            }
        } else {
            // Throws SecurityException when the parcel's token differs from the descriptor given
            // to the constructor.
            data.enforceInterface(getInterfaceDescriptor());
        }

        return this.dispatchRequest(code, data, remoteReply, flags);
    }

    protected boolean dispatchRequest(int code, Parcel data, Parcel remoteReply, int flags) {
        throw null;
    }
}
