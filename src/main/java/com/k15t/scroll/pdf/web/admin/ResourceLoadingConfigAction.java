package com.k15t.scroll.pdf.web.admin;

import com.k15t.scroll.confluence.web.AbstractResourceLoadingConfigAction;

/**
 * Configuration action that helps to debug resource loading issues.
 */
public class ResourceLoadingConfigAction extends AbstractResourceLoadingConfigAction {

}
