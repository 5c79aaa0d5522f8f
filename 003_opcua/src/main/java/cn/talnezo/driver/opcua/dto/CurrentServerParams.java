/*
 * Read-only holder of a table id and device id, with no setters.
 */
package cn.talnezo.driver.opcua.dto;

public class CurrentServerParams {
    private String tableId;
    private String deviceId;

    public String getTableId() {
        return tableId;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
