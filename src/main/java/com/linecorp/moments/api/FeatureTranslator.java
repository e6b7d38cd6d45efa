/*
 * Wraps another listener. On success it rewrites each feature's "author" attribute from a raw JSON
 * object into an Author, then forwards the same response; errors pass straight through.
 */
package com.linecorp.moments.api;

import com.google.gson.JsonObject;
import com.linecorp.moments.api.model.FeedsResponse;
import com.linecorp.moments.api.model.page.FeaturePage;
import com.linecorp.moments.model.Author;
import com.naver.maroon.feature.Feature;
import com.naver.maroon.feature.SimpleFeature;
import com.naver.maroon.util.JsonHelper;

public class FeatureTranslator implements ApiListener<FeedsResponse> {
    private final ApiListener<FeedsResponse> fOriginalListener;

    public FeatureTranslator(ApiListener<FeedsResponse> apiListener) {
        fOriginalListener = apiListener;
    }

    @Override
    public void onSuccess(FeedsResponse feedResponse) {
        FeaturePage featurePage = feedResponse.getResult();
        for (Feature feature : featurePage.getItems()) {
            Object authorObject = feature.getObject("author", null);
            // A missing attribute comes back as the null default and fails instanceof, as does an
            // already converted Author, so only raw JSON is converted.
            if (authorObject instanceof JsonObject) {
                Author author = JsonHelper.fromJson((JsonObject) authorObject, Author.class, ClassLoader.getSystemClassLoader());
                ((SimpleFeature)feature).setObject("author", author);
            }
        }

        // Called after the loop, so the wrapped listener sees the converted authors.
        fOriginalListener.onSuccess(feedResponse);
    }

    @Override
    public void onError(Exception e) {
        fOriginalListener.onError(e);
    }
}
