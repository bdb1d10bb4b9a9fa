package com.k15t.scroll.core.extension.replacement;

/**
 * This is a marker interface used to identify deferred replacements. Replacements implementing this interface will be
 * executed in a later stage of the export process.
 */
public interface DeferredReplacement extends Replacement {

}
