// Stand-in for the syntax-highlighter library: the Php brush, written from its callers.
package syntaxhighlighter.brush;

/**
 * Highlights PHP: comments, strings and keywords; inside pages, the code in its script regions.
 */
public class BrushPhp extends Brush {

    public BrushPhp() {
        add(C_LINE_COMMENT, "comments");
        add(C_BLOCK_COMMENT, "comments");
        add(HASH_COMMENT, "comments");
        add(DOUBLE_QUOTED_STRING, "string");
        add(SINGLE_QUOTED_STRING, "string");
        add("\\$\\w+", "variable");
        add(NUMBER, "value");
        addKeywords("abstract and array as break case catch class clone const continue declare default do echo "
                + "else elseif empty enddeclare endfor endforeach endif endswitch endwhile extends final "
                + "finally for foreach function global if implements include include_once instanceof "
                + "interface isset list namespace new or print private protected public require require_once "
                + "return static switch throw trait try unset use var while xor yield", "keyword");
        addKeywordsIgnoreCase("true false null", "constants");
        setHtmlScript("<\\?(?:php|=)?([\\s\\S]*?)(?:\\?>|\\z)");
    }
}
