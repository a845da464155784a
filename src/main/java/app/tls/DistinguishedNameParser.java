/*
 * Reads the principal's name once in RFC 2253 form and scans it again on each lookup, one
 * type=value pair per pass of the outer loop. A value is rebuilt as UTF-8 bytes up to an unquoted
 * ',', '+' or ';'. The type is the trimmed text before '='. Pairs before the match are decoded and
 * then discarded.
 */
package app.tls;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.security.auth.x500.X500Principal;

/** Reads attribute values from a principal's RFC 2253 name. */
public final class DistinguishedNameParser {
    private final String dn;

    public DistinguishedNameParser(X500Principal principal) {
        dn = principal.getName(X500Principal.RFC2253);
    }

    /** The first value of the type (ignoring case), unescaped and unquoted; a #hex value as it is. */
    public String findValue(String type) {
        int i = 0;
        int n = dn.length();
        while (i < n) {
            // Null here means no pair is left. For CN=a,O=x, findValue("O") decodes the CN pair
            // first, steps past its comma, and then returns x.
            int eq = dn.indexOf('=', i);
            if (eq < 0) {
                return null;
            }
            String t = dn.substring(i, eq).trim();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            boolean quoted = false;
            for (i = eq + 1; i < n; i++) {
                char c = dn.charAt(i);
                // A backslash and two hex digits give one raw byte. A multibyte escape such as
                // \C3\A9 therefore becomes one character once all the bytes are decoded.
                if (c == '\\' && i + 2 < n && Character.digit(dn.charAt(i + 1), 16) >= 0
                        && Character.digit(dn.charAt(i + 2), 16) >= 0) {
                    out.write(Integer.parseInt(dn.substring(i + 1, i + 3), 16));
                    i += 2;
                    continue;
                } else if (c == '\\') {
                    // Any other escape drops the backslash and copies the next character as it is,
                    // so CN=a\,b yields a,b.
                    i++;
                } else if (c == '"') {
                    quoted = !quoted;
                    continue;
                } else if (!quoted && (c == ',' || c == '+' || c == ';')) {
                    break;
                }
                int end = i + Character.charCount(dn.codePointAt(i));
                byte[] b = dn.substring(i, end).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
                i = end - 1;
            }
            i++;
            if (t.equalsIgnoreCase(type)) {
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
