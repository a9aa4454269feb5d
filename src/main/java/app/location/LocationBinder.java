/*
 * Base Binder that registers itself under a given interface descriptor and routes incoming
 * transactions to dispatchTransaction, which subclasses override. onTransact lets Binder handle
 * system transaction codes. For user codes, it checks the parcel's interface token before
 * dispatching.
 */
package app.location;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class LocationBinder extends Binder implements IInterface {
    protected LocationBinder(String descriptor) {
        // attachInterface lets queryLocalInterface return this same object for the descriptor
        // within the process.
        attachInterface(this, descriptor);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
        // Codes above LAST_CALL_TRANSACTION are not user transactions and go to Binder first.
        // Unhandled ones still reach dispatchTransaction.
        if (code > IBinder.LAST_CALL_TRANSACTION) {
            if (super.onTransact(code, parcel, reply, flags)) {
                return true;
            }
        } else {
            // enforceInterface throws SecurityException if the parcel's interface token does not
            // match this binder's descriptor.
            parcel.enforceInterface(getInterfaceDescriptor());
        }
        return dispatchTransaction(code, parcel, reply, flags);
    }

    protected boolean dispatchTransaction(int code, Parcel sourceParcel, Parcel sinkParcel, int flags) {
        throw null;
    }
}
