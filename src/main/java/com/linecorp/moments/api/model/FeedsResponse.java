/*
 * Response envelope whose result is one FeaturePage of feed items.
 */
package com.linecorp.moments.api.model;

import com.linecorp.moments.api.model.page.FeaturePage;

public class FeedsResponse extends ApiResponse<FeaturePage> {

}
