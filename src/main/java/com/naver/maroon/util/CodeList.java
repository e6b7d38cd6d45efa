package com.naver.maroon.util;

import java.io.Serializable;
import java.util.Collection;

/**
 * Base of the open-ended code lists: each code registers itself in the list its class keeps, and
 * the class answers that list through family().
 */
public abstract class CodeList<E extends CodeList<E>> implements Serializable {

    private static final long serialVersionUID = 5655809691319522885L;

    private final String fName;

    /**
     * Adds this code to values, which the subclass keeps as the list of all its codes.
     */
    @SuppressWarnings("unchecked")
    protected CodeList(String name, Collection<E> values) {
        fName = name;
        synchronized (values) {
            values.add((E) this);
        }
    }

    public String name() {
        return fName;
    }

    public abstract CodeList[] family();

    @Override
    public String toString() {
        return fName;
    }
}
