/*
 * Pairs one configured device with the OpcUaClient connection that serves it. It also keeps a
 * lookup identifier, built by OpcuaUtils from the device's table and id. getData asks that client
 * for the device's latest Point by table and id.
 */
package cn.talnezo.driver.opcua.service;

import cn.talnezo.driver.opcua.models.Config;

import io.github.talnezo.sdk.driver.config.Device;
import io.github.talnezo.sdk.driver.model.Point;

import java.util.Objects;

public class DeviceInfo {
    private final String identifier;
    private final Device<Config> device;
    private final OpcUaClient client;

    public String getIdentifier() {
        return identifier;
    }

    public String getTableId() {
        return device.getTable();
    }

    public String getDeviceId() {
        return device.getId();
    }

    public Device<Config> getDevice() {
        return device;
    }

    public OpcUaClient getClient() {
        return client;
    }

    public Point getData() {
        return client.getData(device.getTable(), device.getId());
    }

    public DeviceInfo(Device<Config> device, OpcUaClient client) {
        this.device = device;
        this.client = client;
        // The device's table must already be set here, because the identifier is computed once and
        // never refreshed.
        this.identifier = OpcuaUtils.getDeviceIdentifier(device.getTable(), device.getId());
    }

    /**
     * Equality reads the wrapped device's current table and id, while hashCode hashes the
     * identifier fixed in the constructor.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DeviceInfo that = (DeviceInfo) o;
        return Objects.equals(device.getTable(), that.device.getTable())
                &&  Objects.equals(device.getId(), that.device.getId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(identifier);
    }
}
