/*
 * OR of two filters, kept by BinaryLogicOperator as ordered children.
 */
package com.naver.maroon.filter;

public class Or extends BinaryLogicOperator {

    private static final long serialVersionUID = 1L;

    public Or(Filter filter1, Filter filter2) {
        super(filter1, filter2);
    }
}
