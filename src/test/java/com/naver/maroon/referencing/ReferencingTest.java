/*
 * Checks the referencing layer by round trips and known answers: CRSHelper parses WKT into
 * coordinate reference systems and toWKT writes them back, and the private transform helper asks
 * CRSHelper for an operation between two systems and runs its math transform on one point.
 * Projection, datum-shift and distance tests compare results with expected values within fixed
 * tolerances. Further tests expect malformed WKT, an unknown EPSG code and two datums with no
 * shift path between them to throw. The WKT constants are joined and edited with replace, so their
 * exact text is part of several tests.
 */
package com.naver.maroon.referencing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.naver.maroon.grid.GridLevel;
import com.naver.maroon.referencing.crs.CRSFactory;
import com.naver.maroon.referencing.crs.CoordinateReferenceSystem;
import com.naver.maroon.referencing.crs.ProjectedCRS;
import com.naver.maroon.referencing.datum.GeodeticDatum;
import com.naver.maroon.referencing.operation.ConicProjection;

import com.vividsolutions.jts.geom.Envelope;

import org.junit.Test;

import java.util.Arrays;
import java.util.Iterator;

/**
 * WKT parsing and writing, EPSG look-ups, projections, datum shifts and ellipsoidal distance, with
 * known answers from EPSG Guidance Note 7-2 and Vincenty (1975).
 */
public class ReferencingTest {

    /**
     * A WGS 72 datum with a seven-value TOWGS84 shift; the round-trip test compares text exactly,
     * so this must stay in the form toWKT writes.
     */
    private static final String WGS72_DATUM = "DATUM[\"WGS_1972\",SPHEROID[\"WGS 72\",6378135.0,298.26,"
            + "AUTHORITY[\"EPSG\",\"7043\"]],TOWGS84[0.0,0.0,4.5,0.0,0.0,0.554,0.219],AUTHORITY[\"EPSG\",\"6322\"]]";
    private static final String GREENWICH = "PRIMEM[\"Greenwich\",0.0,AUTHORITY[\"EPSG\",\"8901\"]]";
    /**
     * Geocentric WGS 84 with no shift parameters; later tests insert TOWGS84 by replacing
     * "298.257223563]]" and change the axis by replacing "6378137.0", so both substrings must stay
     * as written.
     */
    private static final String WGS84_GEOCCS = "GEOCCS[\"WGS 84\",DATUM[\"WGS_1984\",SPHEROID[\"WGS 84\","
            + "6378137.0,298.257223563]]," + GREENWICH + ",UNIT[\"metre\",1.0]]";

    /**
     * Moves a single point from offset 0; the point needs one value per source axis, and the
     * output is sized from the target, so a two-value geographic point sent to a geocentric target
     * comes back with three values.
     */
    private static double[] transform(CoordinateReferenceSystem source, CoordinateReferenceSystem target,
            double... point) {
        double[] out = new double[target.getCoordinateSystem().getDimension()];
        CRSHelper.getCoordinateOperation(source, target).getMathTransform().transform(point, 0, out, 0, 1);
        return out;
    }

    @Test
    public void wktIsWrittenBackAsRead() {
        // Written exactly as toWKT prints it (decimals with .0, AXIS and AUTHORITY nodes), because
        // the assertion compares the strings character for character.
        String wkt = "PROJCS[\"NAD27 / Texas South Central\",GEOGCS[\"WGS 72\"," + WGS72_DATUM + ","
                + GREENWICH + ",UNIT[\"degree\",0.017453292519943295],AXIS[\"Lat\",NORTH],AXIS[\"Lon\",EAST],"
                + "AUTHORITY[\"EPSG\",\"4322\"]],PROJECTION[\"Lambert_Conformal_Conic_2SP\"],"
                + "PARAMETER[\"central_meridian\",-99.0],PARAMETER[\"latitude_of_origin\",27.83333333333333],"
                + "PARAMETER[\"standard_parallel_1\",28.38333333333333],"
                + "PARAMETER[\"standard_parallel_2\",30.28333333333333],PARAMETER[\"false_easting\",2000000.0],"
                + "PARAMETER[\"false_northing\",0.0],UNIT[\"metre\",1.0],AXIS[\"X\",EAST],AXIS[\"Y\",NORTH],"
                + "AUTHORITY[\"EPSG\",\"32040\"]]";
        CoordinateReferenceSystem crs = CRSHelper.getCRSFromWKT(wkt);
        assertEquals(wkt, crs.toWKT());
        assertTrue(((ProjectedCRS) crs).getConversionFromBase() instanceof ConicProjection);

        // A length unit other than the metre: parameters are read and written in it.
        String feet = CRSHelper.getCRSFromWKT(wkt.replace("UNIT[\"metre\",1.0]",
                "UNIT[\"US survey foot\",0.3048006096012192]")).toWKT();
        // The feet variant is compared with its own reparse, not with the input; false_easting
        // still reads 2000000.0, so parameters stay in the written unit rather than becoming
        // 609601.2192 metres.
        assertEquals(feet, CRSHelper.getCRSFromWKT(feet).toWKT());
        assertTrue(feet, feet.contains("PARAMETER[\"false_easting\",2000000.0]"));
    }

    @Test
    public void projectsKnownPoints() {
        // GN 7-2 Lambert Conic Conformal (2SP): NAD27 / Texas South Central, in US survey feet.
        ProjectedCRS texas = (ProjectedCRS) CRSHelper.getCRSFromWKT("PROJCS[\"NAD27 / Texas South Central\","
                + "GEOGCS[\"NAD27\",DATUM[\"North_American_Datum_1927\",SPHEROID[\"Clarke 1866\",6378206.4,"
                + "294.9786982138982]],PRIMEM[\"Greenwich\",0],UNIT[\"degree\",0.0174532925199433]],"
                + "PROJECTION[\"Lambert Conic Conformal (2SP)\"],PARAMETER[\"standard_parallel_1\",28.38333333333333],"
                + "PARAMETER[\"standard_parallel_2\",30.28333333333333],"
                + "PARAMETER[\"latitude_of_origin\",27.83333333333333],PARAMETER[\"central_meridian\",-99],"
                + "PARAMETER[\"false_easting\",2000000],PARAMETER[\"false_northing\",0],"
                + "UNIT[\"US survey foot\",0.3048006096012192]]");
        // Points go in longitude first: -96 is the longitude and 28.5 the latitude; results are in
        // US survey feet, checked to 0.01.
        double[] en = transform(texas.getBaseCRS(), texas, -96, 28.5);
        assertEquals(2963503.91, en[0], 0.01);
        assertEquals(254759.80, en[1], 0.01);
        // The inverse must give back the exact input to 1e-9 degrees, so forward and inverse
        // formulas must agree.
        double[] lonLat = transform(texas, texas.getBaseCRS(), en);
        assertEquals(-96, lonLat[0], 1e-9);
        assertEquals(28.5, lonLat[1], 1e-9);

        // GN 7-2 Transverse Mercator: OSGB 1936 / British National Grid.
        ProjectedCRS bng = (ProjectedCRS) CRSHelper.getCRSFromWKT("PROJCS[\"British National Grid\","
                + "GEOGCS[\"OSGB 1936\",DATUM[\"OSGB_1936\",SPHEROID[\"Airy 1830\",6377563.396,299.3249646]],"
                + "PRIMEM[\"Greenwich\",0],UNIT[\"degree\",0.0174532925199433]],PROJECTION[\"Transverse_Mercator\"],"
                + "PARAMETER[\"latitude_of_origin\",49],PARAMETER[\"central_meridian\",-2],"
                + "PARAMETER[\"scale_factor\",0.9996012717],PARAMETER[\"false_easting\",400000],"
                + "PARAMETER[\"false_northing\",-100000],UNIT[\"metre\",1]]");
        en = transform(bng.getBaseCRS(), bng, 0.5, 50.5);
        assertEquals(577274.99, en[0], 0.01);
        assertEquals(69740.49, en[1], 0.01);

        // Web Mercator from the EPSG file: the corner of the square world.
        CRSFactory factory = CRSFactory.getInstance();
        // The lower-case "epsg:" prefix is accepted as well; at 180° and this latitude Mercator y
        // equals x, and both equal π times 6378137, the WGS 84 semi-major axis.
        en = transform(factory.createFromAuthCode("EPSG:4326"), factory.createFromAuthCode("epsg:3857"),
                180, 85.05112877980659);
        assertEquals(20037508.342789244, en[0], 1e-6);
        assertEquals(20037508.342789244, en[1], 1e-6);
    }

    @Test
    public void shiftsDatumsThroughBursaWolfParameters() {
        // GN 7-2 position vector transformation, WGS 72 to WGS 84, from (4°E, 55°N).
        CoordinateReferenceSystem wgs72 = CRSHelper.getCRSFromWKT("GEOGCS[\"WGS 72\"," + WGS72_DATUM + ","
                + GREENWICH + ",UNIT[\"degree\",0.017453292519943295]]");
        CoordinateReferenceSystem geocentric84 = CRSHelper.getCRSFromWKT(WGS84_GEOCCS);
        // Two input values in, three out, since the output array takes the geocentric dimension.
        double[] xyz = transform(wgs72, geocentric84, 4, 55);
        assertEquals(3657660.78, xyz[0], 0.01);
        assertEquals(255778.43, xyz[1], 0.01);
        assertEquals(5201387.75, xyz[2], 0.01);
        // The other way the parameters belong to the target datum, and their matrix is inverted.
        double[] lonLat = transform(geocentric84, wgs72, xyz);
        assertEquals(4, lonLat[0], 1e-9);
        assertEquals(55, lonLat[1], 1e-9);

        // Two datums shifted to WGS 84 reach each other through it: +100 m in X, then -100 m in Y.
        CoordinateReferenceSystem a = CRSHelper.getCRSFromWKT(WGS84_GEOCCS.replace("298.257223563]]",
                "298.257223563],TOWGS84[100,0,0,0,0,0,0]]"));
        // Both systems share the WGS 84 ellipsoid and differ only by shift: a to WGS 84 adds 100
        // in X, WGS 84 to b subtracts 100 in Y, so (1000, 2000, 3000) becomes (1100, 1900, 3000).
        CoordinateReferenceSystem b = CRSHelper.getCRSFromWKT(WGS84_GEOCCS.replace("298.257223563]]",
                "298.257223563],TOWGS84[0,100,0,0,0,0,0]]"));
        xyz = transform(a, b, 1000, 2000, 3000);
        assertEquals(1100, xyz[0], 1e-6);
        assertEquals(1900, xyz[1], 1e-6);
        assertEquals(3000, xyz[2], 1e-6);
    }

    @Test
    public void measuresDistanceOnTheEllipsoid() {
        // Vincenty's Flinders Peak to Buninyong line.
        assertEquals(54972.271, CRSHelper.getDistanceInMeter(GeodeticDatum.WGS84,
                -(37 + 57 / 60d + 3.72030 / 3600), 144 + 25 / 60d + 29.52440 / 3600,
                -(37 + 39 / 60d + 10.15610 / 3600), 143 + 55 / 60d + 35.38390 / 3600), 0.001);
        // Arguments are datum, then latitude and longitude of each point, as the negative southern
        // latitudes above show; identical points must give exactly zero, with no tolerance.
        assertEquals(0, CRSHelper.getDistanceInMeter(GeodeticDatum.WGS84, 37.5, 127, 37.5, 127), 0);
        // Along the equator, where cos²α is 0.
        assertEquals(111319.491, CRSHelper.getDistanceInMeter(GeodeticDatum.WGS84, 0, 0, 0, 1), 0.001);
    }

    @Test
    public void rejectsUnknownCodesAndBadWkt() {
        // A truncated string, a LOCAL_CS root and a projection named Bonne must each throw.
        String[] badWkt = {
            "GEOGCS[\"x\",DATUM[\"y\",SPHEROID[\"z\",6378137",
            "LOCAL_CS[\"x\"]",
            "PROJCS[\"p\",GEOGCS[\"g\",DATUM[\"d\",SPHEROID[\"s\",6378137,298.257223563]],PRIMEM[\"Greenwich\",0],"
                    + "UNIT[\"degree\",0.0174532925199433]],PROJECTION[\"Bonne\"],UNIT[\"metre\",1]]"
        };
        for (String wkt : badWkt) {
            // Only RuntimeException is caught, so the AssertionError from fail is not swallowed
            // and a string that parses still fails the test.
            try {
                CRSHelper.getCRSFromWKT(wkt);
                fail(wkt);
            } catch (RuntimeException expected) {
            }
        }
        try {
            CRSFactory.getInstance().createFromAuthCode("EPSG:999999");
            fail();
        } catch (RuntimeException expected) {
        }
        // Datums with different ellipsoids and no parameters between them.
        try {
            // The two systems differ only in semi-major axis and neither has TOWGS84, so no
            // operation exists and an IllegalArgumentException is expected in particular.
            CRSHelper.getCoordinateOperation(CRSHelper.getCRSFromWKT(WGS84_GEOCCS),
                    CRSHelper.getCRSFromWKT(WGS84_GEOCCS.replace("6378137.0", "6378135.0")));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void gridCellsOfABoxAreEachVisitedOnce() {
        // A 4 x 3 grid of unit cells; the box covers columns 1-2 of rows 0-1, row by row, x fastest.
        GridLevel level = new GridLevel(0, new Envelope(0, 4, 0, 3), 1);
        long[] dest = new long[2];
        StringBuilder cells = new StringBuilder();
        // The box from x 1.5 to 2.5 and y 0.5 to 1.5 touches columns 1 and 2 of rows 0 and 1.
        for (Iterator<long[]> it = level.getGrids(new Envelope(1.5, 2.5, 0.5, 1.5), dest); it.hasNext();) {
            long[] cell = it.next();
            // The iterator refills and returns the same dest array on each step, so a caller that
            // keeps a cell must copy it; here toString copies it at once.
            assertSame(dest, cell);
            cells.append(Arrays.toString(cell));
        }
        assertEquals("[1, 0][2, 0][1, 1][2, 1]", cells.toString());
    }
}
