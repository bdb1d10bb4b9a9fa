// Stand-in for the host's (UPM's) API: com.atlassian.upm.api.license.entity.LicenseError.
package com.atlassian.upm.api.license.entity;

/** Why a plugin licence is not valid. */
public enum LicenseError {
    EXPIRED, TYPE_MISMATCH, USER_MISMATCH, VERSION_MISMATCH
}
