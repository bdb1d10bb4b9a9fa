/*
 * Content element carrying an export error or warning message together with the name and initials
 * of whoever reported it.
 */
package com.k15t.scroll.core.model;

/**
 * Element that displays an error or warnings triggered during the export.
 */
public abstract class ErrorElement extends Element {

    /**
     * Not set by the constructor, so it stays null unless setI18nKey is called.
     */
    private String i18nKey;

    private String message;

    private String reporter;

    private String reporterInitials;

    public ErrorElement(String reporter, String reporterInitials, String message) {
        // Passes a null unique identifier, so error elements have none until setUniqueIdentifier
        // is called.
        super(null);
        this.message = message;
        this.reporter = reporter;
        this.reporterInitials = reporterInitials;
    }

    public String getI18nKey() {
        return i18nKey;
    }

    public void setI18nKey(String i18nKey) {
        this.i18nKey = i18nKey;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getReporter() {
        return reporter;
    }

    public void setReporter(String reporter) {
        this.reporter = reporter;
    }

    public String getReporterInitials() {
        return reporterInitials;
    }

    public void setReporterInitials(String reporterInitials) {
        this.reporterInitials = reporterInitials;
    }
}
