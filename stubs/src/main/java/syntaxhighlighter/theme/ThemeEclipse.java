// Stand-in for the syntax-highlighter library: the Eclipse theme, written from its callers.
package syntaxhighlighter.theme;

import java.awt.Color;

import syntaxhighlight.Style;
import syntaxhighlight.Theme;

/**
 * Theme with a white, IDE-like scheme.
 */
public class ThemeEclipse extends Theme {

    public ThemeEclipse() {
        setBackground(new Color(0xFFFFFF));
        setHighlightedBackground(new Color(0xE6EEFA));
        setGutterText(new Color(0x787878));
        setGutterBorderColor(new Color(0xC8C8C8));
        setPlain(new Style(new Color(0x000000), null, false));
        addStyle("comments", new Style(new Color(0x3F7F5F), null, false));
        addStyle("string", new Style(new Color(0x2A00FF), null, false));
        addStyle("keyword", new Style(new Color(0x7F0055), null, true));
        addStyle("preprocessor", new Style(new Color(0x646464), null, false));
        addStyle("variable", new Style(new Color(0x0000C0), null, false));
        addStyle("value", new Style(new Color(0x000000), null, false));
        addStyle("functions", new Style(new Color(0x7F0055), null, false));
        addStyle("constants", new Style(new Color(0x0000C0), null, false));
        addStyle("script", new Style(new Color(0x000000), new Color(0xF4F4F4), true));
        addStyle("color1", new Style(new Color(0x646464), null, false));
        addStyle("color2", new Style(new Color(0x7F0055), null, false));
        addStyle("color3", new Style(new Color(0xFF0000), null, false));
    }
}
