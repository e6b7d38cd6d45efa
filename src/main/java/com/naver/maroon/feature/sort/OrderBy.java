package com.naver.maroon.feature.sort;

import com.naver.maroon.filter.expr.Expression;

import java.io.Serializable;

/**
 * One sort key: order is 0 when no direction is given, 1 for ASC and 2 for DESC.
 */
public class OrderBy implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Expression fTarget;

    private final int fOrder;

    public OrderBy(Expression target, int order) {
        fTarget = target;
        fOrder = order;
    }

    public Expression getTarget() {
        return fTarget;
    }

    public int getOrder() {
        return fOrder;
    }
}
