package com.naver.maroon.feature;

import com.google.gson.JsonPrimitive;
import com.vividsolutions.jts.geom.Geometry;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Feature kept in memory: properties in insertion order. JsonHelper reads every feature into
 * this class, so callers may cast a Feature they received to SimpleFeature to change it.
 */
public class SimpleFeature implements Feature {

    /**
     * Null until an id is set; getId then gives 0, and JSON leaves the id out.
     */
    private Long fId;

    private Geometry fDefaultGeometry;

    private final Map<String, Object> fProperties = new LinkedHashMap<String, Object>();

    public SimpleFeature() {
    }

    @Override
    public long getId() {
        return fId != null ? fId : 0L;
    }

    public boolean hasId() {
        return fId != null;
    }

    public void setId(Long id) {
        fId = id;
    }

    @Override
    public Geometry getDefaultGeometry() {
        return fDefaultGeometry;
    }

    public void setDefaultGeometry(Geometry geometry) {
        fDefaultGeometry = geometry;
    }

    /**
     * The live property map, in insertion order.
     */
    public Map<String, Object> getProperties() {
        return fProperties;
    }

    @Override
    public boolean hasProperty(String name) {
        return fProperties.get(name) != null;
    }

    @Override
    public Object getObject(String name, Object defaultValue) {
        Object value = fProperties.get(name);
        return value != null ? value : defaultValue;
    }

    /**
     * A null value removes the property.
     */
    public void setObject(String name, Object value) {
        if (value == null) {
            fProperties.remove(name);
        } else {
            fProperties.put(name, value);
        }
    }

    @Override
    public String getString(String name, String defaultValue) {
        Object value = unwrap(fProperties.get(name));
        return value != null ? value.toString() : defaultValue;
    }

    public void setString(String name, String value) {
        setObject(name, value);
    }

    @Override
    public int getInt(String name, int defaultValue) {
        Number n = toNumber(fProperties.get(name));
        return n != null ? n.intValue() : defaultValue;
    }

    public void setInt(String name, int value) {
        fProperties.put(name, value);
    }

    @Override
    public long getLong(String name, long defaultValue) {
        Number n = toNumber(fProperties.get(name));
        return n != null ? n.longValue() : defaultValue;
    }

    public void setLong(String name, long value) {
        fProperties.put(name, value);
    }

    @Override
    public double getDouble(String name, double defaultValue) {
        Number n = toNumber(fProperties.get(name));
        return n != null ? n.doubleValue() : defaultValue;
    }

    public void setDouble(String name, double value) {
        fProperties.put(name, value);
    }

    @Override
    public boolean getBoolean(String name, boolean defaultValue) {
        Object value = unwrap(fProperties.get(name));
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            if ("true".equalsIgnoreCase(s) || "1".equals(s)) {
                return true;
            }
            if ("false".equalsIgnoreCase(s) || "0".equals(s)) {
                return false;
            }
        }
        return defaultValue;
    }

    public void setBoolean(String name, boolean value) {
        fProperties.put(name, value);
    }

    /**
     * A JSON primitive becomes its Java value: a Boolean, a String, or a Number that keeps the
     * text it was read from ("123" stays "123").
     */
    private static Object unwrap(Object value) {
        if (value instanceof JsonPrimitive) {
            JsonPrimitive p = (JsonPrimitive) value;
            if (p.isBoolean()) {
                return p.getAsBoolean();
            }
            if (p.isNumber()) {
                return p.getAsNumber();
            }
            return p.getAsString();
        }
        return value;
    }

    /**
     * Numbers as they are, booleans as 1 or 0, and strings parsed; anything else (or text that is
     * not a number) gives null, so the getter falls back to its default.
     */
    private static Number toNumber(Object value) {
        value = unwrap(value);
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            try {
                return Long.valueOf(s);
            } catch (NumberFormatException e) {
                try {
                    return Double.valueOf(s);
                } catch (NumberFormatException e2) {
                    return null;
                }
            }
        }
        return null;
    }
}
