/*
 * Abstract step that turns a peer's certificate list into a verified chain; get asks the current
 * Platform for the implementation to use with a given trust manager.
 */
package app.tls;

import java.security.cert.Certificate;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509TrustManager;

import app.http.platform.Platform;

public abstract class CertificateChainCleaner {
   public static CertificateChainCleaner get(X509TrustManager trustManager) {
      return Platform.get().buildCertificateChainCleaner(trustManager);
   }

   public abstract List<Certificate> clean(List<Certificate> chain, String hostname) throws SSLPeerUnverifiedException;
}
