/*
 * Holds a StepCounterPlugin only while the Flutter engine is attached. Attaching builds a fresh
 * one from the binding, and detaching drops the reference, so a later attach gets a new instance.
 */
package app.stepcounter

import io.flutter.embedding.engine.plugins.FlutterPlugin

/**
 * The step counter's Flutter plugin entry: the engine attaches it, and it builds StepCounterPlugin,
 * which registers the method and event channels.
 */
class StepCounterFlutterPlugin : FlutterPlugin {
    private var stepCounterPlugin: StepCounterPlugin? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        stepCounterPlugin = StepCounterPlugin(binding)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        stepCounterPlugin = null
    }
}
