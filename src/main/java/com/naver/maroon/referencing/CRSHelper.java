/*
 * Static helpers for coordinate reference systems: parsing WKT through CRSFactory, measuring
 * geodesic distance on a datum's ellipsoid, and building a chained operation between two geodetic
 * CRSs. getCoordinateOperation collects Step objects in order: the source's axes to a normal form,
 * an optional geocentric detour with a datum shift, then the target's axes. It drops identity
 * steps and turns the rest into Conversions, where the first takes the source CRS and the last the
 * target CRS. The private matrix builders supply those steps, and GeographicAxes gives the inverse
 * that restores three-axis geographic systems.
 */
package com.naver.maroon.referencing;

import com.naver.maroon.referencing.crs.CRSFactory;
import com.naver.maroon.referencing.crs.CoordinateReferenceSystem;
import com.naver.maroon.referencing.crs.GeocentricCRS;
import com.naver.maroon.referencing.crs.GeographicCRS;
import com.naver.maroon.referencing.crs.ProjectedCRS;
import com.naver.maroon.referencing.crs.SingleCRS;
import com.naver.maroon.referencing.cs.AxisDirection;
import com.naver.maroon.referencing.cs.CoordinateSystem;
import com.naver.maroon.referencing.datum.Ellipsoid;
import com.naver.maroon.referencing.datum.GeodeticDatum;
import com.naver.maroon.referencing.operation.AffineTransform;
import com.naver.maroon.referencing.operation.ConcatenatedOperation;
import com.naver.maroon.referencing.operation.Conversion;
import com.naver.maroon.referencing.operation.CoordinateOperation;
import com.naver.maroon.referencing.operation.GeocentricTransform;
import com.naver.maroon.referencing.operation.MathTransform;
import com.naver.maroon.referencing.operation.Operation;
import com.naver.maroon.referencing.operation.matrix.XMatrix;

import java.util.ArrayList;
import java.util.List;

import javax.measure.unit.NonSI;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;

public class CRSHelper {

    /**
     * Private because the class holds only static members and is not meant to be instantiated.
     */
    private CRSHelper() {

    }

    /**
     * Parses a GEOGCS, PROJCS or GEOCCS WKT string; bad WKT throws RuntimeException.
     */
    public static CoordinateReferenceSystem getCRSFromWKT(String wkt) {
        return CRSFactory.getInstance().createFromWKT(wkt);
    }

    /**
     * Geodesic distance in metres between two points given in degrees, on the datum's ellipsoid
     * (Vincenty's inverse formula).
     */
    public static double getDistanceInMeter(GeodeticDatum datum, double lat1, double lon1,
            double lat2, double lon2) {
        // Both axes are converted to metres, so the distance comes out in metres whatever unit the
        // ellipsoid uses; for the WGS 84 axes 6378137 and 6356752.314 the flattening f is about
        // 1/298.257.
        Ellipsoid ellipsoid = datum.getEllipsoid();
        double toMetre = toMetre(ellipsoid.getAxisUnit());
        double a = ellipsoid.getSemiMajorAxis() * toMetre;
        double b = ellipsoid.getSemiMinorAxis() * toMetre;
        double f = (a - b) / a;

        // l is the longitude difference in radians; u1 and u2 are the reduced latitudes, atan((1 -
        // f) tan φ), on the auxiliary sphere.
        double l = Math.toRadians(lon2 - lon1);
        double u1 = Math.atan((1 - f) * Math.tan(Math.toRadians(lat1)));
        double u2 = Math.atan((1 - f) * Math.tan(Math.toRadians(lat2)));
        double sinU1 = Math.sin(u1);
        double cosU1 = Math.cos(u1);
        double sinU2 = Math.sin(u2);
        double cosU2 = Math.cos(u2);

        double lambda = l;
        double sinSigma;
        double cosSigma;
        double sigma;
        double cosSqAlpha;
        double cos2SigmaM;
        int iterations = 0;
        double previous;
        // lambda starts at l and is refined until it moves by at most 1e-12 radians, or until 200
        // passes have run without settling, which can happen for nearly antipodal points; in
        // either case the sigma and alpha values of the last pass feed the series below.
        do {
            double sinLambda = Math.sin(lambda);
            double cosLambda = Math.cos(lambda);
            double t1 = cosU2 * sinLambda;
            double t2 = cosU1 * sinU2 - sinU1 * cosU2 * cosLambda;
            sinSigma = Math.sqrt(t1 * t1 + t2 * t2);
            if (sinSigma == 0) {
                // Coincident points.
                return 0;
            }
            cosSigma = sinU1 * sinU2 + cosU1 * cosU2 * cosLambda;
            sigma = Math.atan2(sinSigma, cosSigma);
            double sinAlpha = cosU1 * cosU2 * sinLambda / sinSigma;
            cosSqAlpha = 1 - sinAlpha * sinAlpha;
            // On the equator cos²α is 0 and the term drops out.
            cos2SigmaM = cosSqAlpha != 0 ? cosSigma - 2 * sinU1 * sinU2 / cosSqAlpha : 0;
            double c = f / 16 * cosSqAlpha * (4 + f * (4 - 3 * cosSqAlpha));
            previous = lambda;
            lambda = l + (1 - c) * f * sinAlpha
                    * (sigma + c * sinSigma
                            * (cos2SigmaM + c * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)));
        } while (Math.abs(lambda - previous) > 1e-12 && ++iterations < 200);

        // uSq is cos²α times the second eccentricity squared, (a² - b²)/b²; bigA and bigB are the
        // series coefficients for the distance along the geodesic.
        double uSq = cosSqAlpha * (a * a - b * b) / (b * b);
        double bigA = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)));
        double bigB = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)));
        double deltaSigma = bigB * sinSigma
                * (cos2SigmaM + bigB / 4
                        * (cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)
                                - bigB / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma)
                                        * (-3 + 4 * cos2SigmaM * cos2SigmaM)));
        // On the equator cos²α is 0, so bigA is 1, bigB is 0 and sigma settles at l/(1 - f); one
        // degree of longitude then gives a·0.0174533, about 111319 m.
        return b * bigA * (sigma - deltaSigma);
    }

    /**
     * The operation taking coordinates of source to coordinates of target, as a
     * ConcatenatedOperation of its steps: axis order and units, the inverse projection, the datum
     * shift in geocentric space (Bursa-Wolf matrix from GeodeticDatum.getAffineTransform), the
     * projection. Works between geographic, projected and geocentric CRSs.
     * <p>
     * Nothing in the app calls it; it is the library entry point for chaining and running
     * coordinate transforms. The returned ConcatenatedOperation links the steps' transforms with
     * ConcatenatedTransform.
     * 
     * @throws IllegalArgumentException
     *             for other kinds of CRS, or datums with no Bursa-Wolf path between them
     */
    public static CoordinateOperation getCoordinateOperation(CoordinateReferenceSystem source,
            CoordinateReferenceSystem target) {
        List<Step> steps = new ArrayList<Step>();
        GeodeticDatum sourceDatum = geodeticDatum(source);
        GeodeticDatum targetDatum = geodeticDatum(target);
        // sameDatum decides whether a geocentric detour with a datum shift is needed at all.
        boolean sameDatum = sourceDatum.equals(targetDatum);

        // Source side, down to longitude/latitude in degrees from Greenwich, or to geocentric
        // X/Y/Z in metres.
        boolean geocentric = false;
        // A geographic source only needs its axes reordered and scaled; geographicToNormal also
        // adds the prime meridian.
        if (source instanceof GeographicCRS) {
            steps.add(new Step("Axis and unit conversion",
                    geographicToNormal(((GeographicCRS) source).getCoordinateSystem(),
                            sourceDatum)));
        } else if (source instanceof ProjectedCRS) {
            ProjectedCRS projected = (ProjectedCRS) source;
            steps.add(new Step("Axis and unit conversion",
                    projectedToNormal(projected.getCoordinateSystem())));
            // The inverse projection runs with the projected CRS as source and the base CRS as
            // target, the reverse of the forward conversion; its longitudes count from the datum's
            // prime meridian, so the +1 shift moves them to Greenwich.
            Conversion projection = projected.getConversionFromBase();
            steps.add(new Step(new Conversion("Inverse of " + projection.getName(), null,
                    projected, projected.getBaseCRS(), projection.getMathTransform().inverse(),
                    projection.getMethod(), projection.getParameterValues())));
            steps.add(new Step("Prime meridian", primeMeridianShift(sourceDatum, 1)));
        } else {
            // geodeticDatum has already rejected every kind except the three geodetic ones, so
            // this branch only sees geocentric CRSs, which reach X/Y/Z in metres by unit scaling
            // alone.
            steps.add(new Step("Axis and unit conversion",
                    geocentricToNormal(source.getCoordinateSystem())));
            geocentric = true;
        }

        // Longitude and latitude are lifted to geocentric X/Y/Z when the datums differ, because
        // the datum shift works on geocentric coordinates, or when the target is itself
        // geocentric; after this, geocentric is true whenever the datums differ.
        if (!geocentric && (!sameDatum || target instanceof GeocentricCRS)) {
            steps.add(new Step("Geographic to geocentric", geocentric(sourceDatum)));
            geocentric = true;
        }
        if (!sameDatum) {
            XMatrix shift = GeodeticDatum.getAffineTransform(sourceDatum, targetDatum);
            if (shift == null) {
                throw new IllegalArgumentException("No datum shift from " + sourceDatum.getName()
                        + " to " + targetDatum.getName());
            }
            steps.add(new Step("Datum shift", new AffineTransform(shift)));
        }
        if (geocentric && !(target instanceof GeocentricCRS)) {
            // The way back to longitude and latitude uses the target datum's ellipsoid, so the
            // shifted X/Y/Z are read on the new ellipsoid.
            steps.add(new Step("Geocentric to geographic", geocentric(targetDatum).inverse()));
        }

        // Target side, from the normal form up to the target's axes and units.
        if (target instanceof GeographicCRS) {
            // For a three-axis target the 3 by 4 normal-form matrix is not square, which is why
            // GeographicAxes builds the inverse from the axes.
            steps.add(new Step("Axis and unit conversion",
                    geographicToNormal(((GeographicCRS) target).getCoordinateSystem(),
                            targetDatum).inverse()));
        } else if (target instanceof ProjectedCRS) {
            ProjectedCRS projected = (ProjectedCRS) target;
            // The target side mirrors the source: the prime meridian is removed (sign -1) before
            // the forward projection, which expects longitudes from the datum's prime meridian.
            steps.add(new Step("Prime meridian", primeMeridianShift(targetDatum, -1)));
            steps.add(new Step(projected.getConversionFromBase()));
            steps.add(new Step("Axis and unit conversion",
                    projectedToNormal(projected.getCoordinateSystem()).inverse()));
        } else {
            steps.add(new Step("Axis and unit conversion",
                    geocentricToNormal(target.getCoordinateSystem()).inverse()));
        }

        // Identity steps are dropped; an operation between equal CRSs keeps one.
        List<Step> kept = new ArrayList<Step>();
        for (Step step : steps) {
            if (!step.isIdentity()) {
                kept.add(step);
            }
        }
        // When every step is an identity, as between two equal geographic CRSs in degrees with
        // east and north axes and a Greenwich meridian, the first step is kept so the operation
        // always has at least one member.
        if (kept.isEmpty()) {
            kept.add(steps.get(0));
        }
        CoordinateOperation[] operations = new CoordinateOperation[kept.size()];
        for (int i = 0; i < operations.length; i++) {
            // Only the first operation gets the source CRS and only the last gets the target CRS,
            // and steps in between get null for both because no CRS object is built for the
            // intermediate forms; ready-made projection steps keep the CRSs they were built with.
            operations[i] = kept.get(i).toOperation(i == 0 ? source : null,
                    i == operations.length - 1 ? target : null);
        }
        return new ConcatenatedOperation(source.getName() + " to " + target.getName(), null,
                operations);
    }

    /**
     * Rejecting every other kind here, such as an engineering CRS, is what limits the later
     * branches of getCoordinateOperation to these three kinds.
     */
    private static GeodeticDatum geodeticDatum(CoordinateReferenceSystem crs) {
        if (crs instanceof GeographicCRS || crs instanceof ProjectedCRS
                || crs instanceof GeocentricCRS) {
            return (GeodeticDatum) ((SingleCRS) crs).getDatum();
        }
        throw new IllegalArgumentException("Not a geodetic CRS: " + crs.getName());
    }

    /**
     * Metres per one of the unit, with a null unit counted as metres; NonSI.FOOT gives 0.3048.
     */
    private static double toMetre(Unit unit) {
        return unit == null ? 1 : unit.getConverterTo(SI.METRE).convert(1d);
    }

    /**
     * Degrees per one of the unit, with a null unit counted as degrees; a radian gives about
     * 57.29578 and a grad 0.9.
     */
    private static double toDegree(Unit unit) {
        return unit == null ? 1 : unit.getConverterTo(NonSI.DEGREE_ANGLE).convert(1d);
    }

    /**
     * Geographic coordinates in the CS's axis order and unit to longitude, latitude in degrees
     * from Greenwich; a height axis is dropped.
     */
    private static MathTransform geographicToNormal(CoordinateSystem cs, GeodeticDatum datum) {
        int dim = cs.getDimension();
        // One column per input axis plus a translation column, and output rows for longitude,
        // latitude and the homogeneous 1; any axis not pointing east, west, north or south, such
        // as height, gets no entry and is dropped.
        XMatrix matrix = new XMatrix(3, dim + 1);
        for (int i = 0; i < dim; i++) {
            AxisDirection direction = cs.getAxis(i).getDirection();
            if (direction == AxisDirection.EAST || direction == AxisDirection.WEST
                    || direction == AxisDirection.NORTH || direction == AxisDirection.SOUTH) {
                double factor = toDegree(cs.getAxis(i).getUnit());
                int row = direction == AxisDirection.EAST || direction == AxisDirection.WEST ? 0 : 1;
                // West and south axes get a negative factor so values grow eastward and northward;
                // for axes (NORTH, EAST) in degrees with a prime meridian 2.5° east, the entries
                // set are (1,0)=1, (0,1)=1 and (0,2)=2.5, so longitude is the second input plus
                // 2.5.
                boolean negative = direction == AxisDirection.WEST
                        || direction == AxisDirection.SOUTH;
                matrix.setElement(row, i, negative ? -factor : factor);
            }
        }
        matrix.setElement(0, dim, datum.getPrimeMeridian().getGreenwichLongitudeInDegrees());
        matrix.setElement(2, dim, 1);
        return new GeographicAxes(matrix, cs, datum);
    }

    /**
     * Projected coordinates in the CS's axis order and unit to easting, northing in metres.
     */
    private static MathTransform projectedToNormal(CoordinateSystem cs) {
        XMatrix matrix = new XMatrix(3, 3);
        // Only the first two axes are read; a north or south axis fills the northing row, and
        // every other direction fills the easting row, so axes (NORTH, EAST) in feet set (1,0) and
        // (0,1) to 0.3048.
        for (int i = 0; i < 2; i++) {
            AxisDirection direction = cs.getAxis(i).getDirection();
            double factor = toMetre(cs.getAxis(i).getUnit());
            int row = direction == AxisDirection.NORTH || direction == AxisDirection.SOUTH ? 1 : 0;
            boolean negative = direction == AxisDirection.WEST || direction == AxisDirection.SOUTH;
            matrix.setElement(row, i, negative ? -factor : factor);
        }
        matrix.setElement(2, 2, 1);
        return new AffineTransform(matrix);
    }

    /**
     * Geocentric coordinates to X, Y, Z in metres.
     */
    private static MathTransform geocentricToNormal(CoordinateSystem cs) {
        // Each of the three axes is scaled to metres in place; directions are not examined, so the
        // axes are taken in X, Y, Z order.
        XMatrix matrix = new XMatrix(4);
        for (int i = 0; i < 3; i++) {
            matrix.setElement(i, i, toMetre(cs.getAxis(i).getUnit()));
        }
        return new AffineTransform(matrix);
    }

    /**
     * Adds (sign 1) or removes (sign -1) the prime meridian's longitude.
     */
    private static MathTransform primeMeridianShift(GeodeticDatum datum, int sign) {
        XMatrix matrix = new XMatrix(3);
        // With a prime meridian 2.5° east of Greenwich, sign 1 adds 2.5 to the longitude and sign
        // -1 subtracts it, leaving latitude as it is.
        matrix.setElement(0, 2, sign * datum.getPrimeMeridian().getGreenwichLongitudeInDegrees());
        return new AffineTransform(matrix);
    }

    private static MathTransform geocentric(GeodeticDatum datum) {
        Ellipsoid ellipsoid = datum.getEllipsoid();
        double toMetre = toMetre(ellipsoid.getAxisUnit());
        // Both ellipsoid axes are given in metres, so X/Y/Z come out in the metres that the datum
        // shift and geocentricToNormal use.
        return new GeocentricTransform(ellipsoid.getSemiMajorAxis() * toMetre,
                ellipsoid.getSemiMinorAxis() * toMetre, false);
    }

    /**
     * geographicToNormal for any number of axes; its inverse is built from the axes rather than
     * by inverting, so a three-axis CRS gets a height of 0.
     */
    private static class GeographicAxes extends AffineTransform {

        private static final long serialVersionUID = 3504622917405733213L;

        /**
         * The coordinate system and datum are kept so inverse can rebuild the mapping axis by
         * axis.
         */
        private final CoordinateSystem fCS;
        private final GeodeticDatum fDatum;

        GeographicAxes(XMatrix matrix, CoordinateSystem cs, GeodeticDatum datum) {
            super(matrix);
            fCS = cs;
            fDatum = datum;
        }

        @Override
        public MathTransform inverse() {
            // A two-axis system has a square 3 by 3 matrix, so the ordinary matrix inverse
            // applies.
            if (fCS.getDimension() == 2) {
                return super.inverse();
            }
            int dim = fCS.getDimension();
            double pm = fDatum.getPrimeMeridian().getGreenwichLongitudeInDegrees();
            XMatrix matrix = new XMatrix(dim + 1, 3);
            for (int i = 0; i < dim; i++) {
                AxisDirection direction = fCS.getAxis(i).getDirection();
                if (direction == AxisDirection.EAST || direction == AxisDirection.WEST) {
                    // A longitude axis value is factor·(λ - pm), stored as factor·λ plus the
                    // constant -pm·factor; a grad axis with pm 2.5 gives factor 1/0.9 and an
                    // offset of -2.5/0.9.
                    double factor = (direction == AxisDirection.WEST ? -1 : 1)
                            / toDegree(fCS.getAxis(i).getUnit());
                    matrix.setElement(i, 0, factor);
                    matrix.setElement(i, 2, -pm * factor);
                } else if (direction == AxisDirection.NORTH || direction == AxisDirection.SOUTH) {
                    matrix.setElement(i, 1, (direction == AxisDirection.SOUTH ? -1 : 1)
                            / toDegree(fCS.getAxis(i).getUnit()));
                }
            }
            matrix.setElement(dim, 2, 1);
            return new AffineTransform(matrix);
        }
    }

    /**
     * One step of an operation: an operation already made (a projection) or a named transform
     * made into a Conversion once its place in the chain is known.
     */
    private static class Step {

        /**
         * Exactly one of fOperation and fName is set, but fTransform is set in both constructors,
         * so isIdentity works for either kind of step.
         */
        private final CoordinateOperation fOperation;
        private final String fName;
        private final MathTransform fTransform;

        Step(CoordinateOperation operation) {
            fOperation = operation;
            fName = null;
            fTransform = operation.getMathTransform();
        }

        Step(String name, MathTransform transform) {
            fOperation = null;
            fName = name;
            fTransform = transform;
        }

        boolean isIdentity() {
            // Only affine transforms can count as identity, so projection and geocentric steps are
            // always kept.
            return fTransform instanceof AffineTransform
                    && ((AffineTransform) fTransform).getMatrix().isIdentity();
        }

        CoordinateOperation toOperation(CoordinateReferenceSystem source,
                CoordinateReferenceSystem target) {
            if (fOperation != null) {
                // A ready-made operation is returned unchanged, and the source and target passed
                // in are ignored.
                return fOperation;
            }
            return new Conversion(fName, null, source, target, fTransform, null, null);
        }
    }
}
