// Stand-in for the host's (UPM's) API: com.atlassian.upm.osgi.impl.Versions.
package com.atlassian.upm.osgi.impl;

import com.atlassian.plugin.Plugin;
import com.atlassian.upm.osgi.Version;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Makes versions of the form major[.minor[.micro]][(.|-)qualifier], e.g. "5.9.1" or "6.0.0-m12". */
public final class Versions {

    private static final Pattern VERSION = Pattern.compile("(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?[.\\-]?(.*)");

    private Versions() {
    }

    public static Version fromString(String version) {
        Matcher matcher = VERSION.matcher(version.trim());
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Not a version: '" + version + "'.");
        }
        int[] numbers = new int[3];
        for (int i = 0; i < 3; i++) {
            numbers[i] = matcher.group(i + 1) != null ? Integer.parseInt(matcher.group(i + 1)) : 0;
        }
        return new NumberedVersion(numbers, matcher.group(4));
    }

    public static Version fromPlugin(Plugin plugin) {
        return fromString(plugin.getPluginInformation().getVersion());
    }

    /** Compares major, minor and micro numerically, then the qualifier as text (none comes first). */
    private static class NumberedVersion implements Version {

        private final int[] numbers;
        private final String qualifier;

        NumberedVersion(int[] numbers, String qualifier) {
            this.numbers = numbers;
            this.qualifier = qualifier;
        }

        @Override
        public int compareTo(Version other) {
            NumberedVersion that = (NumberedVersion) other;
            for (int i = 0; i < 3; i++) {
                if (numbers[i] != that.numbers[i]) {
                    return Integer.compare(numbers[i], that.numbers[i]);
                }
            }
            return qualifier.compareTo(that.qualifier);
        }
    }
}
