/*
 * Generic envelope that Gson fills from an API reply, mapping the JSON keys code, message and
 * result onto the three fields. Each subclass fixes T to one concrete type, which gives Gson a
 * concrete class to parse the result field into.
 */
package com.linecorp.moments.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * 定義 API 接收到的 JSON 資訊
 */
public class ApiResponse<T> {

    @SerializedName("code")
    private int fCode;

    @SerializedName("message")
    private String fMessage;

    @SerializedName("result")
    private T fResult;

    public int getCode() {
        return fCode;
    }

    public void setCode(int code) {
        this.fCode = code;
    }

    public String getMessage() {
        return fMessage;
    }

    public void setMessage(String message) {
        this.fMessage = message;
    }

    public T getResult() {
        return fResult;
    }

    public void setResult(T result) {
        this.fResult = result;
    }

}
