/*
 * Tests the SMS retriever call path up to Play services and back, without a Play services app
 * present. One test calls the public client and expects the availability check to fail it. The
 * other builds the client with the builder and points its service interface at RetrieverService,
 * an in-process Binder that plays the remote side, and checks that the Status it answers completes
 * the Task. In startOn the request carries a callback binder; RetrieverService reads it and
 * transacts the answer to it, and TaskStatusCallback is expected to turn that answer into the
 * outcome of the TaskCompletionSource. Nothing waits on that Task, so the whole round trip must
 * finish inside startOn.
 */
package smsretriever;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static contextmanager.ContextManagerTest.await;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;


import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmsRetrieverTest {

    /**
     * Descriptor passed to the stub's constructor, naming the service interface that the fake
     * binder answers for.
     */
    private static final String SERVICE = "com.google.android.gms.auth.api.phone.internal.ISmsRetrieverApiService";
    /**
     * Interface token written at the head of the parcel sent to the callback binder, ahead of the
     * status.
     */
    private static final String CALLBACK = "com.google.android.gms.auth.api.phone.internal.ISmsRetrieverResultCallback";

    private final Context context = RuntimeEnvironment.getApplication();

    /** Plays Play services' side: reads the request and sends the given status back through its callback. */
    private static final class RetrieverService extends SmsRetrieverStub {
        /**
         * The one status written back for every request; it is fixed when the fake is built.
         */
        private final Status answer;

        RetrieverService(Status answer) {
            super(SERVICE);
            this.answer = answer;
        }

        @Override
        protected boolean dispatchRequest(int code, Parcel data, Parcel reply, int flags) {
            // The callback binder must be the first value read from the request parcel. If it is
            // not, callback ends up null or wrong and the transact below fails.
            IBinder callback = data.readStrongBinder();
            // Taken from the parcel pool and returned in the finally block, so the parcel is
            // recycled even when transact throws.
            Parcel result = Parcel.obtain();
            result.writeInterfaceToken(CALLBACK);
            // Written as a typed object: a non-null marker followed by the Status itself, with
            // flags 0.
            result.writeTypedObject(answer, 0);
            try {
                // One-way with a null reply, because the callback side returns nothing. The
                // incoming transaction code is forwarded unchanged.
                callback.transact(code, result, null, IBinder.FLAG_ONEWAY);
            } catch (RemoteException e) {
                // A failed transact is turned into an AssertionError, so the test fails instead of
                // hanging on an incomplete task.
                throw new AssertionError(e);
            } finally {
                result.recycle();
            }
            // Marks the reply as carrying no exception, and returning true reports the request as
            // handled.
            reply.writeNoException();
            return true;
        }
    }

    @Test
    public void startSmsRetrieverGoesAsFarAsThePlayServicesCheck() {
        // No Play services app here: the API manager's availability check fails the call.
        Exception failure = await(new SmsRetrieverClient(context).startSmsRetriever()).getException();
        // The cast requires the failure to be an ApiException; any other exception type fails the
        // test with a ClassCastException.
        assertEquals(CommonStatusCodes.API_NOT_CONNECTED, ((ApiException) failure).getStatusCode());
    }

    @Test
    public void statusSentBackThroughTheBinderCompletesTheTask() {
        // RESULT_SUCCESS sent back must give a successful task.
        assertTrue(startOn(Status.RESULT_SUCCESS).isSuccessful());

        // A TIMEOUT status must fail the task with an ApiException that carries the same status
        // code, as checked below.
        Task<Void> failed = startOn(new Status(CommonStatusCodes.TIMEOUT));
        assertFalse(failed.isSuccessful());
        assertEquals(CommonStatusCodes.TIMEOUT, ((ApiException) failed.getException()).getStatusCode());
    }

    /**
     * Builds the client directly with the builder rather than through SmsRetrieverClient, so the
     * availability check that fails the first test is not reached.
     */
    private Task<Void> startOn(Status answer) {
        // No connection is ever made here, so both callbacks do nothing.
        ConnectionCallbacks callbacks = new ConnectionCallbacks() {
            @Override public void onConnected(Bundle hint) { }
            @Override public void onConnectionSuspended(int cause) { }
        };
        // Built on the main looper with default client settings, null options and a
        // connection-failure listener that ignores its result.
        SmsRetrieverService client = new SmsRetrieverClientBuilder().buildClient(context, Looper.getMainLooper(),
                ClientSettings.createDefault(context), null, callbacks, result -> { });
        // Wraps the fake binder in the client's service interface. The cast requires
        // createServiceInterface to return an SmsRetrieverApi.
        SmsRetrieverApi api = (SmsRetrieverApi) client.createServiceInterface(new RetrieverService(answer));
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        api.startSmsRetriever(new TaskStatusCallback(new SmsRetrieverClient(context), source));
        // Returned without waiting, so the assertions in the caller read the task in whatever
        // state the synchronous round trip left it.
        return source.getTask();
    }
}
