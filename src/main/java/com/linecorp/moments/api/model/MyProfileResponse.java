/*
 * Response envelope whose result field is parsed as a MyProfile.
 */
package com.linecorp.moments.api.model;

import com.linecorp.moments.model.MyProfile;

public class MyProfileResponse extends ApiResponse<MyProfile> {

}
