// Stand-in for the syntax-highlighter library: the base of all themes, written from its callers.
package syntaxhighlight;

import java.awt.Color;
import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

/**
 * Fonts, colours and gutter settings of a code block plus a style per style key. Subclasses
 * configure themselves in their no-argument constructor; the defaults are a monospaced font, white
 * background and black text.
 */
public class Theme {

    private Font font = new Font(Font.MONOSPACED, Font.PLAIN, 12);
    private Color background = Color.WHITE;
    private Color highlightedBackground = new Color(0xe8e8e8);

    private Font gutterTextFont = new Font(Font.MONOSPACED, Font.PLAIN, 12);
    private Color gutterText = Color.GRAY;
    private Color gutterBorderColor = Color.GRAY;
    private int gutterBorderWidth = 3;
    private int gutterTextPaddingLeft = 7;
    private int gutterTextPaddingRight = 7;

    private Style plain = new Style(Color.BLACK, null, false);
    private final Map<String, Style> styles = new HashMap<String, Style>();

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public Color getBackground() {
        return background;
    }

    public void setBackground(Color background) {
        this.background = background;
    }

    public Color getHighlightedBackground() {
        return highlightedBackground;
    }

    public void setHighlightedBackground(Color highlightedBackground) {
        this.highlightedBackground = highlightedBackground;
    }

    public Font getGutterTextFont() {
        return gutterTextFont;
    }

    public Color getGutterText() {
        return gutterText;
    }

    public void setGutterText(Color gutterText) {
        this.gutterText = gutterText;
    }

    public Color getGutterBorderColor() {
        return gutterBorderColor;
    }

    public void setGutterBorderColor(Color gutterBorderColor) {
        this.gutterBorderColor = gutterBorderColor;
    }

    public int getGutterBorderWidth() {
        return gutterBorderWidth;
    }

    public int getGutterTextPaddingLeft() {
        return gutterTextPaddingLeft;
    }

    public int getGutterTextPaddingRight() {
        return gutterTextPaddingRight;
    }

    public void setPlain(Style plain) {
        this.plain = plain;
    }

    public void addStyle(String styleKey, Style style) {
        styles.put(styleKey, style);
    }

    /**
     * A null or unknown key gives the plain style.
     */
    public Style getStyle(String styleKey) {
        Style style = styleKey != null ? styles.get(styleKey) : null;
        return style != null ? style : plain;
    }
}
