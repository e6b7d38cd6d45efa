/*
 * Projected CRS that keeps its base geographic CRS and the conversion from it, taking its datum
 * from the base so both share one datum. Two constructors wrap a method and transform into a
 * Projection or ConicProjection whose source is the base and whose target is this CRS; the third
 * takes a conversion ready-made. toWKT nests the base GEOGCS, then the method, then parameters
 * converted into the WKT units, then the linear unit, axes and authority.
 */
package com.naver.maroon.referencing.crs;

import com.naver.maroon.referencing.Authority;
import com.naver.maroon.referencing.cs.CartesianCS;
import com.naver.maroon.referencing.datum.Ellipsoid;
import com.naver.maroon.referencing.datum.GeodeticDatum;
import com.naver.maroon.referencing.operation.ConicProjection;
import com.naver.maroon.referencing.operation.Conversion;
import com.naver.maroon.referencing.operation.MathTransform;
import com.naver.maroon.referencing.operation.OperationMethod;
import com.naver.maroon.referencing.operation.Projection;
import com.naver.maroon.referencing.parameter.ParameterValue;
import com.naver.maroon.referencing.parameter.ParameterValueGroup;
import com.naver.maroon.referencing.wkt.WKTHelper;

import java.io.Serializable;

import javax.measure.unit.SI;
import javax.measure.unit.Unit;

/**
 * A geographic CRS flattened by a map projection. The projection's transform takes the base
 * CRS's longitude and latitude in degrees (from its prime meridian) to easting and northing in
 * metres; the axes of the cartesian system give the unit written in WKT.
 */
public class ProjectedCRS extends SingleCRS implements Serializable {

    private static final long serialVersionUID = -4400966568498829693L;

    private final GeographicCRS fBaseCRS;
    private final Conversion fConversionFromBase;

    public ProjectedCRS(String name, Authority auth, OperationMethod method, GeographicCRS base,
            MathTransform transform, CartesianCS cs) {
        this(name, auth, method, base, transform, cs, null);
    }

    /**
     * The conversion from base is a ConicProjection for the conic methods and a Projection
     * otherwise.
     */
    public ProjectedCRS(String name, Authority auth, OperationMethod method, GeographicCRS base,
            MathTransform transform, CartesianCS cs, ParameterValueGroup parameters) {
        // All three constructors take the datum from the base CRS, so the projected CRS and its
        // base always share one datum.
        super(name, auth, base.getDatum(), cs);
        fBaseCRS = base;
        // Without a method, the conversion is named after the CRS itself and is a plain
        // Projection, because the conic test needs the method's operation type.
        String opName = method != null ? method.getName() : name;
        if (method != null && ConicProjection.class.equals(method.getOperationType())) {
            fConversionFromBase = new ConicProjection(opName, null, base, this, transform,
                    method, parameters);
        } else {
            fConversionFromBase = new Projection(opName, null, base, this, transform, method,
                    parameters);
        }
    }

    /**
     * The conversion is kept as given; its source and target are not checked against baseCRS or
     * this CRS.
     */
    public ProjectedCRS(String name, Authority auth, GeographicCRS baseCRS,
            Conversion conversionFromBase, CartesianCS derivedCS) {
        super(name, auth, baseCRS.getDatum(), derivedCS);
        fBaseCRS = baseCRS;
        fConversionFromBase = conversionFromBase;
    }

    @Override
    public GeodeticDatum getDatum() {
        return (GeodeticDatum) super.getDatum();
    }

    @Override
    public CartesianCS getCoordinateSystem() {
        return (CartesianCS) super.getCoordinateSystem();
    }

    public GeographicCRS getBaseCRS() {
        return fBaseCRS;
    }

    public Conversion getConversionFromBase() {
        return fConversionFromBase;
    }

    /**
     * PROJCS["name",GEOGCS[...],PROJECTION[...],PARAMETER[...],...,UNIT[...],AXIS[...],...,
     * AUTHORITY[...]]. Lengths are written in the PROJCS unit and angles in the GEOGCS unit, as
     * WKTHelper reads them; semi_major and semi_minor only when they differ from the ellipsoid.
     */
    @Override
    public String toWKT() throws UnsupportedOperationException {
        // Linear parameters and the UNIT use the first projected axis's unit, while angular
        // parameters use the first unit of the base CRS's axes, the same unit its GEOGCS declares.
        Unit linearUnit = getCoordinateSystem().getAxis(0).getUnit();
        Unit angularUnit = fBaseCRS.getCoordinateSystem().getAxis(0).getUnit();
        StringBuffer sb = new StringBuffer();
        sb.append("PROJCS[\"");
        sb.append(getName());
        sb.append("\",");
        sb.append(fBaseCRS.toWKT());
        OperationMethod method = fConversionFromBase.getMethod();
        if (method != null) {
            sb.append(",");
            sb.append(method.toWKT());
        }
        ParameterValueGroup parameters = fConversionFromBase.getParameterValues();
        if (parameters != null) {
            Ellipsoid ellipsoid = getDatum().getEllipsoid();
            for (ParameterValue value : parameters.values()) {
                String paramName = value.getDescriptor().getName();
                Unit unit = value.getDescriptor().getUnit();
                // Unit.ONE is excluded because a dimensionless unit counts as compatible with the
                // radian in this units library, so scale factors would otherwise be converted as
                // angles; they fall through to null and are written as stored.
                if (unit != null && SI.METRE.isCompatible(unit)) {
                    unit = linearUnit;
                } else if (unit != null && !Unit.ONE.equals(unit) && SI.RADIAN.isCompatible(unit)) {
                    unit = angularUnit;
                } else {
                    unit = null;
                }
                // The stored semi-axis values are compared with the ellipsoid's own, and left out
                // when equal, because the nested GEOGCS already carries the ellipsoid.
                if (paramName.equals("semi_major")
                        && value.doubleValue() == ellipsoid.getSemiMajorAxis()) {
                    continue;
                }
                if (paramName.equals("semi_minor")
                        && value.doubleValue() == ellipsoid.getSemiMinorAxis()) {
                    continue;
                }
                // Parameters whose Double value is NaN are skipped, so no PARAMETER with a NaN
                // value is written.
                if (value.getValue() instanceof Double && ((Double) value.getValue()).isNaN()) {
                    continue;
                }
                sb.append(",PARAMETER[\"");
                sb.append(paramName);
                sb.append("\",");
                // A false_easting stored as 500000 m under a foot axis is written as about
                // 1640419.95; a parameter with no unit has its stored Number written unchanged.
                if (unit != null) {
                    WKTHelper.appendObject(value.doubleValue(unit), sb);
                } else {
                    WKTHelper.appendObject((Number) value.getValue(), sb);
                }
                sb.append("]");
            }
        }
        WKTHelper.appendLinearUnit(sb, linearUnit, true);
        sb.append(",");
        sb.append(getCoordinateSystem().toWKT());
        WKTHelper.appendAuthority(sb, getAuthority(), true);
        sb.append("]");
        return sb.toString();
    }
}
