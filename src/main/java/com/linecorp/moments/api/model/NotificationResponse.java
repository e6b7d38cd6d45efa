/*
 * Response envelope whose result is one NotificationPage of notifications.
 */
package com.linecorp.moments.api.model;

import com.linecorp.moments.api.model.page.NotificationPage;

public class NotificationResponse extends ApiResponse<NotificationPage> {

}
