/*
 * Finds a bounding box in a filter tree that can narrow a spatial search. The box comes from a
 * spatial predicate's geometry, from a BBox's envelope, or from the first such box among an And's
 * children. Or, Not, Disjoint, comparison filters and null all give null.
 */
package com.naver.maroon.util;

import com.naver.maroon.filter.And;
import com.naver.maroon.filter.BBox;
import com.naver.maroon.filter.BinarySpatialOperator;
import com.naver.maroon.filter.Contains;
import com.naver.maroon.filter.Crosses;
import com.naver.maroon.filter.Equals;
import com.naver.maroon.filter.Filter;
import com.naver.maroon.filter.Intersects;
import com.naver.maroon.filter.Overlaps;
import com.naver.maroon.filter.Touches;
import com.naver.maroon.filter.Within;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;

public class FilterHelper {

    /**
     * Returns null when no box applies, so callers must treat null as no spatial bound.
     */
    public static Envelope extractFilterableBoundingBox(Filter filter) {

        if (filter == null) {

            return null;

        } else if (filter instanceof Intersects
                || filter instanceof Within
                || filter instanceof Contains
                || filter instanceof Equals
                || filter instanceof Touches
                || filter instanceof Crosses
                || filter instanceof Overlaps) {

            BinarySpatialOperator so = (BinarySpatialOperator) filter;

            // The second operand is evaluated against a null feature. Any result other than a
            // Geometry, including null, yields no box.
            Object obj = so.getExpression2().evaluate(null);

            if (obj != null && obj instanceof Geometry) {

                Geometry geo = (Geometry) obj;

                // Copy so that the original envelope won't be affected
                return new Envelope(geo.getEnvelopeInternal());

            } else {

                return null;

            }

        } else if (filter instanceof BBox) {

            BBox bbox = (BBox) filter;

            // Unlike the spatial branch above, no copy is made here.
            return bbox.getBoundingBox();

        } else if (filter instanceof And) {

            And and = (And) filter;

            // Every child of an And must hold, so any one child's box bounds the whole result. The
            // first non-null box wins and later children are not examined. For example,
            // And(PropertyIsEqualTo, BBox b) returns b's box.
            for (Filter f : and.getChildren()) {

                Envelope bb = extractFilterableBoundingBox(f);

                if (bb != null) {
                    return bb;
                }
            }

            return null;

        } else {

            return null;

        }
    }

}
