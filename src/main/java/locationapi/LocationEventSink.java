/*
 * One-method interface, so Java and Kotlin lambdas can implement it.
 */
package locationapi;

/**
 * Told when the location service has removed a registration.
 */
public interface LocationEventSink {
    void onRemoved();
}
