// Stand-in for the syntax-highlighter library: the Vb brush, written from its callers.
package syntaxhighlighter.brush;

/**
 * Highlights Visual Basic: comments, strings and keywords.
 */
public class BrushVb extends Brush {

    public BrushVb() {
        add("'.*$", "comments");
        addIgnoreCase("\\bREM\\b.*$", "comments");
        add("\"[^\"\\n]*(?:\"\"[^\"\\n]*)*\"", "string");
        add(PREPROCESSOR_LINE, "preprocessor");
        add(NUMBER, "value");
        addKeywordsIgnoreCase("addressof and andalso as boolean byref byte byval call case catch class const date decimal "
                + "declare default dim do double each else elseif end enum erase error event exit false "
                + "finally for friend function get gosub goto handles if implements imports in inherits "
                + "integer interface is let lib like long loop me mod module mustinherit mustoverride mybase "
                + "namespace new next not nothing object of on option optional or orelse overloads "
                + "overridable overrides paramarray private property protected public raiseevent readonly "
                + "redim resume return select set shared short single static step stop string structure sub "
                + "then throw to true try typeof until variant when while with withevents writeonly xor", "keyword");
    }
}
