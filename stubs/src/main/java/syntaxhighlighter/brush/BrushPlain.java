// Stand-in for the syntax-highlighter library: the Plain brush, written from its callers.
package syntaxhighlighter.brush;

/**
 * Plain text: no rules, so nothing is highlighted.
 */
public class BrushPlain extends Brush {

    public BrushPlain() {
    }
}
