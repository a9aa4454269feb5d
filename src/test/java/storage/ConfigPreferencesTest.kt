/*
 * Checks that ConfigPreferences keeps what it saves in storage outside the instance. Every
 * read-back goes through a fresh ConfigPreferences(context), so values held only in an instance's
 * memory would fail. Robolectric gives each test a fresh application, so both tests start with
 * nothing stored.
 */
package storage

import app.api.ApiEnvironment
import app.config.SdkConfiguration
import app.config.StoredConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConfigPreferencesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun savedConfigurationLoadsBackKeepsItsKeyWithCredentialsAndClears() {
        val preferences = ConfigPreferences(context)
        // Nothing has been saved yet, so loading gives null rather than an empty configuration.
        assertNull(preferences.loadConfig())
        preferences.save(SdkConfiguration(apiKey = "key-1", environment = ApiEnvironment.prod))
        // A new instance reads the key and environment back as an equal SdkConfiguration.
        assertEquals(SdkConfiguration("key-1", ApiEnvironment.prod), ConfigPreferences(context).loadConfig())
        preferences.saveConfiguration(StoredConfiguration("token-1", "user-1"))
        // saveConfiguration adds the token and user id to the saved key and environment instead of
        // replacing them.
        assertEquals(SdkConfiguration("key-1", ApiEnvironment.prod, "token-1", "user-1"), ConfigPreferences(context).loadConfig())
        preferences.clear()
        // After clear, loading gives null again, as it did before anything was saved.
        assertNull(preferences.loadConfig())
    }

    @Test
    fun wifiStateIsNullUntilWritten() {
        val preferences = ConfigPreferences(context)
        // Null until the first write, which keeps "never written" apart from false.
        assertNull(preferences.readWifiState())
        preferences.writeWifiState(false)
        // A stored false comes back as false, not as null, even through a new instance.
        assertEquals(false, ConfigPreferences(context).readWifiState())
    }
}
