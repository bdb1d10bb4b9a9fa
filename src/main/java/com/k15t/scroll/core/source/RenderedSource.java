/*
 * A Source together with its rendered content as a JDOM element.
 */
package com.k15t.scroll.core.source;

import com.k15t.scroll.core.builder.Source;

import org.jdom.Element;

public interface RenderedSource extends Source {

    Element getContent();

}
