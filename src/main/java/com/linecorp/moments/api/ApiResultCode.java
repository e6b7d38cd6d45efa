/*
 * Maps numeric result codes to named constants, each carrying a message string; getResultCode
 * finds a constant by its number.
 */
package com.linecorp.moments.api;

public enum ApiResultCode {
    /**
     * Codes fall into bands: 0 and 1 for plain outcomes, the 100s for specific errors, and
     * HTTP-like values from 400 to 500.
     */
    SUCCESS                         (0, "SUCCESS"                            ),
    FAIL                            (1, "FAIL"                               ),
    UNEXPECTED_ERROR                (100, "UNEXPECTED_ERROR"                   ),
    INVALID_PARAM_ERROR             (101, "INVALID_PARAM_ERROR"                ),
    ACCOUNT_PROVIDER_VALID_FAIL     (102, "ACCOUNT_PROVIDER_VALID_FAIL"        ),
    DUPLICATE_USER_ID               (103, "DUPLICATE_USER_ID"                  ),
    INVALID_USER_ID_FORMAT          (104, "INVALID_USER_ID_FORMAT"             ),
    DUPLICATE_USER_DISPLAY_NAME     (105, "DUPLICATE_USER_DISPLAY_NAME"        ),
    INVALID_USER_DISPLAY_NAME_FORMAT(106, "INVALID_USER_DISPLAY_NAME_FORMAT"   ),
    ALREADY_REGISTERED_ACCOUNT      (107, "ALREADY_REGISTERED_ACCOUNT"         ),
    DUPLICATE_FEED_LIKE_TRY         (108, "DUPLICATE_FEED_LIKE_TRY"            ),
    YOU_HAVE_RECENTLY_VERSION       (109, "YOU_HAVE_RECENTLY_VERSION"),
    DUPLICATE_TRY_FOLLOWING         (110, "DUPLICATE_TRY_FOLLOWING"            ),
    DUPLICATE_TRY_COMMENT_LIKE      (111, "DUPLICATE_TRY_COMMENT_LIKE"         ),
    EXCEED_LIMIT_REQUEST            (112, "EXCEED_LIMIT_REQUEST"               ),
    EXCEED_HIT_VIEW                 (113, "EXCEED_HIT_VIEW"                    ),
    BAD_REQUEST                     (400, "BAD_REQUEST"),
    /**
     * The message here differs from the constant's name, so name() and getMessage() do not match
     * for this entry.
     */
    AUTH_FAIL                       (401, "AUTHENTICATION_FAIL"),
    NEED_TO_LOGIN                   (402, "NEED_TO_LOGIN"),
    NEED_TO_REGISTER                (403, "NEED_TO_REGISTER"),
    NOT_FOUND                       (404, "NOT_FOUND"),
    INTERNAL_SERVER_ERROR           (500, "INTERNAL_SERVER_ERROR");

    private int fCode;
    private String fMessage;

    ApiResultCode(int code, String message) {
        fCode = code;
        fMessage = message;
    }

    /**
     * Linear scan over all constants; codes are unique, so at most one matches. Example: 404 gives
     * NOT_FOUND, while an unlisted code such as 999 gives null, which callers must handle.
     */
    public static ApiResultCode getResultCode(int inputCode) {
        for (ApiResultCode code : ApiResultCode.values()) {
            if (code.isSmae(inputCode)) return code;
        }

        return null;
    }

    public int getCode() {
        return fCode;
    }

    public String getMessage() {
        return fMessage;
    }

    /**
     * Compares the numeric code only; the message plays no part.
     */
    public boolean isSmae(int code) {
        return fCode == code;
    }
}
