/*
 * Checks certificate-chain helpers against a three-level chain built with OkHttp's
 * HeldCertificate. IssuerIndexedCertificates must find a certificate's issuer among those it
 * holds. ChainCleaner, built from a trust manager, must complete a server's chain up to a trusted
 * root or reject it.
 */
package certificate

import javax.net.ssl.SSLPeerUnverifiedException
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class CertificateTest {
    /**
     * The root may sign one CA below it and the intermediate none, so the chain is root,
     * intermediate, leaf.
     */
    private val root = HeldCertificate.Builder().certificateAuthority(1).commonName("root").build()
    private val intermediate = HeldCertificate.Builder().certificateAuthority(0)
        .commonName("intermediate").signedBy(root).build()
    /**
     * The leaf carries the host name that clean is later asked to check.
     */
    private val leaf = HeldCertificate.Builder().commonName("leaf")
        .addSubjectAlternativeName("example.test").signedBy(intermediate).build()

    @Test
    fun findsTheIssuerByNameAndSignature() {
        val index = IssuerIndexedCertificates(root.certificate, intermediate.certificate)
        assertEquals(intermediate.certificate, index.findIssuer(leaf.certificate))
        assertEquals(root.certificate, index.findIssuer(intermediate.certificate))
        // Same issuer name, other key: the signature rules it out.
        val impostor = HeldCertificate.Builder().certificateAuthority(0).commonName("intermediate").build()
        val stranger = HeldCertificate.Builder().commonName("leaf").signedBy(impostor).build()
        assertNull(index.findIssuer(stranger.certificate))
    }

    @Test
    fun cleansAChainUpToATrustedRoot() {
        val trustManager = HandshakeCertificates.Builder()
            .addTrustedCertificate(root.certificate).build().trustManager
        val cleaner = ChainCleaner.create(trustManager)
        val chain = listOf(leaf.certificate, intermediate.certificate)
        // The given chain stops at the intermediate, and clean answers it with the trusted root
        // appended.
        assertEquals(chain + root.certificate, cleaner.clean(chain, "example.test"))
        val untrusted = HeldCertificate.Builder().commonName("other").build()
        // A self-signed certificate outside the trust manager leads to no trusted root, so clean
        // throws.
        assertThrows(SSLPeerUnverifiedException::class.java) {
            cleaner.clean(listOf(untrusted.certificate), "example.test")
        }
    }
}
