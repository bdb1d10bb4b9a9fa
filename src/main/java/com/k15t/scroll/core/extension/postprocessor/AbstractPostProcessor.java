/*
 * Base for post processors that keeps the type identifier in a protected field, so subclasses only
 * implement process.
 */
package com.k15t.scroll.core.extension.postprocessor;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public abstract class AbstractPostProcessor implements PostProcessor {

  protected String typeIdentifier;

  public String getTypeIdentifier() {
    return typeIdentifier;
  }

  public void setTypeIdentifier(String typeIdentifier) {
    this.typeIdentifier = typeIdentifier;
  }

  @Override
  public List<String> getConfigurationProperties() {
    // Reports no configuration properties, returning a new empty list on each call so that callers
    // never share one.
    return new ArrayList<String>(0);
  }

}
