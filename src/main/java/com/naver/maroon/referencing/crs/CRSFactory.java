/*
 * Builds coordinate reference systems from parts through pass-through factory methods, from WKT
 * text, or from an authority code such as "EPSG:4326" looked up in a per-authority properties file
 * of WKT strings. getInstance hands out one shared factory made on first use. Loaded properties
 * files are cached in a static map, so each authority's file is read once and later lookups only
 * parse WKT.
 */
package com.naver.maroon.referencing.crs;

import com.naver.maroon.referencing.Authority;
import com.naver.maroon.referencing.cs.CartesianCS;
import com.naver.maroon.referencing.cs.CoordinateSystem;
import com.naver.maroon.referencing.cs.EllipsoidalCS;
import com.naver.maroon.referencing.cs.SphericalCS;
import com.naver.maroon.referencing.cs.TimeCS;
import com.naver.maroon.referencing.datum.EngineeringDatum;
import com.naver.maroon.referencing.datum.GeodeticDatum;
import com.naver.maroon.referencing.datum.TemporalDatum;
import com.naver.maroon.referencing.operation.Conversion;
import com.naver.maroon.referencing.operation.MathTransform;
import com.naver.maroon.referencing.operation.OperationMethod;
import com.naver.maroon.referencing.wkt.WKTHelper;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

public class CRSFactory {

    /**
     * Created lazily by getInstance; the private constructor leaves getInstance as the only way to
     * obtain one.
     */
    private static CRSFactory sInstance = null;

    /**
     * Keyed by lower-cased authority name; Hashtable synchronizes each get and put on its own.
     */
    private static final Map<String, Properties> MAP = new Hashtable<String, Properties>();

    public static CRSFactory getInstance() {
        if (sInstance == null) {
            sInstance = new CRSFactory();
        }
        return sInstance;
    }

    private CRSFactory() {

    }

    /**
     * @param name
     *            name of this CRS, generally referred to as "CRS name." This is
     *            the value of the GML element name.
     * @param anthority
     *            authority of this CRS.
     * @param datum
     *            Engineering datum employed by this engineering coordinate
     *            reference system; the origin of the coordinate reference
     *            system. The datum is "realized" via a set of identification
     *            marks. It is also called datum anchor.
     * @param cs
     *            Coordinate system employed by this engineering CRS. The
     *            coordinate system has same dimension as the engineering
     *            coordinate reference system.
     */
    public EngineeringCRS createEngineeringCRS(String name, Authority anthority,
            EngineeringDatum datum,
            CoordinateSystem cs) {
        return new EngineeringCRS(name, anthority, datum, cs);
    }
    
    /**
     * Any parsing failure, checked or not, surfaces as a RuntimeException wrapping the cause.
     */
    public CoordinateReferenceSystem createFromWKT(String wkt) {
        try {
            WKTHelper helper = new WKTHelper(wkt);
            return helper.toCRS();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    public CoordinateReferenceSystem createFromAuthCode(String authCode) {
        try {
            // "EPSG:4326" gives auth "epsg" and code "4326"; text without a colon fails at arr[1],
            // and parts after a second colon are ignored.
            String[] arr = authCode.split(":");
            String auth = arr[0].toLowerCase();
            String code = arr[1].toLowerCase();
            CoordinateReferenceSystem system;
            // process all auth property name with lower case!! 
            Properties prop = MAP.get(auth);
            // Unsynchronized fast path for a cached authority; a miss rechecks under the lock so
            // two threads do not both load the same file.
            if (prop != null) {
                system = createFromWKT(prop.getProperty(code));
            } else {
                synchronized (MAP) {
                    prop = MAP.get(auth);
                    if (prop == null) {
                        // The relative name resolves against this class's package, such as
                        // epsg.properties beside CRSFactory; if absent the stream is null, load
                        // throws, nothing is cached and the next call retries.
                        InputStream is = getClass().getResourceAsStream(
                                auth + ".properties");
                        try {
                            Properties p = new Properties();
                            p.load(is);
                            prop = p;
                            MAP.put(auth, prop);
                        } finally {
                            // A null stream is skipped so the loading exception is what
                            // propagates.
                            if (is != null) {
                                is.close();
                            }
                        }
                    }
                }
                system = createFromWKT(prop.getProperty(code));
            }

            return system;

        } catch (Exception e) {
            // Also wraps RuntimeExceptions already thrown by createFromWKT, so a bad code yields
            // nested RuntimeExceptions.
            throw new RuntimeException(e);
        }
    }
    
    public GeocentricCRS createGeocentricCRS(String name, Authority auth,
            GeodeticDatum datum,
            CartesianCS cs) {
        return new GeocentricCRS(name, auth, datum, cs);
    }
    
    /**
     * Differs from the overload above only in the coordinate system type, chosen at compile time
     * from the argument's declared type.
     */
    public GeocentricCRS createGeocentricCRS(String name, Authority auth,
            GeodeticDatum datum,
            SphericalCS cs) {
        return new GeocentricCRS(name, auth, datum, cs);
    }
    
    public GeographicCRS createGeographicCRS(String name, Authority auth,
            GeodeticDatum datum,
            EllipsoidalCS cs) {
        return new GeographicCRS(name, auth, datum, cs);
    }
    
    public ProjectedCRS createProjectedCRS(String name, Authority auth,
            OperationMethod om,
            GeographicCRS base,
            MathTransform mt,
            CartesianCS cs) {
        return new ProjectedCRS(name, auth, om, base, mt, cs);
    }

    /**
     * Takes a Conversion from the base CRS in place of the operation method and math transform of
     * the overload above.
     */
    public ProjectedCRS createProjectedCRS(String name, Authority auth,
            GeographicCRS baseCRS,
            Conversion conversionFromBase,
            CartesianCS derivedCS) {
        return new ProjectedCRS(name, auth, baseCRS, conversionFromBase, derivedCS);
    }
    
    public TemporalCRS createTemporalCRS(String name, Authority auth,
            TemporalDatum datum, TimeCS cs) {
        return new TemporalCRS(name, auth, datum, cs);
    }
}
