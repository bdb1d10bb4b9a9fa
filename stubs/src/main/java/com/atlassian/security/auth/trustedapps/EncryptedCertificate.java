// Stand-in for the host's (Confluence's) API: com.atlassian.security.auth.trustedapps.EncryptedCertificate.
package com.atlassian.security.auth.trustedapps;

/** A trusted-application token. */
public interface EncryptedCertificate {
}
