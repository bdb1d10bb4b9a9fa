/*
 * Inline emphasis that stores a text color as a "#"-prefixed hex string, whatever notation it was
 * given in. setColor, which the constructor also calls, tries the forms in a fixed order: a
 * six-digit hex code, a three-digit hex code, rgb(r,g,b) notation, the bare literal 990000, and
 * finally a name lookup in COLOR_NAMES. Empty, null or unrecognized input falls back to black,
 * "#000000". The name table is filled once by the static initializer and only read after that.
 */
package com.k15t.scroll.core.model.inline.formatting.emphasis;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class Color extends Emphasis {

    /**
     * Matches "#" followed by exactly six hex digits of either case. Such input is stored
     * unchanged, so "#ABCDEF" keeps its uppercase letters.
     */
    private static final Pattern COLOR_REGEX_CODE = Pattern.compile("^(#\\p{XDigit}{6}?)$");
    /**
     * Matches "#" followed by exactly three hex digits; setColor widens these by doubling each
     * digit.
     */
    private static final Pattern COLOR_REGEX_SHORT = Pattern.compile("^(#\\p{XDigit}{3}?)$");
    /**
     * Accepts only lowercase "rgb" with decimal digits and no spaces, so "rgb(1, 2, 3)" or
     * "RGB(1,2,3)" does not match here. Such input falls through to the name lookup and ends as
     * black.
     */
    private static final Pattern COLOR_RGB_REGEX = Pattern.compile("rgb\\(([0-9]+),([0-9]+),([0-9]+)\\)");

    /**
     * Maps lowercase color names to six-digit hex codes. Both gray and grey spellings are present,
     * and aqua/cyan and fuchsia/magenta share codes. Lookup uses the exact key, so "Red" or " red"
     * is not found.
     */
    private static final Map<String, String> COLOR_NAMES = new HashMap<>();

    static {
        // Runs once during class initialization; nothing else in the class writes to the map, so
        // lookups see only these entries.
        COLOR_NAMES.put("aliceblue", "#f0f8ff");
        COLOR_NAMES.put("antiquewhite", "#faebd7");
        COLOR_NAMES.put("aqua", "#00ffff");
        COLOR_NAMES.put("aquamarine", "#7fffd4");
        COLOR_NAMES.put("azure", "#f0ffff");
        COLOR_NAMES.put("beige", "#f5f5dc");
        COLOR_NAMES.put("bisque", "#ffe4c4");
        COLOR_NAMES.put("black", "#000000");
        COLOR_NAMES.put("blanchedalmond", "#ffebcd");
        COLOR_NAMES.put("blue", "#0000ff");
        COLOR_NAMES.put("blueviolet", "#8a2be2");
        COLOR_NAMES.put("brown", "#a52a2a");
        COLOR_NAMES.put("burlywood", "#deb887");
        COLOR_NAMES.put("cadetblue", "#5f9ea0");
        COLOR_NAMES.put("chartreuse", "#7fff00");
        COLOR_NAMES.put("chocolate", "#d2691e");
        COLOR_NAMES.put("coral", "#ff7f50");
        COLOR_NAMES.put("cornflowerblue", "#6495ed");
        COLOR_NAMES.put("cornsilk", "#fff8dc");
        COLOR_NAMES.put("crimson", "#dc143c");
        COLOR_NAMES.put("cyan", "#00ffff");
        COLOR_NAMES.put("darkblue", "#00008b");
        COLOR_NAMES.put("darkcyan", "#008b8b");
        COLOR_NAMES.put("darkgoldenrod", "#b8860b");
        COLOR_NAMES.put("darkgray", "#a9a9a9");
        COLOR_NAMES.put("darkgrey", "#a9a9a9");
        COLOR_NAMES.put("darkgreen", "#006400");
        COLOR_NAMES.put("darkkhaki", "#bdb76b");
        COLOR_NAMES.put("darkmagenta", "#8b008b");
        COLOR_NAMES.put("darkolivegreen", "#556b2f");
        COLOR_NAMES.put("darkorange", "#ff8c00");
        COLOR_NAMES.put("darkorchid", "#9932cc");
        COLOR_NAMES.put("darkred", "#8b0000");
        COLOR_NAMES.put("darksalmon", "#e9967a");
        COLOR_NAMES.put("darkseagreen", "#8fbc8f");
        COLOR_NAMES.put("darkslateblue", "#483d8b");
        COLOR_NAMES.put("darkslategray", "#2f4f4f");
        COLOR_NAMES.put("darkslategrey", "#2f4f4f");
        COLOR_NAMES.put("darkturquoise", "#00ced1");
        COLOR_NAMES.put("darkviolet", "#9400d3");
        COLOR_NAMES.put("deeppink", "#ff1493");
        COLOR_NAMES.put("deepskyblue", "#00bfff");
        COLOR_NAMES.put("dimgray", "#696969");
        COLOR_NAMES.put("dimgrey", "#696969");
        COLOR_NAMES.put("dodgerblue", "#1e90ff");
        COLOR_NAMES.put("firebrick", "#b22222");
        COLOR_NAMES.put("floralwhite", "#fffaf0");
        COLOR_NAMES.put("forestgreen", "#228b22");
        COLOR_NAMES.put("fuchsia", "#ff00ff");
        COLOR_NAMES.put("gainsboro", "#dcdcdc");
        COLOR_NAMES.put("ghostwhite", "#f8f8ff");
        COLOR_NAMES.put("gold", "#ffd700");
        COLOR_NAMES.put("goldenrod", "#daa520");
        COLOR_NAMES.put("gray", "#808080");
        COLOR_NAMES.put("grey", "#808080");
        COLOR_NAMES.put("green", "#008000");
        COLOR_NAMES.put("greenyellow", "#adff2f");
        COLOR_NAMES.put("honeydew", "#f0fff0");
        COLOR_NAMES.put("hotpink", "#ff69b4");
        COLOR_NAMES.put("indianred", "#cd5c5c");
        COLOR_NAMES.put("indigo", "#4b0082");
        COLOR_NAMES.put("ivory", "#fffff0");
        COLOR_NAMES.put("khaki", "#f0e68c");
        COLOR_NAMES.put("lavender", "#e6e6fa");
        COLOR_NAMES.put("lavenderblush", "#fff0f5");
        COLOR_NAMES.put("lawngreen", "#7cfc00");
        COLOR_NAMES.put("lemonchiffon", "#fffacd");
        COLOR_NAMES.put("lightblue", "#add8e6");
        COLOR_NAMES.put("lightcoral", "#f08080");
        COLOR_NAMES.put("lightcyan", "#e0ffff");
        COLOR_NAMES.put("lightgoldenrodyellow", "#fafad2");
        COLOR_NAMES.put("lightgreen", "#90ee90");
        COLOR_NAMES.put("lightgray", "#d3d3d3");
        COLOR_NAMES.put("lightgrey", "#d3d3d3");
        COLOR_NAMES.put("lightpink", "#ffb6c1");
        COLOR_NAMES.put("lightsalmon", "#ffa07a");
        COLOR_NAMES.put("lightseagreen", "#20b2aa");
        COLOR_NAMES.put("lightskyblue", "#87cefa");
        COLOR_NAMES.put("lightslategray", "#778899");
        COLOR_NAMES.put("lightslategrey", "#778899");
        COLOR_NAMES.put("lightsteelblue", "#b0c4de");
        COLOR_NAMES.put("lightyellow", "#ffffe0");
        COLOR_NAMES.put("lime", "#00ff00");
        COLOR_NAMES.put("limegreen", "#32cd32");
        COLOR_NAMES.put("linen", "#faf0e6");
        COLOR_NAMES.put("magenta", "#ff00ff");
        COLOR_NAMES.put("maroon", "#800000");
        COLOR_NAMES.put("mediumaquamarine", "#66cdaa");
        COLOR_NAMES.put("mediumblue", "#0000cd");
        COLOR_NAMES.put("mediumorchid", "#ba55d3");
        COLOR_NAMES.put("mediumpurple", "#9370db");
        COLOR_NAMES.put("mediumseagreen", "#3cb371");
        COLOR_NAMES.put("mediumslateblue", "#7b68ee");
        COLOR_NAMES.put("mediumspringgreen", "#00fa9a");
        COLOR_NAMES.put("mediumturquoise", "#48d1cc");
        COLOR_NAMES.put("mediumvioletred", "#c71585");
        COLOR_NAMES.put("midnightblue", "#191970");
        COLOR_NAMES.put("mintcream", "#f5fffa");
        COLOR_NAMES.put("mistyrose", "#ffe4e1");
        COLOR_NAMES.put("moccasin", "#ffe4b5");
        COLOR_NAMES.put("navajowhite", "#ffdead");
        COLOR_NAMES.put("navy", "#000080");
        COLOR_NAMES.put("oldlace", "#fdf5e6");
        COLOR_NAMES.put("olive", "#808000");
        COLOR_NAMES.put("olivedrab", "#6b8e23");
        COLOR_NAMES.put("orange", "#ffa500");
        COLOR_NAMES.put("orangered", "#ff4500");
        COLOR_NAMES.put("orchid", "#da70d6");
        COLOR_NAMES.put("palegoldenrod", "#eee8aa");
        COLOR_NAMES.put("palegreen", "#98fb98");
        COLOR_NAMES.put("paleturquoise", "#afeeee");
        COLOR_NAMES.put("palevioletred", "#db7093");
        COLOR_NAMES.put("papayawhip", "#ffefd5");
        COLOR_NAMES.put("peachpuff", "#ffdab9");
        COLOR_NAMES.put("peru", "#cd853f");
        COLOR_NAMES.put("pink", "#ffc0cb");
        COLOR_NAMES.put("plum", "#dda0dd");
        COLOR_NAMES.put("powderblue", "#b0e0e6");
        COLOR_NAMES.put("purple", "#800080");
        COLOR_NAMES.put("red", "#ff0000");
        COLOR_NAMES.put("rosybrown", "#bc8f8f");
        COLOR_NAMES.put("royalblue", "#4169e1");
        COLOR_NAMES.put("saddlebrown", "#8b4513");
        COLOR_NAMES.put("salmon", "#fa8072");
        COLOR_NAMES.put("sandybrown", "#f4a460");
        COLOR_NAMES.put("seagreen", "#2e8b57");
        COLOR_NAMES.put("seashell", "#fff5ee");
        COLOR_NAMES.put("sienna", "#a0522d");
        COLOR_NAMES.put("silver", "#c0c0c0");
        COLOR_NAMES.put("skyblue", "#87ceeb");
        COLOR_NAMES.put("slateblue", "#6a5acd");
        COLOR_NAMES.put("slategray", "#708090");
        COLOR_NAMES.put("slategrey", "#708090");
        COLOR_NAMES.put("snow", "#fffafa");
        COLOR_NAMES.put("springgreen", "#00ff7f");
        COLOR_NAMES.put("steelblue", "#4682b4");
        COLOR_NAMES.put("tan", "#d2b48c");
        COLOR_NAMES.put("teal", "#008080");
        COLOR_NAMES.put("thistle", "#d8bfd8");
        COLOR_NAMES.put("tomato", "#ff6347");
        COLOR_NAMES.put("turquoise", "#40e0d0");
        COLOR_NAMES.put("violet", "#ee82ee");
        COLOR_NAMES.put("wheat", "#f5deb3");
        COLOR_NAMES.put("white", "#ffffff");
        COLOR_NAMES.put("whitesmoke", "#f5f5f5");
        COLOR_NAMES.put("yellow", "#ffff00");
        COLOR_NAMES.put("yellowgreen", "#9acd32");
    }

    /**
     * Normalized color. Every branch of setColor assigns a non-null string, so this field is never
     * null after construction.
     */
    private String color;

    /**
     * Delegates to setColor, so the constructor's input gets the same normalization as later
     * updates.
     */
    public Color(String color) {
        setColor(color);
    }

    public String getColor() {
        return this.color;
    }

    /**
     * Normalizes the input and stores it. The first matching form wins, and later forms are never
     * checked, so a string shaped like a hex code is never treated as a name.
     */
    public void setColor(String color) {
        if (StringUtils.isNotEmpty(color)) {
            if (COLOR_REGEX_CODE.matcher(color).matches()) {
                this.color = color;
            } else if (COLOR_REGEX_SHORT.matcher(color).matches()) {
                // Example: "#1a3" becomes "#11aa33". Letter case is kept, so "#ABC" gives
                // "#AABBCC". Capacity 7 fits the "#" plus six digits.
                StringBuilder full = new StringBuilder(7);
                full.append("#");

                char r = color.charAt(1);
                full.append(r);
                full.append(r);
                char g = color.charAt(2);
                full.append(g);
                full.append(g);
                char b = color.charAt(3);
                full.append(b);
                full.append(b);
                this.color = full.toString();
            } else {
                // Each channel is parsed as decimal and written in lowercase hex, with a leading
                // zero added when toHexString yields a single digit.
                Matcher rgbMatcher = COLOR_RGB_REGEX.matcher(color);
                if (rgbMatcher.matches()) {
                    // A digit run too large for an int makes parseInt throw NumberFormatException
                    // out of setColor, and the previous color is left in place.
                    int r = Integer.parseInt(rgbMatcher.group(1));
                    int g = Integer.parseInt(rgbMatcher.group(2));
                    int b = Integer.parseInt(rgbMatcher.group(3));
                    String hr = Integer.toHexString(r);
                    String hg = Integer.toHexString(g);
                    String hb = Integer.toHexString(b);
                    StringBuffer hexColor = new StringBuffer();
                    hexColor.append("#");

                    // Example: rgb(255,0,128) gives "ff", "0" and "80", so only the green channel
                    // gets the zero pad, producing "#ff0080".
                    if (hr.length() < 2) {
                        hexColor.append("0");
                    }
                    hexColor.append(hr);

                    if (hg.length() < 2) {
                        hexColor.append("0");
                    }
                    hexColor.append(hg);

                    if (hb.length() < 2) {
                        hexColor.append("0");
                    }
                    hexColor.append(hb);

                    this.color = hexColor.toString();
                } else if ("990000".equals(color)) {
                    // a bare "990000" without leading # is taken as that hex color
                    this.color = "#990000";
                } else {
                    // Exact-key lookup: "navy" gives "#000080", while "Navy", a hex code without
                    // "#" other than 990000, or any unknown word gives "#000000".
                    String colorByName = COLOR_NAMES.get(color);
                    this.color = (colorByName != null ? colorByName : "#000000");
                }
            }
        } else {
            // Reached for null and empty input, because StringUtils.isNotEmpty is false for both.
            this.color = "#000000";
        }
    }
}
