// Stand-in for the syntax-highlighter library: the Xml brush, written from its callers.
package syntaxhighlighter.brush;

/**
 * Highlights XML and HTML: comments, strings and keywords.
 */
public class BrushXml extends Brush {

    public BrushXml() {
        add("<!--[\\s\\S]*?-->", "comments");
        add("<!\\[CDATA\\[[\\s\\S]*?\\]\\]>", "color2");
        add("<[?!][\\w-]+|\\?>", "preprocessor");
        add("</?[\\w:.-]+|/?>", "keyword");
        add("\\s([\\w:.-]+)(?=\\s*=\\s*[\\\"'])", "color1");
        add("=\\s*(\\\"[^\\\"]*\\\"|'[^']*')", "string");
        add("&\\w+;|&#\\w+;", "value");
    }
}
