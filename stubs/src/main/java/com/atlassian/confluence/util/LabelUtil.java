// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.util.LabelUtil.
package com.atlassian.confluence.util;

import java.util.ArrayList;
import java.util.List;

/** Label string helpers. */
public class LabelUtil {

    /** Splits at white space and commas, e.g. "a, b c" gives [a, b, c]. */
    public static List<String> split(String labels) {
        List<String> result = new ArrayList<>();
        for (String label : labels.split("[\\s,]+")) {
            if (!label.isEmpty()) {
                result.add(label);
            }
        }
        return result;
    }
}
