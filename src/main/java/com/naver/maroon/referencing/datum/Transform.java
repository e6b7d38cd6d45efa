/*
 * Holds a method name and a raw parameter string. getMathTransform builds a fresh
 * MathTransformFactory on each call, starts from that method's default parameters, overrides them
 * from the string, lets the factory adjust them and then creates the transform. Equality and
 * hashing use both strings exactly as written, so a difference only in spacing makes two
 * transforms unequal.
 */
package com.naver.maroon.referencing.datum;

import com.naver.maroon.referencing.operation.MathTransform;
import com.naver.maroon.referencing.operation.MathTransformFactory;
import com.naver.maroon.referencing.parameter.ParameterValueGroup;

import java.io.Serializable;

/**
 * A datum-level transform written as TRANSFORM["method","params"]: the method is one that
 * MathTransformFactory knows, and the parameter string lists name=value pairs separated by
 * commas or semicolons, e.g. "central_meridian=127,scale_factor=1".
 */
public class Transform implements Serializable {

    private static final long serialVersionUID = -6064829346244962153L;

    private final String fMethod;
    private final String fParamString;

    public Transform(String method, String paramString) {
        fMethod = method;
        fParamString = paramString;
    }

    public String getMethod() {
        return fMethod;
    }

    public String getParamString() {
        return fParamString;
    }

    public MathTransform getMathTransform() {
        MathTransformFactory mtf = new MathTransformFactory();
        ParameterValueGroup parameters = mtf.getDefaultParameters(fMethod);
        if (fParamString != null) {
            // "central_meridian=127; scale_factor=1" splits into two pairs, and trim strips the
            // spaces. A piece with no '=' or one that begins with '=' is skipped without an error.
            for (String pair : fParamString.split("[,;]")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    String name = pair.substring(0, eq).trim();
                    String value = pair.substring(eq + 1).trim();
                    // The parameter's declared value class decides how the text is parsed. For an
                    // Integer parameter, "52.0" makes parseInt throw NumberFormatException. Text
                    // that is not a number throws on the double path too.
                    if (Integer.class.equals(parameters.parameter(name).getDescriptor().getValueClass())) {
                        parameters.parameter(name).setValue(Integer.parseInt(value));
                    } else {
                        parameters.parameter(name).setValue(Double.parseDouble(value));
                    }
                }
            }
        }
        // Runs after every override, so any adjustment is based on the values parsed from the
        // string rather than the defaults.
        mtf.adjustParameters(parameters);
        return mtf.createParameterizedTransform(parameters);
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof Transform) {
            Transform other = (Transform) object;
            return (fMethod == null ? other.fMethod == null : fMethod.equals(other.fMethod))
                    && (fParamString == null ? other.fParamString == null
                            : fParamString.equals(other.fParamString));
        }
        return false;
    }

    @Override
    public int hashCode() {
        return (fMethod == null ? 0 : fMethod.hashCode()) * 31
                + (fParamString == null ? 0 : fParamString.hashCode());
    }
}
