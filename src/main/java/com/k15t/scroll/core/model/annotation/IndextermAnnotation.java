/*
 * Holds one index entry: its terms in order, a topic title and an optional significance. The
 * constructor needs at least one term. getPrimary, getSecondary and getTertiary read the first
 * three positions and return null where a level is missing.
 */
package com.k15t.scroll.core.model.annotation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IndextermAnnotation implements Annotation {

    private String significance = null;
    private List<String> terms = new ArrayList<>();
    private String topicTitle;


    public IndextermAnnotation(String topicTitle, String... terms) {
        this.topicTitle = topicTitle;
        if (terms == null || terms.length == 0) {
            throw new IllegalArgumentException("We need at least one index term.");
        }
        // Copied into an ArrayList because Arrays.asList gives a fixed-size list, and addTerm must
        // be able to append.
        this.terms = new ArrayList<>(Arrays.asList(terms));
    }


    public String getPrimary() {
        if (terms.size() > 0) {
            return terms.get(0);
        }

        return null;
    }


    public String getSecondary() {
        if (terms.size() > 1) {
            return terms.get(1);
        }

        return null;
    }


    /**
     * Example: terms ("A", "B") give primary A, secondary B and tertiary null; terms added past
     * the third show up only in toString.
     */
    public String getTertiary() {
        if (terms.size() > 2) {
            return terms.get(2);
        }

        return null;
    }


    public void addTerm(String term) {
        this.terms.add(term);
    }


    public String getSignificance() {
        return significance;
    }


    public void setSignificance(String significance) {
        this.significance = significance;
    }


    public String getTopicTitle() {
        return topicTitle;
    }


    @Override
    public String toString() {
        return "IndextermAnnotation{"
            +"significance='"+significance+'\''
            +", terms="+terms
            +", topicTitle='"+topicTitle+'\''
            +'}';
    }

}
