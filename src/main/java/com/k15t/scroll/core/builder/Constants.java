/*
 * Shared constants: the XHTML namespace bound to prefix "h", and the UTF-8 encoding name.
 */
package com.k15t.scroll.core.builder;

import org.jdom.Namespace;

public class Constants {

    public static final Namespace XHTML_NAMESPACE = Namespace.getNamespace("h", "http://www.w3.org/1999/xhtml");
    public static final String UTF_8 = "UTF-8";
}
