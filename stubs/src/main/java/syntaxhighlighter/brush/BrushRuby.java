// Stand-in for the syntax-highlighter library: the Ruby brush, written from its callers.
package syntaxhighlighter.brush;

/**
 * Highlights Ruby: comments, strings and keywords.
 */
public class BrushRuby extends Brush {

    public BrushRuby() {
        add("^=begin[\\s\\S]*?^=end.*$", "comments");
        add(HASH_COMMENT, "comments");
        add(DOUBLE_QUOTED_STRING, "string");
        add(SINGLE_QUOTED_STRING, "string");
        add("(?<![:\\w]):[a-zA-Z_]\\w*[?!]?", "constants");
        add("@@?\\w+|\\$\\w+", "variable");
        add(NUMBER, "value");
        addKeywords("alias and begin break case class def defined do else elsif end ensure false for if in "
                + "module next nil not or redo rescue retry return self super then true undef unless until "
                + "when while yield", "keyword");
    }
}
