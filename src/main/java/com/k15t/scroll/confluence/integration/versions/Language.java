package com.k15t.scroll.confluence.integration.versions;

import java.util.Locale;

/**
 * A Scroll Versions language: its key and display name, and the parts of its locale.
 */
public class Language {

    private final String key;
    private final String name;
    private final String language;
    private final String country;
    private final String variant;

    public Language(String key, String name, String language, String country, String variant) {
        this.key = key;
        this.name = name;
        this.language = language;
        this.country = country;
        this.variant = variant;
    }

    /**
     * The key is the locale's string form (e.g. "de_CH"), the name its display name.
     */
    public static Language fromLocale(Locale locale) {
        return new Language(locale.toString(), locale.getDisplayName(), locale.getLanguage(), locale.getCountry(),
                locale.getVariant());
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getLanguage() {
        return language;
    }

    public String getCountry() {
        return country;
    }

    public String getVariant() {
        return variant;
    }
}
