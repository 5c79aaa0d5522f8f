/*
 * Message-plus-payload reply. successResponse fixes the message to ok, failedResponse carries the
 * caller's message with null data, and the public constructor allows any combination.
 */
package cn.talnezo.driver.opcua.dto;

public class TagResponse {
    private final String msg;
    private final Object data;

    public TagResponse(String msg, Object data) {
        this.msg = msg;
        this.data = data;
    }

    public static TagResponse failedResponse(String msg) {
        return new TagResponse(msg, null);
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
