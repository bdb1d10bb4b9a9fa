/*
 * Mutable implementation of ScrollProcessingContext in which each setter stores a reference and
 * the matching getter returns it unchanged, with no validation. Every field stays null until its
 * setter is called, so the values must be set before anything reads them.
 */
package com.k15t.scroll.core.context;

import com.k15t.scroll.core.builder.BuilderConfig;
import com.k15t.scroll.core.builder.Source;
import com.k15t.scroll.core.extension.pageselection.PageSelectionStrategy;

import java.util.Map;

public class DefaultScrollProcessingContext implements ScrollProcessingContext {

  private BuilderConfig builderConfig;

  private PageSelectionStrategy pageSelectionStrategy;

  private Source currentSource;

  private Source sourceTree;

  /**
   * Kept by reference, so changes the caller makes to the map later show through getSourceMap.
   */
  private Map<String, Source> sourceMap;

  public BuilderConfig getBuilderConfig() {
    return builderConfig;
  }

  public void setBuilderConfig(BuilderConfig builderConfig) {
    this.builderConfig = builderConfig;
  }

  public PageSelectionStrategy getPageSelectionStrategy() {
    return pageSelectionStrategy;
  }

  public void setPageSelectionStrategy(PageSelectionStrategy pageSelectionStrategy) {
    this.pageSelectionStrategy = pageSelectionStrategy;
  }

  public Source getCurrentSource() {
    return currentSource;
  }

  /**
   * Only this reference changes; sourceTree and sourceMap stay as they were, so a caller switching
   * sources must keep them consistent itself.
   */
  public void setCurrentSource(Source currentSource) {
    this.currentSource = currentSource;
  }


  public Source getSourceTree() {
    return sourceTree;
  }

  public void setSourceTree(Source sourceTree) {
    this.sourceTree = sourceTree;
  }

  public Map<String, Source> getSourceMap() {
    return sourceMap;
  }

  public void setSourceMap(Map<String, Source> sourceMap) {
    this.sourceMap = sourceMap;
  }

}
