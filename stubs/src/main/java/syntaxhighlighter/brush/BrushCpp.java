// Stand-in for the syntax-highlighter library: the Cpp brush, written from its callers.
package syntaxhighlighter.brush;

/**
 * Highlights C and C++: comments, strings and keywords.
 */
public class BrushCpp extends Brush {

    public BrushCpp() {
        add(C_LINE_COMMENT, "comments");
        add(C_BLOCK_COMMENT, "comments");
        add(PREPROCESSOR_LINE, "preprocessor");
        add(DOUBLE_QUOTED_STRING, "string");
        add(SINGLE_QUOTED_STRING, "string");
        add(NUMBER, "value");
        addKeywords("auto bool break case catch char class const const_cast continue default delete do double "
                + "dynamic_cast else enum explicit extern false float for friend goto if inline int long "
                + "mutable namespace new nullptr operator private protected public register reinterpret_cast "
                + "return short signed sizeof static static_cast struct switch template this throw true try "
                + "typedef typeid typename union unsigned using virtual void volatile wchar_t while", "keyword");
    }
}
