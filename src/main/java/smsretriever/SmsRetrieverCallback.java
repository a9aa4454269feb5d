/*
 * Receiving side of the SMS retriever answer: dispatchRequest decodes transaction 1 into a Status
 * and hands it to onStatus, which subclasses implement.
 */
package smsretriever;

import android.os.Parcel;

import com.google.android.gms.common.api.Status;

/**
 * Binder callback through which the SMS retriever service sends back the Status of a call.
 */
public abstract class SmsRetrieverCallback extends SmsRetrieverStub implements SmsRetrieverListener {

    protected SmsRetrieverCallback() {
        super("com.google.android.gms.auth.api.phone.internal.ISmsRetrieverResultCallback");
    }

    @Override
    protected boolean dispatchRequest(int code, Parcel data, Parcel remoteReply, int flags) {
        // Transaction 1 carries the Status; other codes are not this interface's.
        if (code != 1) {
            return false;
        }
        // A leading int of 0 means no Status was sent, and onStatus gets null; otherwise the
        // parcelled Status follows.
        onStatus(data.readInt() == 0 ? null : Status.CREATOR.createFromParcel(data));
        return true;
    }
}
