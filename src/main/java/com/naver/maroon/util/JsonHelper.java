/*
 * Turns objects into JSON text and back through one Gson instance, whose hierarchy adapters take
 * over for features, geometries, feature types and coordinate reference systems. It also reads
 * optional numeric members from parsed JSON trees. FeatureAdapter writes a feature's geometry
 * through the serialization context, so the Point reaches GeometryAdapter, and it reads the
 * geometry back the same way through the deserialization context. The adapters hold no state, so
 * every static method here shares the one Gson.
 */
package com.naver.maroon.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.naver.maroon.feature.Feature;
import com.naver.maroon.feature.FeatureType;
import com.naver.maroon.feature.SimpleFeature;
import com.naver.maroon.referencing.crs.CoordinateReferenceSystem;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * One shared Gson for every API body. A field travels under its own name (CommentPage's
 * fTotalCountHint as "fTotalCountHint") unless a SerializedName says otherwise. Features travel as GeoJSON:
 * {"type":"Feature","id":1,"geometry":{"type":"Point","coordinates":[x,y]},"properties":{...}};
 * feature types through FeatureTypeAdapter, with the CRS as WKT text.
 */
public class JsonHelper {

    /**
     * Hierarchy adapters also match subclasses, so a SimpleFeature or a JTS Point passed as its
     * own class still goes through FeatureAdapter or GeometryAdapter rather than Gson's
     * field-by-field reflection.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeHierarchyAdapter(Feature.class, new FeatureAdapter())
            .registerTypeHierarchyAdapter(Geometry.class, new GeometryAdapter())
            .registerTypeHierarchyAdapter(FeatureType.class, new FeatureTypeAdapter())
            // FeatureTypeAdapter reads the CRS back from its WKT text.
            .registerTypeHierarchyAdapter(CoordinateReferenceSystem.class, new JsonSerializer<CoordinateReferenceSystem>() {
                // Only a serializer is registered for this hierarchy; no deserializer is added
                // here.
                @Override
                public JsonElement serialize(CoordinateReferenceSystem src, Type typeOfSrc, JsonSerializationContext context) {
                    // The CRS becomes a single JSON string holding its WKT text, not an object of
                    // its fields.
                    return new JsonPrimitive(src.toWKT());
                }
            })
            .create();

    /**
     * The class loader is not used: app classes are resolved through clazz itself.
     */
    public static <T> T fromJson(JsonElement json, Class<T> clazz, ClassLoader classLoader) {
        // Reading from a JsonElement tree skips text parsing; Feature and Geometry targets are
        // built by the adapters above.
        return GSON.fromJson(json, clazz);
    }

    public static String toJson(Object obj) {
        // Feature and Geometry values are written as GeoJSON by the registered adapters, also when
        // they are nested inside other objects.
        return GSON.toJson(obj);
    }

    /**
     * A missing or null member gives defaultValue.
     */
    public static int getInt(JsonObject jo, String name, int defaultValue) {
        // JsonPrimitive.getAsInt parses string text as well, so a member holding "42" gives 42,
        // and a non-numeric string throws NumberFormatException.
        JsonElement je = jo.get(name);
        return je == null || je.isJsonNull() ? defaultValue : je.getAsInt();
    }

    public static long getLong(JsonObject jo, String name, long defaultValue) {
        JsonElement je = jo.get(name);
        // Follows the same rule as getInt; a decimal such as 3.7 is cut to 3 by Number.longValue.
        return je == null || je.isJsonNull() ? defaultValue : je.getAsLong();
    }

    /**
     * Reads into SimpleFeature. Primitive properties become String, Boolean or a Number that keeps
     * its JSON text, so an id read as a string stays "123", never "123.0". Objects and arrays stay
     * Gson trees (an "author" stays a JsonObject), and null properties are left out.
     */
    private static class FeatureAdapter implements JsonSerializer<Feature>, JsonDeserializer<Feature> {

        @Override
        public JsonElement serialize(Feature src, Type typeOfSrc, JsonSerializationContext context) {
            // The cast means every Feature passed in must be a SimpleFeature; any other
            // implementation throws ClassCastException.
            SimpleFeature feature = (SimpleFeature) src;
            JsonObject jo = new JsonObject();
            jo.addProperty("type", "Feature");
            if (feature.hasId()) {
                // A feature without an id yields GeoJSON with no "id" member at all.
                jo.addProperty("id", feature.getId());
            }
            Geometry geometry = feature.getDefaultGeometry();
            if (geometry != null) {
                // context.serialize dispatches to GeometryAdapter, so a non-Point geometry throws
                // here and aborts the whole toJson call.
                jo.add("geometry", context.serialize(geometry));
            }

            JsonObject properties = new JsonObject();
            for (Map.Entry<String, Object> entry : feature.getProperties().entrySet()) {
                Object value = entry.getValue();
                JsonElement je;
                // JsonElement values, such as the object and array trees the deserializer stores,
                // are added as they are, so a feature that was read can be written back unchanged.
                if (value instanceof JsonElement) {
                    je = (JsonElement) value;
                } else if (value instanceof Number) {
                    je = new JsonPrimitive((Number) value);
                } else if (value instanceof Boolean) {
                    je = new JsonPrimitive((Boolean) value);
                } else if (value instanceof String) {
                    je = new JsonPrimitive((String) value);
                } else {
                    // Any other type goes back through Gson, so geometries or features nested in a
                    // property also use the adapters.
                    je = context.serialize(value);
                }
                properties.add(entry.getKey(), je);
            }
            jo.add("properties", properties);
            return jo;
        }

        @Override
        public Feature deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            JsonObject jo = json.getAsJsonObject();
            SimpleFeature feature = new SimpleFeature();

            JsonElement id = jo.get("id");
            if (id != null && !id.isJsonNull()) {
                // getAsLong also accepts a numeric string, so "id":"17" and "id":17 both give id
                // 17.
                feature.setId(id.getAsLong());
            }

            JsonElement geometry = jo.get("geometry");
            if (geometry != null && !geometry.isJsonNull()) {
                feature.setDefaultGeometry((Geometry) context.deserialize(geometry, Geometry.class));
            }

            JsonElement properties = jo.get("properties");
            // A missing, null or non-object "properties" member leaves the feature with no
            // properties instead of failing.
            if (properties != null && properties.isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : properties.getAsJsonObject().entrySet()) {
                    JsonElement value = entry.getValue();
                    if (value.isJsonNull()) {
                        // Because nulls are skipped, a property written as null is absent after
                        // reading, not present with a null value.
                        continue;
                    }
                    if (value.isJsonPrimitive()) {
                        JsonPrimitive p = value.getAsJsonPrimitive();
                        // Without the boolean and number branches every primitive would become its
                        // getAsString text, for example true as "true".
                        if (p.isBoolean()) {
                            feature.setObject(entry.getKey(), p.getAsBoolean());
                        } else if (p.isNumber()) {
                            feature.setObject(entry.getKey(), p.getAsNumber());
                        } else {
                            feature.setObject(entry.getKey(), p.getAsString());
                        }
                    } else {
                        feature.setObject(entry.getKey(), value);
                    }
                }
            }
            return feature;
        }
    }

    /**
     * GeoJSON Point, the only geometry features carry: {"type":"Point","coordinates":[x,y]}.
     */
    private static class GeometryAdapter implements JsonSerializer<Geometry>, JsonDeserializer<Geometry> {

        @Override
        public JsonElement serialize(Geometry src, Type typeOfSrc, JsonSerializationContext context) {
            if (!(src instanceof Point)) {
                // A non-Point throws even on the write side, with a message such as "Unsupported
                // geometry: LineString".
                throw new JsonParseException("Unsupported geometry: " + src.getGeometryType());
            }
            Coordinate c = src.getCoordinate();
            JsonArray coordinates = new JsonArray();
            // Only x and y are written; a z value in the coordinate is not carried.
            coordinates.add(c.x);
            coordinates.add(c.y);
            JsonObject jo = new JsonObject();
            jo.addProperty("type", "Point");
            jo.add("coordinates", coordinates);
            return jo;
        }

        @Override
        public Geometry deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            JsonObject jo = json.getAsJsonObject();
            JsonElement type = jo.get("type");
            // A missing type member gives the message "Unsupported geometry: null".
            if (type == null || !"Point".equals(type.getAsString())) {
                throw new JsonParseException("Unsupported geometry: " + type);
            }
            JsonArray coordinates = jo.getAsJsonArray("coordinates");
            // The first element is x and the second y, in GeometryHelper.createPoint's order;
            // extra elements such as an altitude are ignored, and fewer than two throw
            // IndexOutOfBoundsException.
            return GeometryHelper.createPoint(coordinates.get(0).getAsDouble(), coordinates.get(1).getAsDouble());
        }
    }
}
