/*
 * Stand-in for the maker's driver SDK: only the members the drivers call.
 */
package io.github.talnezo.sdk.driver.listener;

/**
 * 平台下发给一个设备的指令
 */
public class Cmd<T> {

    private String serialNo;

    private String modelId;

    private String deviceId;

    private T command;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public T getCommand() {
        return command;
    }

    public void setCommand(T command) {
        this.command = command;
    }

    @Override
    public String toString() {
        return "Cmd{serialNo='" + serialNo + "', modelId='" + modelId + "', deviceId='" + deviceId + "', command=" + command + '}';
    }
}
