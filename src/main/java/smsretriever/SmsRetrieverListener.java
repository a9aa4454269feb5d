/*
 * Binder callback interface through which the service reports a Status.
 */
package smsretriever;

import android.os.IInterface;

import com.google.android.gms.common.api.Status;

public interface SmsRetrieverListener extends IInterface {

    void onStatus(Status status);
}
