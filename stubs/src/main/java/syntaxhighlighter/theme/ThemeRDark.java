// Stand-in for the syntax-highlighter library: the RDark theme, written from its callers.
package syntaxhighlighter.theme;

import java.awt.Color;

import syntaxhighlight.Style;
import syntaxhighlight.Theme;

/**
 * Theme with pale colours on dark slate.
 */
public class ThemeRDark extends Theme {

    public ThemeRDark() {
        setBackground(new Color(0x1C2428));
        setHighlightedBackground(new Color(0x344044));
        setGutterText(new Color(0xB0B8B0));
        setGutterBorderColor(new Color(0x485C60));
        setPlain(new Style(new Color(0xC0C4C0), null, false));
        addStyle("comments", new Style(new Color(0x889088), null, false));
        addStyle("string", new Style(new Color(0x70E050), null, false));
        addStyle("keyword", new Style(new Color(0x60A0D0), null, true));
        addStyle("preprocessor", new Style(new Color(0x587078), null, false));
        addStyle("variable", new Style(new Color(0xF0B050), null, false));
        addStyle("value", new Style(new Color(0x30A030), null, false));
        addStyle("functions", new Style(new Color(0xF0A848), null, false));
        addStyle("constants", new Style(new Color(0xE0E8F8), null, false));
        addStyle("script", new Style(new Color(0xC0C4C0), new Color(0x242C30), true));
        addStyle("color1", new Style(new Color(0xE0E8F8), null, false));
        addStyle("color2", new Style(new Color(0xF0A848), null, false));
        addStyle("color3", new Style(new Color(0xE06060), null, false));
    }
}
