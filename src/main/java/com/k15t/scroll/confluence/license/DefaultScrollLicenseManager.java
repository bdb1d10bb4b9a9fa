/*
 * Answers license questions for this plugin inside Confluence by combining two sources: the
 * plugin's own license, fetched anew from the plugin license manager on every call, and the
 * Confluence host license, looked up once and cached. Most queries return null or false when no
 * plugin license is installed. checkLicense first exempts Confluence developer licenses with
 * exactly five users. Otherwise it turns plugin license errors into LicenseProblemException with
 * localized text, or reports a missing license with wording that depends on whether the current
 * user is a Confluence administrator. Collaborators are injected by Spring, so methods work only
 * after wiring.
 */
package com.k15t.scroll.confluence.license;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.license.License;
import com.atlassian.license.LicenseManager;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.k15t.scroll.confluence.services.i18n.ScopedI18nHelper;
import com.k15t.scroll.confluence.services.product.impl.ScrollProductInfoProvider;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.ReadableInstant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultScrollLicenseManager implements ScrollPluginLicenseManager {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Host license, filled in lazily by getConfluenceLicense and then reused for the life of this
     * bean.
     */
    private License atlassianLicense;

    @Autowired
    private PermissionManager permissionManager;

    @Autowired
    private PluginLicenseManager pluginLicenseManager;

    @Autowired
    private ScopedI18nHelper scopedI18nHelper;

    @Autowired
    private ScrollProductInfoProvider scrollProductInfoProvider;

    @Autowired
    private ApplicationProperties applicationProperties;

    // Returns null if no MP license is available
    private PluginLicense getMarketplaceLicense() {
        // getLicense() yields an option value; iterating a defined option gives its single
        // license, so the loop returns on its first pass.
        if (this.pluginLicenseManager.getLicense().isDefined()) {
            for (PluginLicense pl : this.pluginLicenseManager.getLicense()) {
                return pl;
            }
        }
        return null;
    }

    /**
     * True only when a user-limited plugin license allows more users than Confluence does, e.g.
     * 100 plugin seats against 50 Confluence users gives true; an unlimited plugin license or no
     * license gives false.
     */
    public boolean extendsMaxUsers() {
        int maxConfUsers = this.getConfluenceLicense().getUsers();
        PluginLicense mpl = this.getMarketplaceLicense();
        if (mpl != null) {
            return !mpl.isUnlimitedNumberOfUsers() && (mpl.getMaximumNumberOfUsers().get() > maxConfUsers);
        } else {
            return false;
        }
    }

    /**
     * The plugin license's user limit, or null when there is no license or it defines no maximum.
     */
    public Number getLicensedUserCount() throws IllegalStateException {
        PluginLicense mpl = this.getMarketplaceLicense();
        if (mpl != null) {
            return mpl.getMaximumNumberOfUsers().isDefined() ? mpl.getMaximumNumberOfUsers().get() : null;
        } else {
            return null;
        }
    }

    /**
     * False only for a Confluence developer license with exactly five users, which checkLicense
     * then lets through without any plugin license.
     */
    public boolean needProductLicense() {
        return !this.isFiveUserDeveloperLicense();
    }

    private boolean isFiveUserDeveloperLicense() {
        License license = this.getConfluenceLicense();
        return license != null && license.getLicenseType() != null && "DEVELOPER".equals(license.getLicenseType().getNewLicenseTypeName()) && (license.getUsers() == 5);
    }

    public boolean isEvaluationLicense() {
        PluginLicense mpl = this.getMarketplaceLicense();
        if (mpl != null) {
            return mpl.isEvaluation();
        } else {
            return false;
        }
    }

    /**
     * The expiry date only for an evaluation license; null for any other license or when none is
     * installed.
     */
    public Date getEvaluationExpiry() {
        PluginLicense mpl = this.getMarketplaceLicense();
        if (mpl != null) {
            return mpl.isEvaluation() ? mpl.getExpiryDate().get().toDate() : null;
        } else {
            return null;
        }
    }

    /**
     * Maps the plugin license type to a display label, or null without a license; a type not
     * listed here is logged and raised as IllegalStateException instead of getting a label.
     */
    public String getLicenseType() {
        PluginLicense mpl = this.getMarketplaceLicense();
        if (mpl != null) {
            switch (mpl.getLicenseType()) {
                case NON_PROFIT:
                    return "Non-Profit License";
                case COMMUNITY:
                    return "Community License";
                case TESTING:
                    return "Testing License";
                case DEVELOPER:
                    return "Developer License";
                case ACADEMIC:
                    return "Academic License";
                case OPEN_SOURCE:
                    return "Open Source License";
                case COMMERCIAL:
                    return "Commercial License";
                case PERSONAL:
                    return "Personal License";
                case DEMONSTRATION:
                    return "Demonstration License";
                case HOSTED:
                    return "Hosted License";
                case STARTER:
                    return "Starter License";
                default:
                    String msg = "Unknown marketplace license type " + mpl.getLicenseType();
                    this.logger.error(msg);
                    throw new IllegalStateException(msg);
            }
        } else {
            return null;
        }
    }

    /**
     * Prefers the maintenance expiry date, falls back to the license expiry date, and gives null
     * when neither is set or no license is installed.
     */
    public Date getLicenseExpiry() {
        PluginLicense mpl = this.getMarketplaceLicense();
        if (mpl != null) {
            if (mpl.getMaintenanceExpiryDate().isDefined()) {
                return mpl.getMaintenanceExpiryDate().get().toDate();
            } else {
                return mpl.getExpiryDate().isDefined() ? mpl.getExpiryDate().get().toDate() : null;
            }
        } else {
            return null;
        }
    }

    /**
     * True when maintenance ends within two months of now: maintenance ending in six weeks lies
     * before now plus two months, giving true, while ending in three months gives false. Without a
     * license the answer is false, and a license without a maintenance date throws.
     */
    public boolean isMaintenanceExpiresSoon() {
        PluginLicense mpl = this.getMarketplaceLicense();
        if (mpl != null) {
            if (mpl.getMaintenanceExpiryDate().isDefined()) {
                DateTime now = new DateTime();
                return now.plusMonths(2).isAfter((ReadableInstant) mpl.getMaintenanceExpiryDate().get());
            } else {
                throw new IllegalStateException("Could not determine maintenance expiry date.");
            }
        } else {
            return false;
        }
    }

    public String getLicensedPluginKey() {
        PluginLicense mpl = this.getMarketplaceLicense();
        if (mpl != null) {
            return mpl.getPluginKey();
        } else {
            return null;
        }
    }

    /**
     * Loaded under the key CONF on first use; a null result is not cached, so the lookup repeats
     * on later calls until it finds a license.
     */
    protected License getConfluenceLicense() {
        if (this.atlassianLicense == null) {
            this.atlassianLicense = LicenseManager.getInstance().getLicense("CONF");
        }
        return this.atlassianLicense;
    }


    /**
     * Returns normally when no plugin license is needed, or when the installed license reports no
     * error or an error not listed below; otherwise throws with a localized message.
     */
    public void checkLicense() throws LicenseProblemException {

        if (!this.needProductLicense()) {
            return;
        }

        // Check marketplace license if we need a license
        if (this.pluginLicenseManager.getLicense().isDefined()) {
            // Each listed error ends the check at once with its own message; any other error value
            // falls to the default branch and the loop continues.
            for (PluginLicense pluginLicense : this.pluginLicenseManager.getLicense()) {
                if (pluginLicense.getError().isDefined()) {
                    switch (pluginLicense.getError().get()) {
                        case EXPIRED:
                            throw new LicenseProblemException(this.scopedI18nHelper.getText("common.error.license.marketplace.expired"));
                        case USER_MISMATCH:
                            // The user-mismatch message shows the plugin license limit next to the
                            // Confluence user count.
                            Integer maxUsers = pluginLicense.getMaximumNumberOfUsers().get();
                            throw new LicenseProblemException(this.scopedI18nHelper.getText("common.error.license.marketplace.usermismatch",
                                    maxUsers, this.getConfluenceLicense().getUsers()));
                        case VERSION_MISMATCH:
                            throw new LicenseProblemException(this.scopedI18nHelper.getText("common.error.license.marketplace.versionmismatch"));
                        case TYPE_MISMATCH:
                            throw new LicenseProblemException(this.scopedI18nHelper.getText("common.error.license.marketplace.typemismatch"));
                        default:
                            // Look at the next license
                            break;
                    }
                }

            }

        } else {
            // It seems no license is currently installed
            this.logger.debug("No marketplace license installed for " + this.scrollProductInfoProvider.getPluginKey());
            // Administrators get the message with the management URL passed as three arguments;
            // other users get text without it.
            String manageUrl = this.getLicenseManagementUrl();
            // The administrator check uses the user bound to the current request thread.
            if (this.permissionManager.isConfluenceAdministrator(AuthenticatedUserThreadLocal.getUser())) {
                throw new LicenseProblemException(this.scopedI18nHelper.getText("common.error.license.notinstalled", manageUrl,
                        manageUrl, manageUrl));
            } else {
                throw new LicenseProblemException(this.scopedI18nHelper.getText("common.error.license.notinstalled.user"));
            }
        }
    }

    /**
     * A base URL B and a plugin key K give B/plugins/servlet/upm?fragment=manage/K.
     */
    public String getLicenseManagementUrl() {
        return this.applicationProperties.getBaseUrl() + "/plugins/servlet/upm?fragment=manage/" + this.scrollProductInfoProvider.getPluginKey();
    }

}
