// Stand-in for the syntax-highlighter library: the Delphi brush, written from its callers.
package syntaxhighlighter.brush;

/**
 * Highlights Delphi (Object Pascal): comments, strings and keywords.
 */
public class BrushDelphi extends Brush {

    public BrushDelphi() {
        add("\\{\\$[\\s\\S]*?\\}", "preprocessor");
        add("\\{[\\s\\S]*?\\}", "comments");
        add("\\(\\*[\\s\\S]*?\\*\\)", "comments");
        add(C_LINE_COMMENT, "comments");
        add("'[^'\\n]*(?:''[^'\\n]*)*'", "string");
        add("\\$[0-9a-fA-F]+\\b", "value");
        add(NUMBER, "value");
        addKeywordsIgnoreCase("and array as asm begin case class const constructor destructor div do downto else end "
                + "except exports file finalization finally for function goto if implementation in inherited "
                + "initialization inline interface is label library mod nil not object of or out packed "
                + "procedure program property raise record repeat resourcestring set shl shr string then "
                + "threadvar to try type unit until uses var while with xor private protected public "
                + "published virtual override", "keyword");
    }
}
