/*
 * Immutable result of the current-server query. It is either a connected snapshot of a server's
 * name, host and master flag, or a disconnected result that carries only a message. The
 * constructor used decides which, and fields a case does not use are set to empty strings or false
 * rather than null.
 */
package cn.talnezo.driver.opcda.controller;

import cn.talnezo.driver.opcda.models.OpcServerConfig;

public class CurrentServerInfo {

    /**
     * 是否可用，如果不可用，则只有 message 有值
     */
    private final boolean connected;

    private final String message;

    /**
     * 服务器名称
     */
    private final String name;

    /**
     * 服务器地址
     */
    private final String host;

    /**
     * 是否为主节点
     */
    private final boolean master;

    public boolean isConnected() {
        return connected;
    }

    public String getMessage() {
        return message;
    }

    public String getName() {
        return name;
    }

    public String getHost() {
        return host;
    }

    public boolean isMaster() {
        return master;
    }

    public CurrentServerInfo(String name, String host, boolean master) {
        this.connected = true;
        this.message = "";
        this.name = name;
        this.host = host;
        this.master = master;
    }

    /**
     * Copies the name, host and master flag from the config into a connected result; a null config
     * throws NullPointerException here.
     */
    public CurrentServerInfo(OpcServerConfig server) {
        this(server.getName(), server.getHost(), server.isMaster());
    }

    public CurrentServerInfo(String message) {
        this.connected = false;
        this.message = message;
        this.name = "";
        this.host = "";
        this.master = false;
    }

    @Override
    public String toString() {
        // The connected flag is printed under the label usable.
        return "CurrentServerInfo{" +
                "usable=" + connected +
                ", name='" + name + '\'' +
                ", host='" + host + '\'' +
                ", master=" + master +
                ", message='" + message + '\'' +
                '}';
    }
}
