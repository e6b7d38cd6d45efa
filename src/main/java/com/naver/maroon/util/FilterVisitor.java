/*
 * Declares one visit overload per filter kind, from the generic Filter through logical, comparison
 * and spatial operators, on top of the expression visits inherited from ExpressionVisitor. Java
 * picks an overload from the argument's static type at compile time. So a call with a reference
 * typed as Filter reaches visit(Filter) even when the object is an And or a BBox.
 */
package com.naver.maroon.util;

import com.naver.maroon.filter.And;
import com.naver.maroon.filter.BBox;
import com.naver.maroon.filter.BinaryComparisonOperator;
import com.naver.maroon.filter.BinaryLogicOperator;
import com.naver.maroon.filter.BinarySpatialOperator;
import com.naver.maroon.filter.Contains;
import com.naver.maroon.filter.Crosses;
import com.naver.maroon.filter.Disjoint;
import com.naver.maroon.filter.Equals;
import com.naver.maroon.filter.Filter;
import com.naver.maroon.filter.Intersects;
import com.naver.maroon.filter.Not;
import com.naver.maroon.filter.Or;
import com.naver.maroon.filter.Overlaps;
import com.naver.maroon.filter.PropertyIsBetween;
import com.naver.maroon.filter.PropertyIsEqualTo;
import com.naver.maroon.filter.PropertyIsGreaterThan;
import com.naver.maroon.filter.PropertyIsGreaterThanOrEqualTo;
import com.naver.maroon.filter.PropertyIsIn;
import com.naver.maroon.filter.PropertyIsLessThan;
import com.naver.maroon.filter.PropertyIsLessThanOrEqualTo;
import com.naver.maroon.filter.PropertyIsLike;
import com.naver.maroon.filter.PropertyIsNotEqualTo;
import com.naver.maroon.filter.PropertyIsNotIn;
import com.naver.maroon.filter.PropertyIsNull;
import com.naver.maroon.filter.Touches;
import com.naver.maroon.filter.Within;

public interface FilterVisitor extends ExpressionVisitor {
    
    /**
     * Catch-all for any filter held only as Filter.
     */
    void visit(Filter filter);
    
    void visit(And filter);
    
    void visit(Or filter);

    void visit(Not filter);

    /**
     * Receives a comparison filter whose static type is this shared base rather than a concrete
     * PropertyIs type.
     */
    void visit(BinaryComparisonOperator filter);

    void visit(BinaryLogicOperator filter);

    /**
     * A spatial predicate lands here or on a concrete overload below, such as visit(Intersects),
     * depending on the caller's static type.
     */
    void visit(BinarySpatialOperator filter);

    void visit(BBox filter);

    void visit(Contains filter);

    void visit(Crosses filter);

    void visit(Disjoint filter);

    void visit(Equals filter);

    void visit(Intersects filter);

    void visit(Overlaps filter);

    void visit(Touches filter);

    void visit(Within filter);

    /**
     * Each PropertyIs overload from here down is chosen only when the argument is declared as that
     * type.
     */
    void visit(PropertyIsEqualTo filter);

    void visit(PropertyIsNotEqualTo filter);

    void visit(PropertyIsGreaterThan filter);

    void visit(PropertyIsGreaterThanOrEqualTo filter);

    void visit(PropertyIsLessThan filter);

    void visit(PropertyIsLessThanOrEqualTo filter);

    void visit(PropertyIsBetween filter);

    void visit(PropertyIsLike filter);

    void visit(PropertyIsNull filter);

    void visit(PropertyIsIn filter);

    void visit(PropertyIsNotIn filter);
    
}
