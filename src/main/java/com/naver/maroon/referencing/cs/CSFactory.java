package com.naver.maroon.referencing.cs;

import com.naver.maroon.referencing.Authority;

import javax.measure.unit.NonSI;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;

public class CSFactory {

    private static CSFactory sInstance = null;

    public static CSFactory getInstance() {
        if (sInstance == null) {
            sInstance = new CSFactory();
        }
        return sInstance;
    }

    private CSFactory() {

    }

    /**
     * WKT gives angles as radians times a factor, e.g. UNIT["degree",0.0174532925199433]; a factor
     * that is the degree to within rounding gives the axis the degree itself, so the unit compares
     * equal to NonSI.DEGREE_ANGLE and is written back as "degree".
     */
    public CoordinateSystemAxis createCoordinateSystemAxis(String name, Authority auth,
            String abbreviation, AxisDirection direction, Unit unit) {
        if (unit != null && !unit.equals(NonSI.DEGREE_ANGLE) && SI.RADIAN.isCompatible(unit)
                && !Unit.ONE.equals(unit)
                && Math.abs(unit.getConverterTo(NonSI.DEGREE_ANGLE).convert(1d) - 1) < 1e-12) {
            unit = NonSI.DEGREE_ANGLE;
        }
        return new CoordinateSystemAxis(name, auth, abbreviation, direction, unit);
    }
}
