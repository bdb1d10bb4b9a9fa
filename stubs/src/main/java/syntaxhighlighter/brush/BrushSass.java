// Stand-in for the syntax-highlighter library: the Sass brush, written from its callers.
package syntaxhighlighter.brush;

/**
 * Highlights Sass and SCSS: comments, strings and keywords.
 */
public class BrushSass extends Brush {

    public BrushSass() {
        add(C_LINE_COMMENT, "comments");
        add(C_BLOCK_COMMENT, "comments");
        add(DOUBLE_QUOTED_STRING, "string");
        add(SINGLE_QUOTED_STRING, "string");
        add("\\$[\\w-]+", "variable");
        add("@[\\w-]+", "keyword");
        add("\\b([a-z-]+)(?=\\s*:[^;{}\\n]*;)", "keyword");
        add("#[0-9a-fA-F]{3,6}\\b", "value");
        add("-?\\b\\d+(?:\\.\\d+)?(?:px|em|rem|pt|%|ex|cm|mm|in|pc|s|ms|deg)?", "value");
        add("!(?:important|default)", "color1");
    }
}
