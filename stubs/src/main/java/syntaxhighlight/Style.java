// Stand-in for the syntax-highlighter library: the look of one style key, written from its callers.
package syntaxhighlight;

import java.awt.Color;

/**
 * Text colour, optional background and boldness that a theme gives to a style key.
 */
public class Style {

    private final Color color;
    private final Color background;
    private final boolean bold;

    public Style(Color color, Color background, boolean bold) {
        this.color = color;
        this.background = background;
        this.bold = bold;
    }
}
