// Flutter engine stand-in (not served): the app component (an Activity) that holds the engine; named as a type only.
package io.flutter.embedding.android;

/**
 * No methods here, while Flutter's interface declares detachFromFlutterEngine and getAppComponent.
 */
public interface ExclusiveAppComponent<T> {
}
