// Stand-in for the syntax-highlighter library: the Default theme, written from its callers.
package syntaxhighlighter.theme;

import java.awt.Color;

import syntaxhighlight.Style;
import syntaxhighlight.Theme;

/**
 * Theme with black text on white.
 */
public class ThemeDefault extends Theme {

    public ThemeDefault() {
        setBackground(new Color(0xFFFFFF));
        setHighlightedBackground(new Color(0xE8E8E8));
        setGutterText(new Color(0x9A9A9A));
        setGutterBorderColor(new Color(0x4CAF50));
        setPlain(new Style(new Color(0x000000), null, false));
        addStyle("comments", new Style(new Color(0x3F7F3F), null, false));
        addStyle("string", new Style(new Color(0x1A1AA6), null, false));
        addStyle("keyword", new Style(new Color(0x00006B), null, true));
        addStyle("preprocessor", new Style(new Color(0x7F7F7F), null, false));
        addStyle("variable", new Style(new Color(0x9C5D00), null, false));
        addStyle("value", new Style(new Color(0x0A7A0A), null, false));
        addStyle("functions", new Style(new Color(0xB0007A), null, false));
        addStyle("constants", new Style(new Color(0x2060A0), null, false));
        addStyle("script", new Style(new Color(0x000000), new Color(0xFFF3A0), true));
        addStyle("color1", new Style(new Color(0x7F7F7F), null, false));
        addStyle("color2", new Style(new Color(0xB0007A), null, false));
        addStyle("color3", new Style(new Color(0xC00000), null, false));
    }
}
