/*
 * Gives a plugin the current Activity and an untyped lifecycle object, and lets it register
 * listeners for saved state, activity results, new intents and user-leave hints. Only the
 * save-state and activity-result listeners have matching remove methods, so the other two stay
 * registered for as long as the binding keeps them.
 */
package app.flutter.plugin;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;

import listeners.ActivityListeners;

public interface ActivityBinding {

    @NonNull
    Object getLifecycleObject();

    void addOnSaveStateListener(@NonNull ActivityListeners.OnSaveStateListener listener);

    void addActivityResultListener(@NonNull ActivityListeners.ActivityResultListener listener);

    @NonNull
    Activity getActivity();

    void removeOnSaveStateListener(@NonNull ActivityListeners.OnSaveStateListener listener);

    void removeActivityResultListener(@NonNull ActivityListeners.ActivityResultListener listener);

    void addNewIntentListener(@NonNull ActivityListeners.NewIntentListener listener);

    void addUserLeaveHintListener(@NonNull ActivityListeners.UserLeaveHintListener listener);

    /**
     * Pairs restoring and saving instance state; the restore Bundle carries no non-null
     * annotation, while the save Bundle does.
     */
    interface ActivityStateListener {
        void onRestoreInstanceState(Bundle bundle);

        void onSaveInstanceState(@NonNull Bundle bundle);
    }
}
