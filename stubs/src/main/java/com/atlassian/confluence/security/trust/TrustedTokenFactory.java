// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.security.trust.TrustedTokenFactory.
package com.atlassian.confluence.security.trust;

import com.atlassian.security.auth.trustedapps.EncryptedCertificate;

/** Creates the trusted-application token of the current user. */
public interface TrustedTokenFactory {

    EncryptedCertificate getToken();
}
