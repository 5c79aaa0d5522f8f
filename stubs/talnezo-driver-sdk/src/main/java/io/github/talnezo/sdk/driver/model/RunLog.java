/*
 * Stand-in for the maker's driver SDK: only the members the drivers call.
 */
package io.github.talnezo.sdk.driver.model;

/**
 * 指令的执行结果
 */
public class RunLog {

    private final String serialNo;

    private final String status;

    private final long time;

    private final String message;

    public RunLog(String serialNo, String status, long time, String message) {
        this.serialNo = serialNo;
        this.status = status;
        this.time = time;
        this.message = message;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public String getStatus() {
        return status;
    }

    public long getTime() {
        return time;
    }

    public String getMessage() {
        return message;
    }
}
