// Stand-in for the host's (Confluence's) API: com.atlassian.security.auth.trustedapps.EncryptedCertificate.
package com.atlassian.security.auth.trustedapps;

/** A trusted-application token: the application that issued it and the certificate that signs its user in. */
public interface EncryptedCertificate {

    String getID();

    String getCertificate();
}
