package com.k15t.scroll.core.model.annotation;

/**
 * Annotation carrying a text for an element, e.g. the caption of a gallery image, stored unchanged.
 */
public class TextAnnotation implements Annotation {

    private final String text;


    public TextAnnotation(String text) {
        this.text = text;
    }


    public String getText() {
        return text;
    }

}
