/*
 * Response body for the tag scan, made of a message plus data. Failures carry the given message
 * with an empty list, and successes carry "ok" with the data.
 */
package cn.talnezo.driver.opcda.controller;

import java.util.Collections;

public class TagResponse {
    private final String msg;
    private final Object data;

    public TagResponse(String msg, Object data) {
        this.msg = msg;
        this.data = data;
    }

    public static TagResponse failedResponse(String msg) {
        return new TagResponse(msg, Collections.emptyList());
    }

    public static TagResponse successResponse(Object data) {
        return new TagResponse("ok", data);
    }

    public String getMsg() {
        return msg;
    }

    public Object getData() {
        return data;
    }
}
