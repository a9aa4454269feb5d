package plugin

/** An error answered on the method channel. */
internal data class PluginError(val code: String, val message: String, val details: Any?)
