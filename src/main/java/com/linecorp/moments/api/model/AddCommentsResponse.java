/*
 * Response envelope whose result field is parsed as an AddComment.
 */
package com.linecorp.moments.api.model;

import com.linecorp.moments.model.AddComment;

public class AddCommentsResponse extends ApiResponse<AddComment> {

}
