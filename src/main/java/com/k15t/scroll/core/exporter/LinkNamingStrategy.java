package com.k15t.scroll.core.exporter;

import com.k15t.scroll.core.builder.Source;

/**
 * This strategy has to be used in exporters to generate readable links.
 */
public interface LinkNamingStrategy {

  String generateLinkString(Source destination);

  /**
   * Same as the one-argument form, with a fragment identifier added to the target.
   */
  String generateLinkString(Source destination, String fragmentIdentifier);

  String generateFilenameForSource(Source source);

  /**
   * Turns a raw filename into the form used in exported links.
   */
  String normalizeFilename(String filename);

}
