/*
 * Immutable pair of a numeric code and a message, both fixed at construction and only read through
 * getters afterwards.
 */
package cn.talnezo.driver.opcda.controller;

/**
 * 请求异常时的响应
 */
public class Response {

    private final int code;

    private final String msg;

    public Response(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
