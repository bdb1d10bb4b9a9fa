// Stand-in for the host's (Confluence's) API: com.atlassian.security.auth.trustedapps.EncryptedCertificate.
package com.atlassian.security.auth.trustedapps;

/** A trusted-application token: the id of the application that vouches and its certificate for a user. */
public interface EncryptedCertificate {

    String getID();

    String getCertificate();
}
