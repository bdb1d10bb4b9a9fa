/*
 * On first use, builds a name for every source in the current thread's processing context and
 * answers later lookups by source id from that map. Names are compared case-insensitively against
 * those already handed out and against the reserved names given to the constructor. A duplicate
 * gets a counter before the extension, starting at 2. A candidate over the length limit loses the
 * last character of its base, and its numbering restarts.
 */
package com.k15t.scroll.text.naming.impl;

import com.k15t.scroll.confluence.core.builder.ScrollProcessingContextThreadLocal;
import com.k15t.scroll.core.builder.Source;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class MultiFileLinkNamingStrategy extends DefaultLinkNamingStrategy {

  /**
   * Filled once, on the first lookup; a source id absent from the tree yields null, and the map is
   * never rebuilt for this instance.
   */
  private final Map<String, String> nameCache = new HashMap<>();

  private final Set<String> reservedNames = new HashSet<>();


  public MultiFileLinkNamingStrategy(String... reservedNames) {
    if (reservedNames != null) {
      for (String reservedName : reservedNames) {
        if (reservedName != null) {
          // Stored in lower case to match the lower-case comparison in isFilenameUsed.
          this.reservedNames.add(reservedName.toLowerCase());
        }
      }
    }
  }


  @Override
  protected String generateFileNameForExportScopeLink(Source source) {
    if (nameCache.isEmpty()) {
      // Needs the processing context to be set on the calling thread.
      initMappings();
    }
    return nameCache.get(source.getId());
  }


  private void initMappings() {
    Set<String> usedNames = new HashSet<>();
    for (Source source : ScrollProcessingContextThreadLocal.getContext().getSourceTree()) {
      String base = createNaiveFilename(source);
      String name = createUniqueName(usedNames, base);
      nameCache.put(source.getId(), name);
    }
  }


  protected String createNaiveFilename(Source source) {
    return super.generateFileNameForExportScopeLink(source);
  }


  private String createUniqueName(Set<String> usedNames, String base) {
    // Removes the extension added by the superclass so that the counter goes before it.
    String candidate = StringUtils.removeEnd(base, "." + getExtension());
    candidate = createUniqueName(usedNames, candidate, 1);
    usedNames.add(candidate.toLowerCase());
    candidate = addExtension(candidate);

    return candidate;
  }


  /**
   * Example: if "intro" is taken, "Intro" becomes "Intro2", then "Intro3". If "Intro2.html" is too
   * long, the base becomes "Intr" and counting starts again at 1.
   */
  private String createUniqueName(Set<String> usedNames, String base, int counter) {
    String candidate = getNumberedName(base, counter);

    if (isFilenameUsed(usedNames, candidate)) {
      return createUniqueName(usedNames, base, counter + 1);
    } else if (isFilenameTooLong(addExtension(candidate))) {
      candidate = StringUtils.substring(base, 0, -1);
      return createUniqueName(usedNames, candidate, 1);
    } else {
      return candidate;
    }
  }


  private boolean isFilenameUsed(Set<String> usedNames, String filename) {
    String lowerCaseFilename = filename.toLowerCase();
    return usedNames.contains(lowerCaseFilename) || reservedNames.contains(lowerCaseFilename);
  }

  private String addExtension(String name) {
    return name + "." + getExtension();
  }


  private String getNumberedName(String name, int number) {
    // Counter 1 means the plain name without a number.
    return number < 2 ? name : name + Integer.toString(number);
  }

}
