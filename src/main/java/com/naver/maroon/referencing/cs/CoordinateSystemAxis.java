package com.naver.maroon.referencing.cs;

import com.naver.maroon.referencing.Authority;
import com.naver.maroon.referencing.ReferenceSystem;

import java.io.Serializable;

import javax.measure.unit.Unit;

/**
 * One axis of a coordinate system: a name, an abbreviation, a direction and the unit of its
 * values.
 */
public class CoordinateSystemAxis extends ReferenceSystem implements Serializable {

    private static final long serialVersionUID = -1220935932711787449L;

    private final String fAbbreviation;
    private final AxisDirection fDirection;
    private final Unit fUnit;

    public CoordinateSystemAxis(String name, Authority auth, String abbreviation,
            AxisDirection direction, Unit unit) {
        super(name, auth);
        fAbbreviation = abbreviation;
        fDirection = direction;
        fUnit = unit;
    }

    public AxisDirection getDirection() {
        return fDirection;
    }

    public Unit getUnit() {
        return fUnit;
    }

    /**
     * AXIS["name",DIRECTION]; an axis made without a name is written under its abbreviation.
     */
    @Override
    public String toWKT() throws UnsupportedOperationException {
        StringBuffer sb = new StringBuffer();
        sb.append("AXIS[\"");
        sb.append(getName() != null ? getName() : fAbbreviation);
        sb.append("\",");
        sb.append(fDirection.name());
        sb.append("]");
        return sb.toString();
    }
}
