/*
 * Response envelope whose result is one UserPage of users.
 */
package com.linecorp.moments.api.model;

import com.linecorp.moments.api.model.page.UserPage;

public class UsersResponse extends ApiResponse<UserPage> {

}
