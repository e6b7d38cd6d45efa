/*
 * Represents a named function call inside a filter expression and resolves it against a
 * process-wide registry of FunctionImpl objects keyed by upper-cased name. The static initializer
 * fills the registry once, and registerFunction and overrideFunction can later extend or replace
 * it. evaluate first evaluates every parameter expression against the feature, then hands the
 * values to the registered implementation.
 */
package com.naver.maroon.filter.expr;

import com.naver.maroon.feature.Feature;
import com.naver.maroon.filter.FunctionImpl;
import com.naver.maroon.filter.expr.functions.Area;
import com.naver.maroon.filter.expr.functions.ArrayOf;
import com.naver.maroon.filter.expr.functions.BitFlag;
import com.naver.maroon.filter.expr.functions.Concat;
import com.naver.maroon.filter.expr.functions.FID;
import com.naver.maroon.filter.expr.functions.GeomFromWKT;
import com.naver.maroon.filter.expr.functions.GetDefaultGeometry;
import com.naver.maroon.filter.expr.functions.IndexOf;
import com.naver.maroon.filter.expr.functions.Length;
import com.naver.maroon.filter.expr.functions.Split;
import com.naver.maroon.filter.expr.functions.Substring;
import com.naver.maroon.util.ClassUtil;
import com.naver.maroon.util.ExpressionVisitor;

import java.util.Arrays;
import java.util.HashMap;

public class Function implements Expression {

    private static final long serialVersionUID = 8934962582250193258L;

    /**
     * Shared by every Function instance; every key is upper-cased, so lookups ignore case and
     * "concat" and "Concat" reach the same entry.
     */
    private static final HashMap<String, FunctionImpl> sFuntionImpls = new HashMap<String, FunctionImpl>();

    static {
        try {
            // Each scanned class assignable to FunctionImpl is built through its no-argument
            // constructor and stored under its upper-cased simple name, for example Area under
            // "AREA".
            Class<?>[] classes = ClassUtil.getClasses("com.naver.maroon.filter.expr.functions");
            for (int i = 0,len = classes.length; i < len; i++) {
                if (FunctionImpl.class.isAssignableFrom(classes[i])) {
                    FunctionImpl fi = (FunctionImpl) classes[i].newInstance();
                    sFuntionImpls.put(fi.getClass().getSimpleName().toUpperCase(),
                            fi);
                }
            }
        } catch (Exception e) {
        }
        
        // fall back to the built-in functions when class scanning found nothing
        if (sFuntionImpls.isEmpty()) {
            // The defaults are added only when the map is still empty, so a scan that stored even
            // one class before an exception skips them all; the exception itself is discarded.
            put(new Area());
            put(new ArrayOf());
            put(new BitFlag());
            put(new Concat());
            put(new FID());
            put(new GetDefaultGeometry());
            put(new GeomFromWKT());
            put(new IndexOf());
            put(new Length());
            put(new Split());
            put(new Substring());
        }
    }

    /**
     * Names compare case-insensitively, so registering "area" fails while "AREA" exists; a fresh
     * name is stored upper-cased.
     */
    public static void registerFunction(String name, FunctionImpl functionImpl) {
        if (sFuntionImpls.containsKey(name.toUpperCase())) {
            throw new RuntimeException("function name is defined already!");
        } else {
            put(name.toUpperCase(), functionImpl);
        }
    }

    /**
     * Only an existing entry can be replaced; an unregistered name throws and must go through
     * registerFunction first.
     */
    public static void overrideFunction(String name, FunctionImpl functionImpl) {
        if (!sFuntionImpls.containsKey(name.toUpperCase())) {
            throw new RuntimeException("overriding function is not found!");
        } else {
            put(name.toUpperCase(), functionImpl);
        }
    }

    private static void put(FunctionImpl function) {
        put(function.getClass().getSimpleName().toUpperCase(), function);
    }

    private static void put(String name, FunctionImpl function) {
        sFuntionImpls.put(name, function);
    }

    protected String fName;

    /**
     * Kept as the array passed in, not copied.
     */
    protected Expression[] fParameters;

    public Function(String name, Expression... parameters) {
        fName = name;
        fParameters = parameters;
    }

    public String getName() {
        return fName;
    }

    public Expression[] getParameters() {
        return fParameters;
    }

    /**
     * Accepts a visitor to visit the filter.
     * 
     * @param visitor
     *            the visitor that will visit the filter.
     */
    public void accept(ExpressionVisitor visitor) {
        visitor.visit(this);
        // The visitor sees this node before the name is checked, so an unknown function throws
        // after visit has run but before any parameter is visited.
        FunctionImpl fi = sFuntionImpls.get(fName.toUpperCase());
        if (fi == null) {
            throw new RuntimeException("Function '" + fName + "' is not found!");
        }
        for (int i = 0; i < fParameters.length; i++) {
            fParameters[i].accept(visitor);
        }
    }

    public Object evaluate(Feature feature) {
        FunctionImpl fi = sFuntionImpls.get(fName.toUpperCase());
        if (fi == null) {
            throw new RuntimeException("Function '" + fName + "' is not found!");
        }
        // Every argument is computed in order, even if the implementation uses only some; with no
        // parameters an empty array is passed.
        Object[] params = new Object[fParameters.length];
        for (int i = 0; i < params.length; i++) {
            params[i] = fParameters[i].evaluate(feature);
        }
        // Any Throwable from the implementation, errors included, surfaces as a RuntimeException.
        try {
            return fi.evaluate(feature, params);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    public int hashCode() {
        return fName.hashCode() + Arrays.hashCode(fParameters);
    }

    public boolean equals(Object obj) {
        boolean result = true;
        if (this == obj) {

        } else if (obj == null || !getClass().equals(obj.getClass())) {
            result = false;
        } else {
            // Names compare case-sensitively here though lookup upper-cases them, so "area" and
            // "AREA" calls with equal parameters are unequal yet run the same implementation.
            Function other = (Function) obj;
            // @formatter:off
            if (!fName.equals(other.fName)
                    || !Arrays.equals(fParameters, other.fParameters)) {
            // @formatter:on
                result = false;
            }
        }
        return result;
    }
}
