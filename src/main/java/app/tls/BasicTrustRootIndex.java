/*
 * Indexes CA certificates by subject name so that a certificate's issuer can be matched to a
 * trusted signer. findTrustRoot looks up the candidates whose subject equals the certificate's
 * issuer and returns the first whose public key verifies the certificate's signature, or null if
 * none does. The map is filled once in the constructor and only read afterwards.
 */
package app.tls;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public final class BasicTrustRootIndex implements TrustRootIndex
{
    private final Map<X500Principal, Set<X509Certificate>> certsBySubject;

    public BasicTrustRootIndex(X509Certificate... caCerts)
    {
        certsBySubject = new LinkedHashMap<>();
        for (X509Certificate caCert : caCerts)
        {
            X500Principal subject = caCert.getSubjectX500Principal();
            Set<X509Certificate> subjectCaCerts = certsBySubject.get(subject);
            if (subjectCaCerts == null)
            {
                // Several CAs may share one subject; the insertion-ordered set keeps them in
                // argument order and drops equal duplicates, and findTrustRoot tries them in that
                // order.
                subjectCaCerts = new LinkedHashSet<>(1);
                certsBySubject.put(subject, subjectCaCerts);
            }
            subjectCaCerts.add(caCert);
        }
    }

    @Override
    public X509Certificate findTrustRoot(X509Certificate cert)
    {
        X500Principal issuer = cert.getIssuerX500Principal();
        Set<X509Certificate> subjectCaCerts = certsBySubject.get(issuer);
        if (subjectCaCerts == null)
        {
            // No CA has a subject equal to this issuer, so nothing can have signed it; an index
            // built from no certificates lands here for every lookup.
            return null;
        }
        for (X509Certificate caCert : subjectCaCerts)
        {
            PublicKey publicKey = caCert.getPublicKey();
            try
            {
                cert.verify(publicKey);
                return caCert;
            }
            // not signed by this certificate, try the next one
            catch (Exception ignored) { }
        }
        return null;
    }

    @Override
    public boolean equals(Object obj)
    {
        boolean equal;
        if (obj == this)
        {
            equal = true;
        } else
        if (obj instanceof BasicTrustRootIndex)
        {
            // Two indexes are equal when they map the same subjects to equal certificate sets.
            equal = ((BasicTrustRootIndex)obj).certsBySubject.equals(certsBySubject);
        } else
        {
            equal = false;
        }
        return equal;
    }

    @Override
    public int hashCode()
    {
        return certsBySubject.hashCode();
    }
}
