/*
 * Keeps a fixed table of projection methods, each pairing a canonical name and aliases with its
 * parameter descriptors and the code that builds its transform. Callers take a default group from
 * getDefaultParameters, set its values, optionally call adjustParameters, then pass the group to
 * createParameterizedTransform. Each of these steps looks the method up again by the group's name
 * through find. The descriptors are static and shared by every method, while each group gets fresh
 * values. The only instance state is the method of the most recent successful build.
 */
package com.naver.maroon.referencing.operation;

import com.naver.maroon.referencing.parameter.ParameterDescriptor;
import com.naver.maroon.referencing.parameter.ParameterValueGroup;

import javax.measure.unit.NonSI;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;

/**
 * The registry of projection methods: gives a method's parameters with their defaults and builds
 * its transform from filled-in values. Method names match ignoring case, spaces and punctuation,
 * so "Transverse_Mercator" and "Transverse Mercator" are one method.
 */
public class MathTransformFactory {

    /**
     * Lengths default in metres and angles in degrees, the units that
     * ParameterValue.setValue(value, unit) converts into; the aliases let parameter() find a value
     * under any listed name.
     */
    private static final ParameterDescriptor SEMI_MAJOR = length("semi_major", 6378137.0);
    private static final ParameterDescriptor SEMI_MINOR = length("semi_minor", 6356752.314245179);
    private static final ParameterDescriptor CENTRAL_MERIDIAN = angle("central_meridian", 0,
            "longitude_of_origin", "longitude_of_center", "longitude_of_natural_origin",
            "longitude_of_false_origin");
    private static final ParameterDescriptor LATITUDE_OF_ORIGIN = angle("latitude_of_origin", 0,
            "latitude_of_center", "latitude_of_natural_origin", "latitude_of_false_origin");
    private static final ParameterDescriptor STANDARD_PARALLEL_1 = angle("standard_parallel_1", 0,
            "latitude_of_1st_standard_parallel");
    /**
     * The NaN default means a group whose second parallel was never set carries NaN rather than a
     * real latitude.
     */
    private static final ParameterDescriptor STANDARD_PARALLEL_2 = angle("standard_parallel_2",
            Double.NaN, "latitude_of_2nd_standard_parallel");
    /**
     * Built directly rather than through length or angle because the value is dimensionless:
     * Unit.ONE, default 1.0.
     */
    private static final ParameterDescriptor SCALE_FACTOR = new ParameterDescriptor("scale_factor",
            new String[] {"scale_factor_at_natural_origin"}, Double.class, 1.0, Unit.ONE);
    private static final ParameterDescriptor FALSE_EASTING = length("false_easting", 0,
            "easting_at_false_origin");
    private static final ParameterDescriptor FALSE_NORTHING = length("false_northing", 0,
            "northing_at_false_origin");

    /**
     * find scans this array in order and returns the first entry whose name or alias matches, so
     * two entries that normalise to the same key would leave the later one unreachable. The
     * two-parallel entries list standard_parallel_1 in place of scale_factor, so asking their
     * groups for scale_factor throws.
     */
    private static final Provider[] PROVIDERS = {
        new Provider("Transverse_Mercator", Projection.class,
                new String[] {"Gauss_Kruger"},
                SEMI_MAJOR, SEMI_MINOR, CENTRAL_MERIDIAN, LATITUDE_OF_ORIGIN, SCALE_FACTOR,
                FALSE_EASTING, FALSE_NORTHING) {
            @Override
            MathTransform create(ParameterValueGroup parameters) {
                return new TransverseMercator(parameters);
            }
        },
        new Provider("Mercator_1SP", Projection.class,
                new String[] {"Mercator (variant A)"},
                SEMI_MAJOR, SEMI_MINOR, CENTRAL_MERIDIAN, LATITUDE_OF_ORIGIN, SCALE_FACTOR,
                FALSE_EASTING, FALSE_NORTHING) {
            @Override
            MathTransform create(ParameterValueGroup parameters) {
                // false selects the scale_factor form; Mercator_2SP passes true and takes its
                // scale from standard_parallel_1 instead.
                return new Mercator(parameters, false);
            }
        },
        new Provider("Mercator_2SP", Projection.class,
                new String[] {"Mercator (variant B)", "Mercator"},
                SEMI_MAJOR, SEMI_MINOR, CENTRAL_MERIDIAN, LATITUDE_OF_ORIGIN, STANDARD_PARALLEL_1,
                FALSE_EASTING, FALSE_NORTHING) {
            @Override
            MathTransform create(ParameterValueGroup parameters) {
                return new Mercator(parameters, true);
            }
        },
        new Provider("Popular Visualisation Pseudo Mercator", Projection.class,
                new String[] {"Pseudo_Mercator"},
                SEMI_MAJOR, SEMI_MINOR, CENTRAL_MERIDIAN, LATITUDE_OF_ORIGIN, SCALE_FACTOR,
                FALSE_EASTING, FALSE_NORTHING) {
            /**
             * Web Mercator uses the spherical formulas on the ellipsoid's semi-major axis.
             */
            @Override
            void adjust(ParameterValueGroup parameters) {
                // Afterwards semi_minor equals semi_major, so MapProjection gets e² = 1 − b²/a² =
                // 0. createParameterizedTransform never calls adjust, so this only takes effect
                // when adjustParameters runs first.
                parameters.parameter("semi_minor").setValue(
                        parameters.parameter("semi_major").doubleValue());
            }

            @Override
            MathTransform create(ParameterValueGroup parameters) {
                return new Mercator(parameters, false);
            }
        },
        new Provider("Lambert_Conformal_Conic_1SP", ConicProjection.class,
                new String[] {"Lambert Conic Conformal (1SP)"},
                SEMI_MAJOR, SEMI_MINOR, CENTRAL_MERIDIAN, LATITUDE_OF_ORIGIN, SCALE_FACTOR,
                FALSE_EASTING, FALSE_NORTHING) {
            @Override
            MathTransform create(ParameterValueGroup parameters) {
                return new LambertConformal(parameters, false);
            }
        },
        new Provider("Lambert_Conformal_Conic_2SP", ConicProjection.class,
                new String[] {"Lambert Conic Conformal (2SP)", "Lambert_Conformal_Conic"},
                SEMI_MAJOR, SEMI_MINOR, CENTRAL_MERIDIAN, LATITUDE_OF_ORIGIN, STANDARD_PARALLEL_1,
                STANDARD_PARALLEL_2, FALSE_EASTING, FALSE_NORTHING) {
            @Override
            MathTransform create(ParameterValueGroup parameters) {
                return new LambertConformal(parameters, true);
            }
        },
    };

    /**
     * Written only by createParameterizedTransform, and only after create returns, so a failed
     * build leaves the previous method in place.
     */
    private OperationMethod fLastMethod = null;

    public MathTransformFactory() {

    }

    /**
     * A fresh group holding the default values of the named method's parameters.
     * 
     * @throws IllegalArgumentException
     *             when no method has that name
     */
    public ParameterValueGroup getDefaultParameters(String methodName) {
        Provider provider = find(methodName);
        // The group is named with the canonical method name, not the name passed in, so later
        // lookups by group name reach the same provider; for example "gauss kruger" yields a group
        // named Transverse_Mercator.
        return new ParameterValueGroup(provider.fMethod.getName(), provider.fDescriptors);
    }

    /**
     * Fixes values that follow from the others once every value is set.
     */
    public void adjustParameters(ParameterValueGroup parameters) {
        // Entries that do not override adjust inherit Provider's empty one, so for them this does
        // nothing; an unknown group name throws IllegalArgumentException.
        find(parameters.getName()).adjust(parameters);
    }

    public MathTransform createParameterizedTransform(ParameterValueGroup parameters) {
        Provider provider = find(parameters.getName());
        // create reads the group's values as they stand; parameter() throws
        // IllegalArgumentException for any name the method does not list.
        MathTransform transform = provider.create(parameters);
        fLastMethod = provider.fMethod;
        return transform;
    }

    /**
     * The method of the last transform createParameterizedTransform built, or null.
     */
    public OperationMethod getLastMethodUsed() {
        return fLastMethod;
    }

    /**
     * transform1 then transform2.
     */
    public MathTransform createConcatenatedTransform(MathTransform transform1,
            MathTransform transform2) {
        // The output of transform1 feeds transform2; no dimension check is made here.
        return new ConcatenatedTransform(transform1, transform2);
    }

    private static Provider find(String methodName) {
        // A null name skips the scan and falls through to the exception, whose message then ends
        // in null.
        if (methodName != null) {
            String key = normalize(methodName);
            for (Provider provider : PROVIDERS) {
                // For each provider the canonical name is tested before its aliases, and providers
                // are tried in array order.
                if (normalize(provider.fMethod.getName()).equals(key)) {
                    return provider;
                }
                for (String alias : provider.fAliases) {
                    if (normalize(alias).equals(key)) {
                        return provider;
                    }
                }
            }
        }
        throw new IllegalArgumentException("Unknown operation method: " + methodName);
    }

    private static String normalize(String name) {
        // Lowercases, then drops everything outside a–z and 0–9: "Mercator (variant B)" becomes
        // "mercatorvariantb", and "Mercator" becomes "mercator", which matches only the alias of
        // Mercator_2SP, not "mercator1sp".
        return name.toLowerCase().replaceAll("[^a-z0-9]", "");
    }

    private static ParameterDescriptor length(String name, double defaultValue, String... aliases) {
        return new ParameterDescriptor(name, aliases, Double.class, defaultValue, SI.METRE);
    }

    private static ParameterDescriptor angle(String name, double defaultValue, String... aliases) {
        return new ParameterDescriptor(name, aliases, Double.class, defaultValue,
                NonSI.DEGREE_ANGLE);
    }

    /**
     * One registry entry; each subclass supplies create and may override adjust.
     */
    private abstract static class Provider {

        final OperationMethod fMethod;
        final String[] fAliases;
        final ParameterDescriptor[] fDescriptors;

        Provider(String name, Class<? extends Projection> type, String[] aliases,
                ParameterDescriptor... descriptors) {
            // The type recorded here is what OperationMethod.getOperationType reports for this
            // method.
            fMethod = new OperationMethod(name, null, type);
            fAliases = aliases;
            fDescriptors = descriptors;
        }

        void adjust(ParameterValueGroup parameters) {

        }

        /**
         * Receives a group whose name resolved to this provider and returns a new transform on
         * each call.
         */
        abstract MathTransform create(ParameterValueGroup parameters);
    }
}
