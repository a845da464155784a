/*
 * Checks CertificateChainCleaner with a trust manager that trusts one given certificate, using the
 * certificate files loaded through OkHostnameVerifierTest.cert.
 */
package app.tls;

import static app.tls.OkHostnameVerifierTest.cert;
import static org.junit.Assert.assertEquals;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;

public class CertificateChainCleanerTest {
    /**
     * The check methods accept everything, so the result depends only on which certificate
     * getAcceptedIssuers offers as trusted.
     */
    private static List<Certificate> clean(X509Certificate trusted, Certificate... chain) throws Exception {
        X509TrustManager tm = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String s) {
            }

            public void checkServerTrusted(X509Certificate[] c, String s) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[] {trusted};
            }
        };
        return CertificateChainCleaner.get(tm).clean(Arrays.asList(chain), "www.example.com");
    }

    @Test
    public void outOfOrderChainIsCleanedLeafFirstToTrustedRoot() throws Exception {
        X509Certificate leaf = cert("leaf"), inter = cert("inter"), root = cert("root");
        // The unrelated certificate is dropped, and the intermediate is moved ahead of the root to
        // give leaf, intermediate, root.
        assertEquals(Arrays.asList(leaf, inter, root), clean(root, leaf, cert("other"), inter));
    }

    @Test(expected = SSLPeerUnverifiedException.class)
    public void chainWithoutTrustedRootIsRefused() throws Exception {
        // The chain is complete, but only the unrelated certificate is trusted, so the cleaner
        // must refuse it.
        clean(cert("other"), cert("leaf"), cert("inter"), cert("root"));
    }
}
