// Stand-in for the syntax-highlighter library: the Midnight theme, written from its callers.
package syntaxhighlighter.theme;

import java.awt.Color;

import syntaxhighlight.Style;
import syntaxhighlight.Theme;

/**
 * Theme with soft colours on midnight blue.
 */
public class ThemeMidnight extends Theme {

    public ThemeMidnight() {
        setBackground(new Color(0x101828));
        setHighlightedBackground(new Color(0x283850));
        setGutterText(new Color(0x486078));
        setGutterBorderColor(new Color(0x405868));
        setPlain(new Style(new Color(0xD8E8F8), null, false));
        addStyle("comments", new Style(new Color(0x5088D0), null, false));
        addStyle("string", new Style(new Color(0x40C040), null, false));
        addStyle("keyword", new Style(new Color(0xC05050), null, true));
        addStyle("preprocessor", new Style(new Color(0x90A8C0), null, false));
        addStyle("variable", new Style(new Color(0xF0B050), null, false));
        addStyle("value", new Style(new Color(0xF0E060), null, false));
        addStyle("functions", new Style(new Color(0xF0A848), null, false));
        addStyle("constants", new Style(new Color(0xE0E8F8), null, false));
        addStyle("script", new Style(new Color(0xD8E8F8), new Color(0x182438), true));
        addStyle("color1", new Style(new Color(0x90A8C0), null, false));
        addStyle("color2", new Style(new Color(0xF0E060), null, false));
        addStyle("color3", new Style(new Color(0xF05050), null, false));
    }
}
