// Stand-in for the Google Play services app: Robolectric shadow of ActivityRecognition handing out the PlayServicesStandIn client.
package playservices;

import android.content.Context;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Registered for every run in robolectric.properties. */
@Implements(ActivityRecognition.class)
public class ShadowActivityRecognition {
    @Implementation
    protected static ActivityRecognitionClient getClient(Context context) {
        return PlayServicesStandIn.activityRecognitionClient(context);
    }
}
