/*
 * Response envelope whose result is a PlaceDetail wrapping one Place.
 */
package com.linecorp.moments.api.model;

import com.linecorp.moments.api.model.page.PlaceDetail;

public class PlaceDetailResponse extends ApiResponse<PlaceDetail> {

}
