/*
 * Annotation holding an anchor id that is fixed at construction; toString prints it as
 * AnchorAnnotation{anchorId='...'}.
 */
package com.k15t.scroll.core.model.annotation;

public class AnchorAnnotation implements Annotation {

    private final String anchorId;


    public AnchorAnnotation(String anchorId) {
        this.anchorId = anchorId;
    }


    public String getAnchorId() {
        return anchorId;
    }


    @Override
    public String toString() {
        return "AnchorAnnotation{"
            +"anchorId='"+anchorId+'\''
            +'}';
    }
}
