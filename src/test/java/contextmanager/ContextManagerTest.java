/*
 * Checks the context manager's options and clients under Robolectric. ContextManagerOptions
 * compare by value, leaving out the resolved name, which can be set only once. A client created
 * from a context takes that context's attribution tag and package. Its Task-returning calls are
 * driven to completion by await.
 */
package contextmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Context;
import android.os.Looper;


import com.google.android.gms.tasks.Task;

import contextdata.ContextDataRequest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContextManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void optionsCompareByValueAndKeepTheFirstResolvedName() {
        ContextManagerOptions named = ContextManagerOptions.forPackageName("app");
        ContextManagerOptions plain = ContextManagerOptions.forPackageName("app");
        named.setResolvedName(null);
        named.setResolvedName("first");
        // A null set leaves the name open, so "first" is taken and "second" is dropped.
        named.setResolvedName("second");

        assertEquals("first", named.getResolvedName());
        // `plain` has no resolved name yet equals `named`, so that name takes no part in equals or
        // hashCode.
        assertEquals(plain, named);
        assertEquals(plain.hashCode(), named.hashCode());
        // Options that also carry an account compare unequal.
        assertNotEquals(plain, new ContextManagerOptions("app", 3, null, null, -1, new Account("user", "type")));
        assertNotEquals(plain, ContextManagerOptions.forPackageName("other"));
    }

    @Test
    public void clientsReachTheDataAndStatusApisAndAnswerTheirTasks() {
        // The context's attribution tag becomes the resolved name, and the package name becomes
        // the module id.
        ContextDataClient dataClient = ContextManager.createDataClient(context.createAttributionContext("trips"));
        assertEquals("trips", dataClient.getApiOptions().getResolvedName());
        assertEquals(context.getPackageName(), dataClient.getApiOptions().getModuleId());

        Task<Void> deleted = dataClient.deleteData(new ContextDataRequest());
        Task<?> status = ContextManager.createStatusClient(context).fetchStatus();

        assertTrue(await(deleted).isSuccessful());
        assertTrue(await(status).isSuccessful());
    }

    // The calls run on the Play services API handler thread.
    public static <T> Task<T> await(Task<T> task) {
        // Polls for up to 30 s of wall-clock time. Each pass runs what was posted to the main
        // looper, then yields so the other thread can progress.
        for (long end = System.currentTimeMillis() + 30000; !task.isComplete() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        // Fails with a message if the 30 s ran out before the task completed.
        assertTrue("task did not complete", task.isComplete());
        return task;
    }
}
