// Stand-in for the syntax-highlighter library: the MDUltra theme, written from its callers.
package syntaxhighlighter.theme;

import java.awt.Color;

import syntaxhighlight.Style;
import syntaxhighlight.Theme;

/**
 * Theme with bright colours on dark grey.
 */
public class ThemeMDUltra extends Theme {

    public ThemeMDUltra() {
        setBackground(new Color(0x202020));
        setHighlightedBackground(new Color(0x304860));
        setGutterText(new Color(0x406078));
        setGutterBorderColor(new Color(0x506068));
        setPlain(new Style(new Color(0x40F040), null, false));
        addStyle("comments", new Style(new Color(0x5090E0), null, false));
        addStyle("string", new Style(new Color(0x30E030), null, false));
        addStyle("keyword", new Style(new Color(0xB0B0F8), null, true));
        addStyle("preprocessor", new Style(new Color(0x90A8C0), null, false));
        addStyle("variable", new Style(new Color(0xB0B0B0), null, false));
        addStyle("value", new Style(new Color(0xF0E050), null, false));
        addStyle("functions", new Style(new Color(0xF09030), null, false));
        addStyle("constants", new Style(new Color(0xE0E8F8), null, false));
        addStyle("script", new Style(new Color(0x40F040), new Color(0x303030), true));
        addStyle("color1", new Style(new Color(0xD0D0D0), null, false));
        addStyle("color2", new Style(new Color(0xF09030), null, false));
        addStyle("color3", new Style(new Color(0xF06060), null, false));
    }
}
