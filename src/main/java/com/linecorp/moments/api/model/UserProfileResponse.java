/*
 * Response envelope whose result field is parsed as a UserProfile.
 */
package com.linecorp.moments.api.model;

import com.linecorp.moments.model.UserProfile;

public class UserProfileResponse extends ApiResponse<UserProfile> {

}
