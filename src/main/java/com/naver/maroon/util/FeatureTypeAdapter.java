/*
 * Converts a FeatureType to and from a Gson JSON object that holds its name, coordinate reference
 * system, default geometry type, bounding box and feature count. serialize writes these five
 * properties and hands the CRS and envelope to the Gson context. deserialize reads the same keys
 * back into a new SimpleFeatureType. The adapter has effect only once it is registered with a Gson
 * builder for FeatureType.
 */
package com.naver.maroon.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.naver.maroon.feature.FeatureType;
import com.naver.maroon.feature.SimpleFeatureType;
import com.naver.maroon.referencing.CRSHelper;
import com.naver.maroon.referencing.crs.CoordinateReferenceSystem;
import com.vividsolutions.jts.geom.Envelope;

import java.lang.reflect.Type;

public class FeatureTypeAdapter implements JsonSerializer<FeatureType>,
        JsonDeserializer<FeatureType> {

    @Override
    public JsonElement serialize(FeatureType featureType, Type typeOfSrc,
            JsonSerializationContext context) {
        // These property names must match the keys that deserialize reads.
        JsonObject jo = new JsonObject();
        jo.addProperty("featureTypeName", featureType.getFeatureTypeName());
        jo.add("crs", context.serialize(featureType.getCRS()));
        jo.addProperty("defaultGeometryType", featureType
                .getDefaultGeometryType());
        jo.add("boundingBox", context.serialize(featureType.getBoundingBox()));
        jo.addProperty("numFeatures", featureType.getNumFeatures());
        return jo;
    }

    @Override
    public FeatureType deserialize(JsonElement json, Type typeOfT,
            JsonDeserializationContext context) throws JsonParseException {
        // The result is always a SimpleFeatureType, whatever concrete FeatureType was serialized.
        SimpleFeatureType featureType = new SimpleFeatureType();

        JsonObject jo = json.getAsJsonObject();

        // JsonObject.get returns null for an absent key, so a missing featureTypeName or crs
        // throws NullPointerException rather than JsonParseException.
        String featureTypeName = jo.get("featureTypeName").getAsString();
        // The crs value is read as a string and parsed as WKT, so the element stored under this
        // key must be a JSON string.
        CoordinateReferenceSystem crs = CRSHelper.getCRSFromWKT(jo.get("crs")
                .getAsString());
        // -1 is given as the default for both numeric fields.
        int defaultGeometryType = JsonHelper.getInt(jo, "defaultGeometryType",
                -1);
        long numFeatures = JsonHelper.getLong(jo, "numFeatures", -1);
        Envelope bbox = context.deserialize(jo.get("boundingBox"),
                Envelope.class);

        featureType.setFeatureTypeName(featureTypeName);
        featureType.setCRS(crs);
        featureType.setDefaultGeometryType(defaultGeometryType);
        featureType.setBoundingBox(bbox);
        featureType.setNumFeatures(numFeatures);
        return featureType;
    }
}
