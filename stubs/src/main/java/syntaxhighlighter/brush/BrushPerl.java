// Stand-in for the syntax-highlighter library: the Perl brush, written from its callers.
package syntaxhighlighter.brush;

/**
 * Highlights Perl: comments, strings and keywords.
 */
public class BrushPerl extends Brush {

    public BrushPerl() {
        add("^=\\w[\\s\\S]*?^=cut\\b.*$", "comments");
        add(HASH_COMMENT, "comments");
        add(DOUBLE_QUOTED_STRING, "string");
        add(SINGLE_QUOTED_STRING, "string");
        add("[$@%]\\w+", "variable");
        add(NUMBER, "value");
        addKeywords("if elsif else unless while until for foreach last next redo return my our local sub "
                + "package use require no do eq ne lt gt le ge cmp and or not", "keyword");
        addKeywords("print printf chomp chop split join push pop shift unshift keys values defined exists "
                + "delete open close die warn", "functions");
    }
}
