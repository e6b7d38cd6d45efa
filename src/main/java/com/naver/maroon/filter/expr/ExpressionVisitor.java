package com.naver.maroon.filter.expr;

/**
 * Visits one node of the expression kinds of this package. com.naver.maroon.util.ExpressionVisitor
 * extends it with functions; Expression.accept takes that one and also walks the operands.
 */
public interface ExpressionVisitor {

    void visit(Literal expression);

    void visit(PropertyName expression);

    void visit(Add expression);

    void visit(Subtract expression);

    void visit(Multiply expression);

    void visit(Divide expression);

    void visit(Modular expression);
}
