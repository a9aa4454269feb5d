/*
 * Callbacks a plugin implements to follow one Android activity: it is attached with the host
 * component and its lifecycle, detached and reattached around configuration changes, and handed
 * saved state, permission results, activity results, new intents and user-leave hints.
 */
package app.flutter.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;

public interface ActivityAware {

  void onAttachedToActivity(@NonNull io.flutter.embedding.android.ExclusiveAppComponent<Activity> binding, @NonNull Lifecycle lifecycle);

  void onDetachedFromActivityForConfigChanges();

  void onReattachedToActivityForConfigChanges();

  void onSaveInstanceState(@NonNull Bundle outState);

  boolean onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);

  boolean onActivityResult(int requestCode, int resultCode, Intent data);

  void onNewIntent(@NonNull Intent intent);

  void onRestoreInstanceState(Bundle savedInstanceState);

  void onUserLeaveHint();
}
