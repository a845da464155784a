package app.tls;

import java.security.cert.X509Certificate;

/**
 * Platform builds the index in use from the trust manager's accepted issuers.
 */
public interface TrustRootIndex {
    /** The trusted CA certificate that signed cert, or null. */
    X509Certificate findTrustRoot(X509Certificate cert);
}
