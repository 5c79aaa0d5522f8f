/*
 * Stand-in for the maker's driver SDK: only the members the drivers call.
 */
package io.github.talnezo.sdk.driver.config;

/**
 * 设备及其配置
 */
public class Device<C> {

    private String id;

    private String table;

    private C config;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public C getConfig() {
        return config;
    }

    public void setConfig(C config) {
        this.config = config;
    }

    @Override
    public String toString() {
        return "Device{id='" + id + "', table='" + table + "', config=" + config + '}';
    }
}
