/*
 * Wraps one Feature, fixed at construction in a final field.
 */
package com.linecorp.moments.model;

import com.naver.maroon.feature.Feature;

public class MakePublicEvent {

    public MakePublicEvent(Feature feature) {
        fFeature = feature;
    }

    private final Feature fFeature;
}
