// Stand-in for the host's (UPM's) API: com.atlassian.upm.api.util.Option.
package com.atlassian.upm.api.util;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

/** A value that may be absent; iterating gives the value if there is one. */
public final class Option<A> implements Iterable<A> {

    private static final Option<Object> NONE = new Option<>(null);

    private final A value;

    private Option(A value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <A> Option<A> none() {
        return (Option<A>) NONE;
    }

    public boolean isDefined() {
        return value != null;
    }

    public A get() {
        if (value == null) {
            throw new NoSuchElementException("The option holds no value.");
        }
        return value;
    }

    @Override
    public Iterator<A> iterator() {
        return value == null ? Collections.<A>emptyIterator() : Collections.singleton(value).iterator();
    }
}
