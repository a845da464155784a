package app.tls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSession;
import javax.security.auth.x500.X500Principal;

import org.junit.Test;

public class OkHostnameVerifierTest {
    // leaf: CN=cn.example.org, alt names *.example.com, 10.0.0.1, 2001:db8::1 (signed by inter);
    // inter: signed by root; root: CN=ca.example.org, no alt names; other: self-signed CN=10.0.0.2
    static X509Certificate cert(String name) throws Exception {
        try (InputStream in = OkHostnameVerifierTest.class.getResourceAsStream("/tls/" + name + ".cer")) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    private final OkHostnameVerifier verifier = OkHostnameVerifier.INSTANCE;

    @Test
    public void hostMatchesDnsAltNamesWithOneLabelWildcard() throws Exception {
        X509Certificate leaf = cert("leaf");
        SSLSession session = (SSLSession) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SSLSession.class}, (p, m, a) -> new Certificate[] {leaf});
        assertTrue(verifier.verify("WWW.example.com", session));
        assertFalse(verifier.verifyHost("a.b.example.com", leaf));
        assertFalse(verifier.verifyHost("example.com", leaf));
        assertFalse(verifier.verifyHost("cn.example.org", leaf));
    }

    @Test
    public void commonNameCountsOnlyWithoutDnsAltNames() throws Exception {
        assertTrue(verifier.verifyHost("ca.example.org", cert("root")));
        assertFalse(verifier.verifyHost("x.example.org", cert("root")));
    }

    @Test
    public void ipLiteralMatchesOnlyIpAltNames() throws Exception {
        X509Certificate leaf = cert("leaf");
        assertTrue(verifier.verifyHost("10.0.0.1", leaf));
        assertTrue(verifier.verifyHost("2001:DB8:0:0:0:0:0:1", leaf));
        assertFalse(verifier.verifyHost("10.0.0.3", leaf));
        assertFalse(verifier.verifyHost("10.0.0.2", cert("other")));
    }

    @Test
    public void commonNameEscapesAndQuotesAreUndone() {
        X500Principal p = new X500Principal("O=x+CN=\"a,b\\\"c\", CN=second, OU=d\\+e\\\\41");
        assertEquals("a,b\"c", new DistinguishedNameParser(p).findValue("cn"));
        assertEquals("d+e\\41", new DistinguishedNameParser(p).findValue("OU"));
        assertEquals("a\u0000b", new DistinguishedNameParser(new X500Principal("CN=a\u0000b")).findValue("CN"));
        assertNull(new DistinguishedNameParser(p).findValue("L"));
    }
}
