/*
 * Immutable snapshot of the server a connection is using, or of why there is none. The
 * three-argument and config constructors mark it connected with an empty message. The message
 * constructor marks it disconnected, blanks name and host and clears master.
 */
package cn.talnezo.driver.opcua.dto;

import cn.talnezo.driver.opcua.models.OpcServerConfig;

public class CurrentServerInfo {
    /** 是否连接正常 */
    private final boolean connected;
    /** 连接异常信息 */
    private final String message;

    public boolean isConnected() {
        return connected;
    }

    public String getMessage() {
        return message;
    }

    /** 服务器显示名称 */
    private final String name;
    /** 服务器主机 */
    private final String host;
    /** 是否是主服务器 */
    private final boolean master;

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
     * Uses the endpoint URL as host, so host holds the full URL rather than a bare host name.
     */
    public CurrentServerInfo(OpcServerConfig server) {
        this(server.getName(), server.getEndPointUrl(), server.isMaster());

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
        return "CurrentServerInfo{" +
                "usable=" + connected +
                ", name='" + name + '\'' +
                ", host='" + host + '\'' +
                ", master=" + master +
                ", message='" + message + '\'' +
                '}';
    }
}
