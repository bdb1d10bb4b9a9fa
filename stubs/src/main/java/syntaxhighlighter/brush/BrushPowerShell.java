// Stand-in for the syntax-highlighter library: the PowerShell brush, written from its callers.
package syntaxhighlighter.brush;

/**
 * Highlights PowerShell: comments, strings and keywords.
 */
public class BrushPowerShell extends Brush {

    public BrushPowerShell() {
        add("<#[\\s\\S]*?#>", "comments");
        add(HASH_COMMENT, "comments");
        add(DOUBLE_QUOTED_STRING, "string");
        add(SINGLE_QUOTED_STRING, "string");
        add("\\$[\\w:]+", "variable");
        add("\\b[A-Za-z]+-[A-Za-z]+\\b", "functions");
        addIgnoreCase("-(?:eq|ne|gt|ge|lt|le|like|notlike|match|notmatch|contains|and|or|not)\\b", "color1");
        addKeywordsIgnoreCase("begin break catch continue data do dynamicparam else elseif end exit filter finally for "
                + "foreach from function if in param process return switch throw trap try until while", "keyword");
    }
}
