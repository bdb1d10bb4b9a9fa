/*
 * Pluggable part with a settable type identifier and configuration property names.
 */
package com.k15t.scroll.core.extension;

import java.util.List;

public interface Extension {

  String getTypeIdentifier();

  void setTypeIdentifier(String typeIdentifier);

  List<String> getConfigurationProperties();

}
