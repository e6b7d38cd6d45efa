/*
 * Response envelope whose result is a single Long value.
 */
package com.linecorp.moments.api.model;

public class LongResponse extends ApiResponse<Long> {

}
