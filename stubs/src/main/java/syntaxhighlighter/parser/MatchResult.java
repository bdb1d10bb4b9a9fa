// Stand-in for the syntax-highlighter library: one highlighted stretch of code, written from its callers.
package syntaxhighlighter.parser;

/**
 * A stretch of the parsed content (absolute offset and length) and the style key it gets. Bold is
 * null unless the stretch overrides the boldness of its style.
 */
public class MatchResult {

    private final int offset;
    private final int length;
    private final String styleKey;
    private final Boolean bold;

    public MatchResult(int offset, int length, String styleKey, Boolean bold) {
        this.offset = offset;
        this.length = length;
        this.styleKey = styleKey;
        this.bold = bold;
    }

    public int getOffset() {
        return offset;
    }

    public int getLength() {
        return length;
    }

    public String getStyleKey() {
        return styleKey;
    }

    public Boolean isBold() {
        return bold;
    }
}
