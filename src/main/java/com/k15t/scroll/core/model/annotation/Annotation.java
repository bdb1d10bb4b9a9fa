/*
 * Empty marker type that the annotation classes here implement, so they can be handled as one
 * type.
 */
package com.k15t.scroll.core.model.annotation;

public interface Annotation {

}
