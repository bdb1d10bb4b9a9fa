// Stand-in for the syntax-highlighter library: the AppleScript brush, written from its callers.
package syntaxhighlighter.brush;

/**
 * Highlights AppleScript: comments, strings and keywords.
 */
public class BrushAppleScript extends Brush {

    public BrushAppleScript() {
        add("--.*$", "comments");
        add("\\(\\*[\\s\\S]*?\\*\\)", "comments");
        add("(?<![\\w$])#.*$", "comments");
        add(DOUBLE_QUOTED_STRING, "string");
        add(NUMBER, "value");
        addKeywords("about above after against and as at back before beginning behind below beneath beside "
                + "between but by considering contains continue copy div does else end equal equals error "
                + "every exit false first from get given global if ignoring in into is it its last local me "
                + "middle mod my not of on onto or out over prop property put ref reference repeat return "
                + "returning script second set some tell than that the then through thru timeout times to "
                + "transaction true try until where while whose with without", "keyword");
    }
}
