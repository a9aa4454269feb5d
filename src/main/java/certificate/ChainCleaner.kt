/*
 * Abstract cleaner that maps a host's presented certificates to a cleaned list; create delegates
 * construction to TlsProvider.get().
 */
package certificate

import java.security.cert.Certificate
import javax.net.ssl.X509TrustManager
import platform.TlsProvider

abstract class ChainCleaner {
    abstract fun clean(certificates: List<Certificate>, hostname: String): List<Certificate>

    companion object {
        fun create(trustManager: X509TrustManager): ChainCleaner =
            TlsProvider.get().createChainCleaner(trustManager)
    }
}
