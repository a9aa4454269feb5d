package app.config

import app.api.ApiEnvironment

/** The saved configuration: what the host gave in `configure`, and the backend credentials kept beside it. */
data class SdkConfiguration(
    val apiKey: String,
    val environment: ApiEnvironment,
    val bearerToken: String? = null,
    val userId: String? = null,
)

/** The backend credentials, saved by the publisher without touching the rest of the configuration. */
data class StoredConfiguration(val bearerToken: String?, val userId: String?)
