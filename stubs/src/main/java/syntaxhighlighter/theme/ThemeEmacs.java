// Stand-in for the syntax-highlighter library: the Emacs theme, written from its callers.
package syntaxhighlighter.theme;

import java.awt.Color;

import syntaxhighlight.Style;
import syntaxhighlight.Theme;

/**
 * Theme with a dark, editor-like scheme.
 */
public class ThemeEmacs extends Theme {

    public ThemeEmacs() {
        setBackground(new Color(0x000000));
        setHighlightedBackground(new Color(0x303848));
        setGutterText(new Color(0xC8C8C8));
        setGutterBorderColor(new Color(0x808080));
        setPlain(new Style(new Color(0xE0E0E0), null, false));
        addStyle("comments", new Style(new Color(0xE08030), null, false));
        addStyle("string", new Style(new Color(0x70D060), null, false));
        addStyle("keyword", new Style(new Color(0x40C0F0), null, true));
        addStyle("preprocessor", new Style(new Color(0xD0D080), null, false));
        addStyle("variable", new Style(new Color(0xF0B050), null, false));
        addStyle("value", new Style(new Color(0x30B030), null, false));
        addStyle("functions", new Style(new Color(0x90C8F0), null, false));
        addStyle("constants", new Style(new Color(0xF0A080), null, false));
        addStyle("script", new Style(new Color(0xE0E0E0), new Color(0x181818), true));
        addStyle("color1", new Style(new Color(0xE8D890), null, false));
        addStyle("color2", new Style(new Color(0xE08030), null, false));
        addStyle("color3", new Style(new Color(0xE06060), null, false));
    }
}
