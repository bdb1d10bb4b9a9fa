/*
 * Callback taking the processing context together with one model element.
 */
package com.k15t.scroll.text.exporter;

import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.model.Element;

public interface ExportEventHandler {

    void handleElement(ScrollProcessingContext processingContext, Element element);

}
