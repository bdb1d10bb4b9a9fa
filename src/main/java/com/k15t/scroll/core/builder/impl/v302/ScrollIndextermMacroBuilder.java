package com.k15t.scroll.core.builder.impl.v302;

import com.k15t.java.generate.IdGenerator;
import com.k15t.scroll.core.builder.AbstractBuilder;
import com.k15t.scroll.core.builder.BuilderException;
import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.model.annotation.IndextermAnnotation;
import com.k15t.scroll.core.util.LinkUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Builder for a scroll-indexterm macro.
 *
 * @see AbstractBuilder
 */
public class ScrollIndextermMacroBuilder extends AbstractBuilder  {

    public static final String TAG = "scroll-indexterm";

    public static final Object TITLE = "title";
    public static final String SIGNIFICANCE = "significance";
    public static final String SIGNIFICANCE_NORMAL = "normal";
    public static final String SIGNIFICANCE_PREFERRED = "preferred";

    public ScrollIndextermMacroBuilder(List<AbstractBuilder> builders) {
        super(builders);
    }

    @Override
    public boolean matches(ScrollProcessingContext context, Element htmlElement) {
        return TAG.equals(htmlElement.getName());
    }

    @Override
    protected boolean accept(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent) {
        return true;
    }

    /**
     * Every attribute other than significance and title is taken as a term, in the order JDOM
     * returns them, and the term attribute names are ignored. For example, a="Java" b="JVM"
     * significance="preferred" gives terms Java and JVM with preferred significance.
     */
    @Override
    protected void buildAccepted(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent, Element htmlElement) throws BuilderException {

        final List<String> terms = new ArrayList<>();

        @SuppressWarnings("unchecked")  // JDOM returns a raw list
        final List<Attribute> attributeList = htmlElement.getAttributes();

        String significance = SIGNIFICANCE_NORMAL;
        String topicTitle = null;

        for (Attribute attribute : attributeList) {

            if (SIGNIFICANCE.equals(attribute.getName())) {

                // if there are multiple significance attributes, the last one is used
                if (SIGNIFICANCE_PREFERRED.equals(attribute.getValue())) {
                    significance = SIGNIFICANCE_PREFERRED;
                } else {
                    // Any other value, including empty or preferred in a different case, resets
                    // the significance to normal.
                    significance = SIGNIFICANCE_NORMAL;
                }

            } else if (TITLE.equals(attribute.getName())) {

                // if there are multiple title attributes, the last non-blank one is used
                String newTitle = attribute.getValue();
                if (StringUtils.isNotBlank(newTitle)) {
                    topicTitle = newTitle;
                }

            } else {
                terms.add(attribute.getValue());
            }
        }

        // Without terms, no annotation is added and no id is generated, even when a title or
        // significance was given.
        if (terms.size() > 0) {

            // add the annotation with all the terms
            IndextermAnnotation indextermAnnotation = new IndextermAnnotation(topicTitle, terms.toArray(new String[0]));
            indextermAnnotation.setSignificance(significance);

            // add to last content element or parent
            com.k15t.scroll.core.model.Element annotatedElement = parent.getLastContentElement() != null ? parent.getLastContentElement() : parent;
            annotatedElement.addAnnotation(indextermAnnotation);

            // Generate a uniqueIdentifier if the annotated element does not have one. Note: The annotated element
            // might already have a unique identifier if there were multiple builders working on it (e.g. two indexterm
            // macros on one paragraph)
            if (StringUtils.isBlank(annotatedElement.getUniqueIdentifier())) {
                annotatedElement.setUniqueIdentifier(generateIndextermId(context));
            }
        }

        // children of the macro are not built
    }

    /**
     * Unreachable while accept returns true.
     */
    @Override
    protected void buildRejected(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent, Element htmlElement) {
        throw new UnsupportedOperationException(htmlElement.getName() + " was rejected although accept always evaluates to true");
    }

    private String generateIndextermId(ScrollProcessingContext context) {
        // first generate an ID that still has to be scoped, then immediately scope it
        return LinkUtil.getSafeScopedId(context.getCurrentSource(), generateRandomUnscopedIndextermId());
    }

    /**
     * Returns an id that is not yet scoped to a source. It needs no context, so it can be called
     * on its own.
     */
    static String generateRandomUnscopedIndextermId() {
        return "indexterm-" + IdGenerator.newRandomHexEncodedId(16, true);
    }

}
