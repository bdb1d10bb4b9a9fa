/*
 * Links every source as an anchor within the same document: a null or empty anchor is replaced by
 * the source's scoped id, and no file name is used.
 */
package com.k15t.scroll.text.naming.impl;

import com.k15t.scroll.core.builder.Source;
import com.k15t.scroll.core.util.LinkUtil;

import org.apache.commons.lang3.StringUtils;

public class SingleFileLinkNamingStrategy extends DefaultLinkNamingStrategy {

  @Override
  public String generateLinkString(Source source, String anchor) {
    if (StringUtils.isEmpty(anchor)) {
      anchor = LinkUtil.getSafeScopedId(source, null);
    }

    return "#" + anchor;
  }
}
