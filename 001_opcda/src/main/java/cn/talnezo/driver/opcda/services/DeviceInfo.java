/*
 * Pairs a device with the OpcDaClient serving it, plus a key that OpcUtils builds from the
 * device's table and id.
 */
package cn.talnezo.driver.opcda.services;

import cn.talnezo.driver.opcda.models.Config;

import io.github.talnezo.sdk.driver.config.Device;

import java.util.Objects;

public class DeviceInfo {

    final private String identifier;
    final private Device<Config> device;
    final private OpcDaClient client;

    public Device<Config> getDevice() {
        return this.device;
    }

    public OpcDaClient getClient() {
        return this.client;
    }

    public String getTableId() {
        return this.device.getTable();
    }

    public String getDeviceId() {
        return this.device.getId();
    }

    public DeviceInfo(Device<Config> device, OpcDaClient client) {
        this.device = device;
        this.client = client;
        this.identifier = OpcUtils.getDeviceIdentifier(device.getTable(), device.getId());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DeviceInfo that = (DeviceInfo) o;
        // Equality also requires the same device and client, but hashCode uses only the
        // identifier. Equal objects share that identifier, so the hash stays consistent with
        // equals.
        return Objects.equals(identifier, that.identifier) && Objects.equals(device, that.device)
                && Objects.equals(client, that.client);
    }

    @Override
    public int hashCode() {
        return Objects.hash(identifier);
    }
}
