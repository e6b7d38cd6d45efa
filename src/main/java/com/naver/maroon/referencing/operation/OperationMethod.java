package com.naver.maroon.referencing.operation;

import com.naver.maroon.referencing.Authority;
import com.naver.maroon.referencing.ReferenceSystem;
import com.naver.maroon.referencing.wkt.WKTHelper;

import java.io.Serializable;

/**
 * A method a MathTransformFactory can build transforms for, e.g. Transverse_Mercator, and the
 * kind of Projection its conversions are.
 */
public class OperationMethod extends ReferenceSystem implements Serializable {

    private static final long serialVersionUID = -1289433520291327733L;

    private final Class<? extends Projection> fOperationType;

    public OperationMethod(String name, Authority auth, Class<? extends Projection> operationType) {
        super(name, auth);
        fOperationType = operationType;
    }

    /**
     * Projection.class, or ConicProjection.class for the conic methods.
     */
    public Class<? extends Projection> getOperationType() {
        return fOperationType;
    }

    /**
     * PROJECTION["name"].
     */
    @Override
    public String toWKT() throws UnsupportedOperationException {
        StringBuffer sb = new StringBuffer();
        sb.append("PROJECTION[\"");
        sb.append(getName());
        sb.append("\"");
        WKTHelper.appendAuthority(sb, getAuthority(), true);
        sb.append("]");
        return sb.toString();
    }
}
