// Stand-in for the syntax-highlighter library: the ColdFusion brush, written from its callers.
package syntaxhighlighter.brush;

/**
 * Highlights ColdFusion: comments, strings and keywords.
 */
public class BrushColdFusion extends Brush {

    public BrushColdFusion() {
        add("<!---[\\s\\S]*?--->", "comments");
        add("<!--[\\s\\S]*?-->", "comments");
        addIgnoreCase("</?(cf\\w+)", "keyword");
        add("#[^#\\n]+#", "variable");
        add(DOUBLE_QUOTED_STRING, "string");
        add(SINGLE_QUOTED_STRING, "string");
        addKeywordsIgnoreCase("and contains eq gt gte is lt lte mod neq not or xor", "keyword");
    }
}
