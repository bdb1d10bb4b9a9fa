// Stand-in for the syntax-highlighter library: the FadeToGrey theme, written from its callers.
package syntaxhighlighter.theme;

import java.awt.Color;

import syntaxhighlight.Style;
import syntaxhighlight.Theme;

/**
 * Theme with soft greys on near-black.
 */
public class ThemeFadeToGrey extends Theme {

    public ThemeFadeToGrey() {
        setBackground(new Color(0x141414));
        setHighlightedBackground(new Color(0x303030));
        setGutterText(new Color(0xA8A8A8));
        setGutterBorderColor(new Color(0x4080B0));
        setPlain(new Style(new Color(0xF8F8F8), null, false));
        addStyle("comments", new Style(new Color(0x707C70), null, false));
        addStyle("string", new Style(new Color(0xE0C8A8), null, false));
        addStyle("keyword", new Style(new Color(0xD8D8D8), null, true));
        addStyle("preprocessor", new Style(new Color(0x989898), null, false));
        addStyle("variable", new Style(new Color(0xB8B8B8), null, false));
        addStyle("value", new Style(new Color(0x98D0C0), null, false));
        addStyle("functions", new Style(new Color(0xC8B0F8), null, false));
        addStyle("constants", new Style(new Color(0xE8D090), null, false));
        addStyle("script", new Style(new Color(0xF8F8F8), new Color(0x202020), true));
        addStyle("color1", new Style(new Color(0xB0B0B0), null, false));
        addStyle("color2", new Style(new Color(0xE8B8D0), null, false));
        addStyle("color3", new Style(new Color(0xE07868), null, false));
    }
}
