/*
 * Four empty marker interfaces; they declare no methods, so they only name listener kinds.
 */
package listeners;

/** The activity listener types that app.flutter.plugin.ActivityBinding registers. */
public interface ActivityListeners {

    interface OnSaveStateListener { }

    interface ActivityResultListener { }

    interface NewIntentListener { }

    interface UserLeaveHintListener { }
}
