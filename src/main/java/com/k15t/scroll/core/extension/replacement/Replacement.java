package com.k15t.scroll.core.extension.replacement;

import com.k15t.scroll.core.builder.PageBuilder;
import com.k15t.scroll.core.extension.Extension;
import com.k15t.scroll.core.model.Element;

import java.util.Map;

public interface Replacement extends Extension {

    /**
     * Key into the toElement params map; AbstractDateReplacement reads its value as a String.
     */
    String EXPRESSION = "expression";

    /**
     * Returns the element to use in place of a replacement element.
     * @param params additional parameters passed to the replacement.
     * @param replacementContext the replacement context.
     * @return the element to use in place of a replacement element.
     */
    public Element toElement(Map<String, Object> params, ReplacementContext replacementContext) throws ReplacementException;

    /**
     * AbstractReplacement keeps this builder in a protected field for its subclasses.
     */
    void setPageBuilder(PageBuilder pageBuilder);


}
