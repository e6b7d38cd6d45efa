/*
 * Expression function that parses its first parameter's text as WKT into a JTS geometry, using a
 * new reader on each call.
 */
package com.naver.maroon.filter.expr.functions;

import com.naver.maroon.feature.Feature;
import com.naver.maroon.filter.FunctionImpl;
import com.vividsolutions.jts.io.WKTReader;

/**
 * GEOMFROMWKT(text): the geometry the WKT text describes.
 */
public class GeomFromWKT implements FunctionImpl {

    @Override
    public Object evaluate(Feature feature, Object[] params) throws Exception {
        // Malformed text makes the JTS reader throw a ParseException, which leaves evaluate
        // unchanged.
        return new WKTReader().read(params[0].toString());
    }
}
