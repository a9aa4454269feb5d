// Flutter engine stand-in (not served): the messenger between the host and the plugins' channels.
// Channels hand their handlers to it; whoever plays the Flutter host sends method calls and listens to streams through it.
package io.flutter.plugin.common;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A concrete class here; in Flutter, BinaryMessenger is an interface the engine implements, with
 * send and setMessageHandler rather than these method-call and stream entry points.
 */
public class BinaryMessenger {

    /** Where a channel's handler runs: a background thread of its own, as the engine's task queues. */
    public interface TaskQueue {
        /**
         * Flutter's TaskQueue declares no methods; dispatch exists only in this stub.
         */
        void dispatch(Runnable runnable);
    }

    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();
    private final Map<String, TaskQueue> taskQueues = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    private final TaskQueue platformThread = new Handler(Looper.getMainLooper())::post;

    public TaskQueue makeBackgroundTaskQueue() {
        ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "flutter-background-task-queue");
            thread.setDaemon(true);
            return thread;
        });
        return executor::execute;
    }

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler, TaskQueue taskQueue) {
        if (handler == null) {
            methodHandlers.remove(channel);
            taskQueues.remove(channel);
            return;
        }
        methodHandlers.put(channel, handler);
        taskQueues.put(channel, taskQueue == null ? platformThread : taskQueue);
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) streamHandlers.remove(channel);
        else streamHandlers.put(channel, handler);
    }

    /** The host's side: sends a method call to the channel's handler, on the channel's task queue. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        MethodCall call = new MethodCall(method, arguments);
        taskQueues.get(channel).dispatch(() -> {
            try {
                handler.onMethodCall(call, result);
            } catch (RuntimeException e) {
                // As the engine does, a handler that throws answers the call with an error.
                result.error("error", e.getMessage(), null);
            }
        });
    }

    /** The host's side: starts listening to an event channel; events reach the sink. */
    public void listen(String channel, Object arguments, EventChannel.EventSink sink) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) platformThread.dispatch(() -> handler.onListen(arguments, sink));
    }

    /** The host's side: stops listening to an event channel. */
    public void cancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) platformThread.dispatch(() -> handler.onCancel(arguments));
    }
}
