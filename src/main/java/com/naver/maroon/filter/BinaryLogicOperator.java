package com.naver.maroon.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * A logical join of two filters, kept as a list of children in the order given.
 */
public abstract class BinaryLogicOperator implements Filter {

    private static final long serialVersionUID = -3447271612407437584L;

    private final List<Filter> fChildren = new ArrayList<Filter>(2);

    public BinaryLogicOperator(Filter filter1, Filter filter2) {
        fChildren.add(filter1);
        fChildren.add(filter2);
    }

    public List<Filter> getChildren() {
        return fChildren;
    }
}
