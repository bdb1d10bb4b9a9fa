/*
 * Inline status label holding text, a color and a subtle flag, all fixed at construction, with a
 * null identifier. Unlike Color, its color string is stored exactly as given.
 */
package com.k15t.scroll.core.model.inline;

public class StatusBox extends InlineElement {

    private String text;
    private String color;
    private boolean subtle;

    public StatusBox(String text, String color, boolean subtle) {
        this.text = text;
        this.color = color;
        this.subtle = subtle;
    }

    public String getText() {
        return text;
    }

    public String getColor() {
        return color;
    }

    public boolean isSubtle() {
        return subtle;
    }

}
