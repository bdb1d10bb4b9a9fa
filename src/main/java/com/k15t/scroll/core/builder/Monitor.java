/*
 * Collects info, warning and error messages per page, each as a source class, page id, i18n key
 * and parameters, and reports them.
 */
package com.k15t.scroll.core.builder;

import java.util.Map;

public interface Monitor {

    public void info(Class<?> c, String pageId, String i18n, Object... parameters);


    public void warn(Class<?> c, String pageId, String i18n, Object... parameters);


    public void error(Class<?> c, String pageId, String i18n, Object... parameters);


    public boolean hasMessages();


    public Map<?, ?> getMessages();
}
