/*
 * Runs a fixed series of environment checks and stops at the first failure by throwing
 * IllegalSystemStateException, usually with a localized message from ScopedI18nHelper. The checks
 * cover the Java version, the Confluence server ID, trusted token generation, resolution of the
 * local host name and, unless resource loading is DIRECT, a connection test. When the connection
 * test fails, the message includes the URL of the resource loading settings page, and its wording
 * depends on whether the current remote user is an administrator.
 */
package com.k15t.scroll.confluence.services.system.impl;

import com.atlassian.config.ConfigurationException;
import com.atlassian.confluence.core.ConfluenceSidManager;
import com.atlassian.confluence.security.trust.TrustedTokenFactory;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserManager;
import com.k15t.scroll.confluence.io.ResourceLoadingConfig;
import com.k15t.scroll.confluence.services.i18n.ScopedI18nHelper;
import com.k15t.scroll.confluence.services.io.ResourceLoadingConfigManager;
import com.k15t.scroll.confluence.services.io.impl.ResourceLoadingConnectionHelper;
import com.k15t.scroll.confluence.services.product.impl.ScrollProductInfoProvider;
import com.k15t.scroll.confluence.services.system.IllegalSystemStateException;
import com.k15t.scroll.confluence.services.system.SystemStateChecker;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.lang3.JavaVersion;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultSystemStateChecker implements SystemStateChecker {


    private static final Logger logger = LoggerFactory.getLogger(DefaultSystemStateChecker.class);

    @Autowired
    private TrustedTokenFactory trustedTokenFactory;

    @Autowired
    private ConfluenceSidManager confluenceSidManager;

    @Autowired
    private ResourceLoadingConfigManager resourceLoadingConfigManager;

    @Autowired
    private ResourceLoadingConnectionHelper resourceLoadingConnectionHelper;

    @Autowired
    private ScopedI18nHelper scopedI18nHelper;

    @Autowired
    private ApplicationProperties applicationProperties;

    @Autowired
    private ScrollProductInfoProvider scrollProductInfoProvider;

    @Autowired
    private UserManager userManager;

    @Override
    public void performFullSystemCheck() throws IllegalSystemStateException {
        // The checks run in this order, and an exception from one of them skips all the checks
        // after it, so callers only ever see the first problem found.
        checkRunningOnJdk7();

        checkServerId();

        checkTrustedTokenGenerator();

        checkHostNameResolution();

        checkResourceLoadingConnection();
    }

    private void checkRunningOnJdk7() throws IllegalSystemStateException {
        logger.debug("Checking if running on Java 7 or later.");
        // SystemUtils compares against the specification version of the JVM that is running this
        // code, so a Java 6 runtime fails here.
        if (!SystemUtils.isJavaVersionAtLeast(JavaVersion.JAVA_1_7)) {
            throw new IllegalSystemStateException(scopedI18nHelper.getText("systemcheck.javaolderthanjdk7"));
        }
        logger.debug("Java version is OK: " + SystemUtils.JAVA_SPECIFICATION_VERSION);
    }

    private void checkServerId() throws IllegalSystemStateException {
        logger.debug("Checking server ID.");

        try {
            String sid = confluenceSidManager.getSid();
            // isBlank treats null, an empty string and whitespace alone the same way, so all three
            // are reported as an invalid server ID.
            if (StringUtils.isBlank(sid)) {
                throw new IllegalSystemStateException(scopedI18nHelper.getText("systemcheck.serveridinvalid"));
            }
            logger.debug("Server ID is OK.");
        } catch (ConfigurationException e) {
            // Unlike the other failures, this message is a fixed English text and not an i18n key.
            throw new IllegalSystemStateException("Could not check for valid server ID.", e);
        }
    }

    private void checkTrustedTokenGenerator() throws IllegalSystemStateException {
        logger.debug("Checking generation of trusted tokens.");

        try {
            // The token is discarded; only the fact that it could be generated matters.
            trustedTokenFactory.getToken();
            logger.debug("Successfully retrieved a trusted token.");

        } catch (Exception e) {
            // Any exception counts as a failure here, including runtime exceptions thrown by the
            // token factory.
            throw new IllegalSystemStateException(scopedI18nHelper.getText("systemcheck.tokencreationfailed"), e);
        }
    }

    private void checkHostNameResolution() throws IllegalSystemStateException {
        logger.debug("Checking if local host name can be resolved.");

        try {
            // getLocalHost throws UnknownHostException when the machine's own host name does not
            // resolve to an address.
            InetAddress.getLocalHost();
            logger.debug("Successfully resolved host name.");

        } catch (UnknownHostException e) {
            throw new IllegalSystemStateException(scopedI18nHelper.getText("systemcheck.hostnameresolutionfailed"), e);
        }
    }

    private void checkResourceLoadingConnection() throws IllegalSystemStateException {
        logger.debug("Checking resource loading connection.");
        try {
            ResourceLoadingConfig config = resourceLoadingConfigManager.getConfig();
            // In DIRECT mode there is no connection to test, so the check passes without calling
            // the helper.
            if (config.getType() != ResourceLoadingConfig.Type.DIRECT) {
                resourceLoadingConnectionHelper.performConnectionTest(config);
                logger.debug("Successfully performed connection test.");

            } else {
                logger.debug("Connection test SKIPPED because of DIRECT resource loading mode.");
            }

        } catch (Exception e) {
            // The catch also covers failures from getConfig itself, so the link is built for any
            // error in this check; it is the base URL followed by /admin/, the short plugin key
            // and /resource-loading-config.action.
            String configUrl = applicationProperties.getBaseUrl() +
                    "/admin/" +
                    scrollProductInfoProvider.getShortPluginKey() +
                    "/resource-loading-config.action";
            // The two message keys get the same URL argument; only the text differs, so
            // administrators and other users can be shown different instructions.
            if (userManager.isAdmin(userManager.getRemoteUsername())) {
                throw new IllegalSystemStateException(
                        scopedI18nHelper.getText("systemcheck.connectiontestfailed.admin", configUrl), e
                );
            } else {
                throw new IllegalSystemStateException(
                        scopedI18nHelper.getText("systemcheck.connectiontestfailed.user", configUrl), e
                );
            }
        }
    }

}
