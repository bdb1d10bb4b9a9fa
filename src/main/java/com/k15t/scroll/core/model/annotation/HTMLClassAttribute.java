/*
 * Annotation holding a class value; with no setter, the value given to the constructor stays, and
 * toString shows it in brackets.
 */
package com.k15t.scroll.core.model.annotation;

public class HTMLClassAttribute implements Annotation {
    private String classValue;

    public HTMLClassAttribute(String classValue) {
        this.classValue = classValue;
    }

    public String getClassValue() {
        return classValue;
    }

    @Override
    public String toString() {
        return "HTMLClassAttribute [classValue=" + classValue + "]";
    }
}
