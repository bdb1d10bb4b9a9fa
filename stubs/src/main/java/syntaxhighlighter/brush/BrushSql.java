// Stand-in for the syntax-highlighter library: the Sql brush, written from its callers.
package syntaxhighlighter.brush;

/**
 * Highlights SQL: comments, strings and keywords.
 */
public class BrushSql extends Brush {

    public BrushSql() {
        add("--.*$", "comments");
        add(C_BLOCK_COMMENT, "comments");
        add("'[^'\\n]*(?:''[^'\\n]*)*'", "string");
        add(DOUBLE_QUOTED_STRING, "string");
        add(NUMBER, "value");
        addKeywordsIgnoreCase("avg count max min sum coalesce nullif cast convert upper lower substring trim length round "
                + "abs now current_date current_timestamp", "functions");
        addKeywordsIgnoreCase("add all alter and any as asc between by case check column constraint create database "
                + "default delete desc distinct drop else end exists foreign from full grant group having if "
                + "in index inner insert into is join key left like limit not null on or order outer primary "
                + "procedure references right select set table then to top truncate union unique update "
                + "values view when where with", "keyword");
    }
}
