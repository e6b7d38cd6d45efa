package com.linecorp.moments.api.model;

import java.util.List;

/**
 * 定義 API 接收到的 JSON 資訊
 */
public class ApiListResponse<T> extends ApiResponse<List<T>> {
}
