package com.naver.maroon.filter;

import com.naver.maroon.filter.expr.Expression;
import com.naver.maroon.filter.expr.Literal;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.GeometryFactory;

/**
 * The geometry expression's envelope intersects a box; expression2 is the box as a polygon
 * literal.
 */
public class BBox extends BinarySpatialOperator {

    private static final long serialVersionUID = 1L;

    private static final GeometryFactory GEOMETRY_FACTORY = new GeometryFactory();

    private final Envelope fBoundingBox;

    public BBox(Expression expression, Envelope boundingBox) {
        super(expression, new Literal(GEOMETRY_FACTORY.toGeometry(boundingBox)));
        fBoundingBox = boundingBox;
    }

    public Envelope getBoundingBox() {
        return fBoundingBox;
    }
}
