/*
 * Outgoing side of the SMS retriever binder, bound to the service's interface descriptor and
 * offering one call.
 */
package smsretriever;

import android.os.IBinder;
import android.os.Parcel;

/**
 * Client side of the SMS retriever service binder.
 */
public class SmsRetrieverApi extends SmsRetrieverProxy {

    SmsRetrieverApi(IBinder binder) {
        super(binder, "com.google.android.gms.auth.api.phone.internal.ISmsRetrieverApiService");
    }

    // Transaction 1: the service waits for one verification SMS and reports the outcome to callback.
    public void startSmsRetriever(SmsRetrieverCallback callback) {
        Parcel request = obtainRequestParcel();
        // The callback is written as a strong binder so the service can call it back in this
        // process.
        request.writeStrongInterface(callback);
        transact(1, request);
    }
}
