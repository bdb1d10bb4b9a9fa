package com.k15t.scroll.core.model.inline;

/**
 * Plain text leaf. Uses the no-identifier constructor, so the unique identifier is null until set.
 */
public class SimpleText extends InlineElement {

    private String text;

    public SimpleText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

}
