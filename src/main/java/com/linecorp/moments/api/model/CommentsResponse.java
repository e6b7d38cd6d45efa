/*
 * Response envelope whose result is one CommentPage of comments.
 */
package com.linecorp.moments.api.model;

import com.linecorp.moments.api.model.page.CommentPage;

public class CommentsResponse extends ApiResponse<CommentPage> {

}
