/*
 * Indexes CA certificates by subject name so findIssuer can fetch candidates by a certificate's
 * issuer name, returning the first whose public key verifies that certificate's signature.
 * Equality and hashing compare only this index.
 */
package certificate

import java.security.cert.X509Certificate
import javax.security.auth.x500.X500Principal

class IssuerIndexedCertificates(vararg caCerts: X509Certificate) : IssuerLookup {
    /**
     * Several CAs may share a subject, so each subject maps to a set of candidates.
     */
    private val certsByIssuer: Map<X500Principal, Set<X509Certificate>> =
        caCerts.toList().groupBy { it.subjectX500Principal }.mapValues { it.value.toSet() }

    override fun findIssuer(cert: X509Certificate): X509Certificate? {
        val issuerCertificates = certsByIssuer[cert.issuerX500Principal]

        // The first CA with the issuer's subject whose key verifies the signature.
        return issuerCertificates?.find { caCert ->
            try {
                cert.verify(caCert.publicKey)
                true
            } catch (e: Exception) {
                false
            }
        }
    }

    override fun equals(other: Any?): Boolean =
        other === this ||
            (other is IssuerIndexedCertificates && other.certsByIssuer == this.certsByIssuer)

    override fun hashCode(): Int = certsByIssuer.hashCode()
}
