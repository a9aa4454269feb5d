/*
 * Wraps the Platform that okhttp detects. get builds a new wrapper on every call, and
 * createChainCleaner adapts the platform's certificate chain cleaner to the ChainCleaner type.
 */
package platform

import certificate.ChainCleaner
import java.security.cert.Certificate
import javax.net.ssl.X509TrustManager
import okhttp3.internal.platform.Platform

/** The TLS platform in use, as okhttp's Platform detects it. */
class TlsProvider private constructor(private val platform: Platform) {

    /** Hands cleaning on to the chain cleaner that okhttp's platform builds for the trust manager. */
    fun createChainCleaner(trustManager: X509TrustManager): ChainCleaner {
        val cleaner = platform.buildCertificateChainCleaner(trustManager)
        // Pure delegation: the results and exceptions are those of the platform's cleaner, which
        // is built once per createChainCleaner call.
        return object : ChainCleaner() {
            override fun clean(certificates: List<Certificate>, hostname: String): List<Certificate> =
                cleaner.clean(certificates, hostname)
        }
    }

    companion object {
        fun get(): TlsProvider = TlsProvider(Platform.get())
    }
}
