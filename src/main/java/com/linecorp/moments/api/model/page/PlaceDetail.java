/*
 * Wrapper that Gson fills from a JSON object whose place key holds a Place.
 */
package com.linecorp.moments.api.model.page;

import com.google.gson.annotations.SerializedName;
import com.linecorp.moments.model.Place;

public class PlaceDetail {

    @SerializedName("place")
    public Place place;

}
