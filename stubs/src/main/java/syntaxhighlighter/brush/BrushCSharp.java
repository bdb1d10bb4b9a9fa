// Stand-in for the syntax-highlighter library: the CSharp brush, written from its callers.
package syntaxhighlighter.brush;

/**
 * Highlights C#: comments, strings and keywords.
 */
public class BrushCSharp extends Brush {

    public BrushCSharp() {
        add(C_LINE_COMMENT, "comments");
        add(C_BLOCK_COMMENT, "comments");
        add(PREPROCESSOR_LINE, "preprocessor");
        add("@\"[^\"]*(?:\"\"[^\"]*)*\"", "string");
        add(DOUBLE_QUOTED_STRING, "string");
        add(SINGLE_QUOTED_STRING, "string");
        add(NUMBER, "value");
        addKeywords("abstract as base bool break byte case catch char checked class const continue decimal "
                + "default delegate do double else enum event explicit extern false finally fixed float for "
                + "foreach get goto if implicit in int interface internal is lock long namespace new null "
                + "object operator out override params private protected public readonly ref return sbyte "
                + "sealed set short sizeof stackalloc static string struct switch this throw true try typeof "
                + "uint ulong unchecked unsafe ushort using var virtual void volatile while yield", "keyword");
    }
}
