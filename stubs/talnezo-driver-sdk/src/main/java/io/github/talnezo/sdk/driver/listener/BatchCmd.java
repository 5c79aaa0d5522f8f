/*
 * Stand-in for the maker's driver SDK: only the members the drivers call.
 */
package io.github.talnezo.sdk.driver.listener;

import java.util.List;

/**
 * 平台下发给一个模型下多个设备的指令
 */
public class BatchCmd<T> {

    private String serialNo;

    private String modelId;

    private List<String> deviceIds;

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

    public List<String> getDeviceIds() {
        return deviceIds;
    }

    public void setDeviceIds(List<String> deviceIds) {
        this.deviceIds = deviceIds;
    }

    public T getCommand() {
        return command;
    }

    public void setCommand(T command) {
        this.command = command;
    }

    @Override
    public String toString() {
        return "BatchCmd{serialNo='" + serialNo + "', modelId='" + modelId + "', deviceIds=" + deviceIds + ", command=" + command + '}';
    }
}
