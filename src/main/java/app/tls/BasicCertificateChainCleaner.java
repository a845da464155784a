/*
 * Rebuilds a verified certificate chain from a peer-supplied list. It starts at the first
 * certificate and repeatedly appends whichever certificate signed the last one, trying the
 * TrustRootIndex before the remaining supplied certificates. The walk returns once it reaches a
 * self-signed trust root, or when the supplied list runs out after some trust root was added;
 * otherwise it throws SSLPeerUnverifiedException. Equality and hashing depend on the trust root
 * index alone.
 */
package app.tls;

import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

public final class BasicCertificateChainCleaner extends CertificateChainCleaner {
   /**
    * Each round adds at most one certificate, so a chain needing more than nine signer steps ends
    * in the "too long" exception.
    */
   private static final int MAX_SIGNERS = 9;
   private final TrustRootIndex trustRootIndex;

   public BasicCertificateChainCleaner(TrustRootIndex trustRootIndex) {
      this.trustRootIndex = trustRootIndex;
   }

   private boolean verifySignature(X509Certificate toVerify, X509Certificate signingCert) {
      // The name comparison is a cheap filter; only a name match goes on to the costly signature
      // check, and any GeneralSecurityException from it counts as "not signed by".
      if(!toVerify.getIssuerDN().equals(signingCert.getSubjectDN())) {
         return false;
      } else {
         try {
            toVerify.verify(signingCert.getPublicKey());
            return true;
         } catch (GeneralSecurityException e) {
            return false;
         }
      }
   }

   @Override
   public List<Certificate> clean(List<Certificate> chain, String hostname) throws SSLPeerUnverifiedException {
      ArrayDeque<Certificate> queue = new ArrayDeque<>(chain);
      ArrayList<Certificate> result = new ArrayList<>();
      // The first supplied certificate is taken as the leaf; an empty chain makes
      // ArrayDeque.removeFirst throw NoSuchElementException.
      result.add(queue.removeFirst());
      boolean foundTrustedCertificate = false;

      for(int signer = 0; signer < MAX_SIGNERS; ++signer) {
         X509Certificate toVerify = (X509Certificate)result.get(result.size() - 1);
         X509Certificate trustedCert = this.trustRootIndex.findTrustRoot(toVerify);
         if(trustedCert != null) {
            // Skips the duplicate when the lone leaf is itself the trust root, so a single trusted
            // self-signed certificate yields a one-element result.
            if(result.size() > 1 || !toVerify.equals(trustedCert)) {
               result.add(trustedCert);
            }

            // a self-signed trusted certificate ends the chain
            if(this.verifySignature(trustedCert, trustedCert)) {
               return result;
            }

            // A trusted but not self-signed root stays last in result, so the next round looks for
            // its own signer; the flag lets the chain be returned if the supplied certificates run
            // out.
            foundTrustedCertificate = true;
         } else {
            Iterator<Certificate> iterator = queue.iterator();

            do {
               if(!iterator.hasNext()) {
                  if(!foundTrustedCertificate) {
                     throw new SSLPeerUnverifiedException("Failed to find a trusted cert that signed " + toVerify);
                  }

                  return result;
               }

               X509Certificate signingCert = (X509Certificate)iterator.next();
               // Example: given [leaf, intermediate] with the root in the index, round 0 finds
               // that the intermediate signs the leaf and moves it over; round 1 gets the root for
               // the intermediate, appends it and returns [leaf, intermediate, root] since the
               // root is self-signed.
               if(this.verifySignature(toVerify, signingCert)) {
                  iterator.remove();
                  result.add(signingCert);
                  break;
               }
            } while(true);
         }
      }

      throw new SSLPeerUnverifiedException("Certificate chain too long: " + result);
   }

   @Override
   public boolean equals(Object other) {
      boolean equal;
      if(other == this) {
         equal = true;
      } else if(other instanceof BasicCertificateChainCleaner) {
         equal = ((BasicCertificateChainCleaner)other).trustRootIndex.equals(this.trustRootIndex);
      } else {
         equal = false;
      }

      return equal;
   }

   @Override
   public int hashCode() {
      return this.trustRootIndex.hashCode();
   }
}
