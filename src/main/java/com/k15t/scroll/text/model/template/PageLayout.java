package com.k15t.scroll.text.model.template;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class for representing page layouts.
 * <p>
 * Instances of this class can be used as data model for rendering the page layouts, they are not to be confused with
 * the CSS document, which are used to style the final HTML.
 * </p>
 */
public class PageLayout {


    private String name;
    private Map<String, MarginBox> marginBoxes = new HashMap<>();
    private String cssSize;
    private String cssMargin;
    private String cssPadding;

    public PageLayout(String name, String cssSize, String cssMargin, String cssPadding) {
        this.name = name;
        this.cssSize = cssSize;
        this.cssPadding = cssPadding;
        this.cssMargin = cssMargin;
    }

    public void addMarginBox(MarginBox marginBox) {
        // Boxes are keyed by name, so adding a box with a name already present replaces the
        // earlier box. A null box throws a NullPointerException.
        marginBoxes.put(marginBox.getName(), marginBox);
    }

    /**
     * Margin boxes are not included in this text.
     */
    @Override
    public String toString() {
        return "PageLayout{" +
                "name='" + name + '\'' +
                ", cssSize='" + cssSize + '\'' +
                ", cssMargin='" + cssMargin + '\'' +
                ", cssPadding='" + cssPadding + '\'' +
                '}';
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the live map, so changes to it alter this layout.
     */
    public Map<String, MarginBox> getMarginBoxes() {
        return marginBoxes;
    }

    public String getCssSize() {
        return cssSize;
    }

    public String getCssMargin() {
        return cssMargin;
    }

    public String getCssPadding() {
        return cssPadding;
    }
}
