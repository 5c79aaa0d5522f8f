/*
 * Stand-in for the maker's driver SDK: only the members the drivers call.
 */
package io.github.talnezo.sdk.driver.config;

import java.util.List;

/**
 * 驱动实例配置: 实例配置和其下的模型
 */
public class DriverSingleConfig<C> {

    private C config;

    private List<Model<C>> tables;

    public C getConfig() {
        return config;
    }

    public void setConfig(C config) {
        this.config = config;
    }

    public List<Model<C>> getTables() {
        return tables;
    }

    public void setTables(List<Model<C>> tables) {
        this.tables = tables;
    }

    @Override
    public String toString() {
        return "DriverSingleConfig{config=" + config + ", tables=" + tables + '}';
    }

    /**
     * 模型: 模型配置和其下的设备
     */
    public static class Model<C> {

        private String id;

        private C config;

        private List<Device<C>> devices;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public C getConfig() {
            return config;
        }

        public void setConfig(C config) {
            this.config = config;
        }

        public List<Device<C>> getDevices() {
            return devices;
        }

        public void setDevices(List<Device<C>> devices) {
            this.devices = devices;
        }

        @Override
        public String toString() {
            return "Model{id='" + id + "', config=" + config + ", devices=" + devices + '}';
        }
    }
}
