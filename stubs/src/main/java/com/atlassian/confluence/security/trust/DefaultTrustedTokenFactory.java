// Stand-in for the host's (Confluence's) API: implementation of com.atlassian.confluence.security.trust.TrustedTokenFactory.
package com.atlassian.confluence.security.trust;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.security.auth.trustedapps.EncryptedCertificate;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Creates tokens with which the host vouches for its signed-in user in requests to itself: the certificate is the
 * username with its HMAC under a key of this host; {@link #getUsername} checks one and gives the user it names.
 */
public class DefaultTrustedTokenFactory implements TrustedTokenFactory {

    private final String applicationId;
    private final byte[] key = new byte[32];

    public DefaultTrustedTokenFactory(String applicationId) {
        this.applicationId = applicationId;
        new SecureRandom().nextBytes(key);
    }

    /** The token of the signed-in user, or null for anonymous users. */
    @Override
    public EncryptedCertificate getToken() {
        String username = AuthenticatedUserThreadLocal.getUsername();
        if (username == null) {
            return null;
        }
        String certificate = username + ":" + sign(username);
        return new EncryptedCertificate() {
            @Override
            public String getID() {
                return applicationId;
            }

            @Override
            public String getCertificate() {
                return certificate;
            }
        };
    }

    /** The username of a certificate this host issued under the application id, else null. */
    public String getUsername(String id, String certificate) {
        int colon = certificate != null ? certificate.lastIndexOf(':') : -1;
        if (!applicationId.equals(id) || colon < 0) {
            return null;
        }
        String username = certificate.substring(0, colon);
        return MessageDigest.isEqual(sign(username).getBytes(StandardCharsets.UTF_8),
                certificate.substring(colon + 1).getBytes(StandardCharsets.UTF_8)) ? username : null;
    }

    private String sign(String username) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return Base64.getUrlEncoder().encodeToString(mac.doFinal(username.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
