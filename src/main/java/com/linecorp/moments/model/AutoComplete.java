/*
 * An ApiResponse specialized to carry a SearchResult payload, adding nothing else.
 */
package com.linecorp.moments.model;

import com.linecorp.moments.api.model.ApiResponse;

public class AutoComplete extends ApiResponse<SearchResult> {
}
