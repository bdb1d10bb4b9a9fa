package com.k15t.scroll.core.model.divisions;

/**
 * Heading of a given level (1 for h1 and so on) as found in the content. PageBuilder turns the
 * headings into nested sections; level 0 marks a flattened section of included content.
 */
public class Heading extends Section {

    private int level;

    public Heading(String uniqueIdentifier, String title, int level) {
        super(uniqueIdentifier, title);
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
