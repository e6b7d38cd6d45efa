package com.naver.maroon.util;

import com.naver.maroon.filter.expr.Function;

/**
 * Visits every expression kind, functions included; Expression.accept walks operands and
 * parameters after their node.
 */
public interface ExpressionVisitor extends com.naver.maroon.filter.expr.ExpressionVisitor {

    void visit(Function expression);
}
