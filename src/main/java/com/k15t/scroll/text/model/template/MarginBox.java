/*
 * Pairs a margin box name with its content; the name's prefix decides whether the box counts as
 * top or bottom.
 */
package com.k15t.scroll.text.model.template;

/**
 * Base class for margin boxes.
 */
public class MarginBox {

    private String name;
    private String content;

    public MarginBox(String name, String content) {
        this.content = content;
        this.name = name;
    }


    /**
     * A null name throws NullPointerException, and a name such as "left-top" is neither top nor
     * bottom.
     */
    public boolean isTop() {
        return name.startsWith("top");
    }

    public boolean isBottom() {
        return name.startsWith("bottom");
    }

    @Override
    public String toString() {
        return "MarginBox [name= " + name + ", content=" + content + "]";
    }

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }
}
