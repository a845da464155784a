/*
 * Checks that a server certificate was issued for the host being contacted. verify takes the
 * session's first peer certificate, and verifyHost sends IP literals to an exact match against
 * IP-address alternative names and other hosts to a DNS match. The DNS match tries each DNS
 * alternative name with matchHostname, which allows one leading wildcard label, and falls back to
 * the subject common name only when the certificate lists no DNS names. A certificate whose names
 * cannot be read is treated as having none.
 */
package app.tls;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.security.auth.x500.X500Principal;

import app.http.Util;

public final class OkHostnameVerifier implements HostnameVerifier{

    /**
     * These are the X.509 GeneralName tags for dNSName (2) and iPAddress (7), the first element of
     * each entry returned by getSubjectAlternativeNames.
     */
    private static final int ALT_DNS_NAME = 2;
    private static final int ALT_IPA_NAME = 7;
    public static final OkHostnameVerifier INSTANCE = new OkHostnameVerifier();

    private OkHostnameVerifier()
    {
    }

    public static List<String> getSubjectAltNames(X509Certificate certificate)
    {
        // The combined list holds the IP names first, then the DNS names.
        List<String> ipNames = readAltNames(certificate, ALT_IPA_NAME);
        List<String> dnsNames = readAltNames(certificate, ALT_DNS_NAME);
        List<String> allNames = new ArrayList<>(ipNames.size() + dnsNames.size());
        allNames.addAll(ipNames);
        allNames.addAll(dnsNames);
        return allNames;
    }

    private static List<String> readAltNames(X509Certificate certificate, int type)
    {
        Collection<List<?>> altNames;
        List<String> result;
        try {
            altNames = certificate.getSubjectAlternativeNames();
            // Null means the certificate carries no subject alternative name extension.
            if (altNames == null)
            {
                return Collections.emptyList();
            }
            
            result = new ArrayList<>();
        }
        catch (CertificateParsingException e)
        {
            return Collections.emptyList();
        }
            
        for (List<?> entry : altNames) {
            // Each entry is a [type, value] list; short entries and other types are skipped, and
            // for these two types Java supplies the value as a String.
            if (entry != null && entry.size() >= 2)
            {
                Integer altNameType = (Integer)entry.get(0);
                if (altNameType != null && altNameType.intValue() == type)
                {
                    String altName = (String)entry.get(1);
                    if (altName != null)
                    {
                        result.add(altName);
                    }
                }
            }
        }
        return result;
    }

    private boolean verifyDnsName(String hostname, X509Certificate certificate)
    {
        boolean matched = false;
        boolean hasDnsNames = false;
        String hostnameLower = hostname.toLowerCase(Locale.US);
        List<String> dnsNames = readAltNames(certificate, ALT_DNS_NAME);
        // The loop does not stop at the first match; matched stays true once any name matches.
        for (int i = 0, size = dnsNames.size(); i < size; i++)
        {
            hasDnsNames = true;
            if (matchHostname(hostnameLower, dnsNames.get(i)))
            {
                matched = true;
            }
        }

        // the common name is only consulted when there are no DNS alt names
        if (!hasDnsNames) {
            X500Principal principal = certificate.getSubjectX500Principal();
            DistinguishedNameParser parser = new DistinguishedNameParser(principal);
            String commonName = parser.findValue("cn");
            if (commonName != null) {
                matched = matchHostname(hostnameLower, commonName);
            }
        }
        return matched;
    }

    private boolean verifyIpAddress(String ipAddress, X509Certificate certificate)
    {
        List<String> ipNames = readAltNames(certificate, ALT_IPA_NAME);
        for (int i = 0, size = ipNames.size(); i < size; i++)
        {
            // Compared ignoring case so IPv6 hex digits match in either case.
            if (ipAddress.equalsIgnoreCase(ipNames.get(i)))
            {
                return true;
            }
        }

        return false;
    }

    public boolean matchHostname(String hostname, String pattern)
    {
        // Both names must be non-empty, must not start with a dot and must not end with two dots;
        // anything else is no match.
        if (hostname != null && hostname.length() != 0 && !hostname.startsWith(".") && !hostname.endsWith("..") && pattern != null && pattern.length() != 0 && !pattern.startsWith(".") && !pattern.endsWith(".."))
        {
        	// Adding a trailing dot to both makes "example.com" and "example.com." compare equal;
        	// the hostname is not lowercased here, so callers pass it lowercased as verifyDnsName
        	// does.
        	if (!hostname.endsWith("."))
            	hostname = hostname + ".";
            if (!pattern.endsWith("."))
                pattern = pattern + ".";
                pattern = pattern.toLowerCase(Locale.US);
            if (!pattern.contains("*")) {
                
                return hostname.equals(pattern);
            } else {
            	// only a single leading "*." wildcard is supported
            	if (pattern.startsWith("*.") && pattern.indexOf('*', 1) == -1) {
                    if(hostname.length() < pattern.length())
                        return false;
                    // A bare "*" pattern becomes "*." once the dot is added and is rejected.
                    if("*.".equals(pattern))
                        return false;
                    String suffix = pattern.substring(1);
                    if(hostname.endsWith(suffix)){
                        
                    int prefixLength = hostname.length() - suffix.length();
                    if(prefixLength > 0 && hostname.lastIndexOf('.', prefixLength - 1) != -1)
                        return false;
                    return true;
                	}
                }
                return false;
            }
        } else {
            return false;
        }
    }

    public boolean verifyHost(String host, X509Certificate certificate)
    {
        if (Util.isIpAddress(host))
        {
            return verifyIpAddress(host, certificate);
        }
        return verifyDnsName(host, certificate);
    }

    @Override
	public boolean verify(String hostname, SSLSession session) {
		try {
			return verifyHost(hostname,
					(X509Certificate) session.getPeerCertificates()[0]);
		} catch (SSLException e) {
			return false;
		}
	}
}
