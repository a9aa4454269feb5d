package app.api

/** The backend the SDK publishes to, named by the host in `configure`. */
enum class ApiEnvironment { dev, prod }
