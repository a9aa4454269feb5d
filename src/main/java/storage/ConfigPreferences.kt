/*
 * Keeps the SDK configuration and the last wifi state in one multi-process SharedPreferences file.
 * save stores the API key and environment, saveConfiguration stores the bearer token and user id,
 * and loadConfig rebuilds an SdkConfiguration only when the first two are both present. Every
 * write uses commit, which writes synchronously before returning.
 */
package storage

import android.content.Context
import android.content.SharedPreferences
import app.api.ApiEnvironment
import app.config.SdkConfiguration
import app.config.StoredConfiguration

/**
 * The SDK's saved configuration. It is written in the app's process and read in the service's process and in
 * workers, so each access reads the file afresh.
 */
class ConfigPreferences(private val context: Context) {

    @Suppress("DEPRECATION")
    private val preferences: SharedPreferences
        get() = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_MULTI_PROCESS)

    /** The saved configuration, or null when `configure` was never called (or `stop` cleared it). */
    fun loadConfig(): SdkConfiguration? {
        // Fetched once so the four reads below come from one instance instead of reopening the
        // file for each key.
        val preferences = preferences
        val apiKey = preferences.getString(KEY_API_KEY, null) ?: return null
        // Enum valueOf throws IllegalArgumentException if the stored name matches no
        // ApiEnvironment constant.
        val environment = preferences.getString(KEY_ENVIRONMENT, null) ?: return null
        return SdkConfiguration(
            apiKey = apiKey,
            environment = ApiEnvironment.valueOf(environment),
            bearerToken = preferences.getString(KEY_BEARER_TOKEN, null),
            userId = preferences.getString(KEY_USER_ID, null),
        )
    }

    fun save(configuration: SdkConfiguration) {
        preferences.edit()
            .putString(KEY_API_KEY, configuration.apiKey)
            .putString(KEY_ENVIRONMENT, configuration.environment.name)
            .commit()
    }

    fun saveConfiguration(configuration: StoredConfiguration) {
        preferences.edit()
            .putString(KEY_BEARER_TOKEN, configuration.bearerToken)
            .putString(KEY_USER_ID, configuration.userId)
            .commit()
    }

    /**
     * Removes every key, the wifi state included, so loadConfig answers null afterwards.
     */
    fun clear() {
        preferences.edit().clear().commit()
    }

    /** The wifi state last seen by the network trigger, null until one is written. */
    fun readWifiState(): Boolean? =
        preferences.takeIf { it.contains(KEY_WIFI_STATE) }?.getBoolean(KEY_WIFI_STATE, false)

    fun writeWifiState(connected: Boolean) {
        preferences.edit().putBoolean(KEY_WIFI_STATE, connected).commit()
    }

    private companion object {
        const val PREFERENCES_NAME = "melterix_motion_configuration"
        const val KEY_API_KEY = "api_key"
        const val KEY_ENVIRONMENT = "environment"
        const val KEY_BEARER_TOKEN = "bearer_token"
        const val KEY_USER_ID = "user_id"
        const val KEY_WIFI_STATE = "wifi_state"
    }
}
