// Stand-in for the syntax-highlighter library: the Django theme, written from its callers.
package syntaxhighlighter.theme;

import java.awt.Color;

import syntaxhighlight.Style;
import syntaxhighlight.Theme;

/**
 * Theme with light text on dark green.
 */
public class ThemeDjango extends Theme {

    public ThemeDjango() {
        setBackground(new Color(0x143020));
        setHighlightedBackground(new Color(0x264A36));
        setGutterText(new Color(0x608870));
        setGutterBorderColor(new Color(0x50A060));
        setPlain(new Style(new Color(0xF0F0F0), null, false));
        addStyle("comments", new Style(new Color(0x6A9070), null, false));
        addStyle("string", new Style(new Color(0xB0F0A8), null, false));
        addStyle("keyword", new Style(new Color(0xC0E070), null, true));
        addStyle("preprocessor", new Style(new Color(0xA0C0A8), null, false));
        addStyle("variable", new Style(new Color(0xF0C070), null, false));
        addStyle("value", new Style(new Color(0xF0E080), null, false));
        addStyle("functions", new Style(new Color(0xE0A060), null, false));
        addStyle("constants", new Style(new Color(0xD0E0F8), null, false));
        addStyle("script", new Style(new Color(0xF0F0F0), new Color(0x1C4030), true));
        addStyle("color1", new Style(new Color(0xE0A0A8), null, false));
        addStyle("color2", new Style(new Color(0xA0C0A8), null, false));
        addStyle("color3", new Style(new Color(0xE08080), null, false));
    }
}
