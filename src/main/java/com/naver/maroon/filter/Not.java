/*
 * Negation of one wrapped filter, stored as given and returned by getFilter.
 */
package com.naver.maroon.filter;

public class Not implements Filter {

    private static final long serialVersionUID = 1L;

    private final Filter fFilter;

    public Not(Filter filter) {
        fFilter = filter;
    }

    public Filter getFilter() {
        return fFilter;
    }
}
