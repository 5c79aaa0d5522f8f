/*
 * Holds one OPC UA server entry: its endpoint, its security policy and mode as strings, an
 * optional username and password, and the enabled and master flags. Endpoint, mode and policy
 * together form the server's key through getServerIdentifier, so two entries that differ only in
 * name, credentials or flags give the same key. OpcuaRulesTest expects server groups to drop
 * entries whose enabled flag is false and to use the endpoint as the name when none is set. The
 * same test expects BACKUP_ONLY groups to contain no entry with master set.
 */
package cn.talnezo.driver.opcua.models;

import cn.talnezo.driver.opcua.service.OpcuaUtils;

/**
 * OPC UA 服务器配置
 */
public class OpcServerConfig {
    /** 服务器名称 */
    private String name;
    /** 节点路径 */
    private String endPointUrl;
    /** 安全策略 */
    private String securityPolicy;
    /** 安全模式 */
    private String securityMode;
    /** 用户名 */
    private String providerUserName;
    /** 密码 */
    private String providerPassword;
    /** 是否启用 */
    private boolean enabled;
    /** 是否是主服务器 */
    private boolean master;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEndPointUrl() {
        return endPointUrl;
    }

    public void setEndPointUrl(String endPointUrl) {
        this.endPointUrl = endPointUrl;
    }

    public String getSecurityPolicy() {
        return securityPolicy;
    }

    public void setSecurityPolicy(String securityPolicy) {
        this.securityPolicy = securityPolicy;
    }

    public String getSecurityMode() {
        return securityMode;
    }

    public void setSecurityMode(String securityMode) {
        this.securityMode = securityMode;
    }

    public String getProviderUserName() {
        return providerUserName;
    }

    public void setProviderUserName(String providerUserName) {
        this.providerUserName = providerUserName;
    }

    public String getProviderPassword() {
        return providerPassword;
    }

    public void setProviderPassword(String providerPassword) {
        this.providerPassword = providerPassword;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isMaster() {
        return master;
    }

    public void setMaster(boolean master) {
        this.master = master;
    }

    /**
     * 服务器标识: endPointUrl/securityMode/securityPolicy
     */
    public String getServerIdentifier() {
        // Passes the endpoint, mode and policy in that order. The result changes whenever any of
        // the three setters is called, so a key taken earlier no longer matches after
        // reconfiguration.
        return OpcuaUtils.getDeviceConfigUniqueKey(endPointUrl, securityMode, securityPolicy);
    }

    @Override
    public String toString() {
        // providerPassword is left out of the text, so printing or logging a config does not show
        // the password.
        return "OpcServerConfig{" +
                "name='" + name + '\'' +
                ", endPointUrl='" + endPointUrl + '\'' +
                ", securityPolicy='" + securityPolicy + '\'' +
                ", securityMode='" + securityMode + '\'' +
                ", providerUserName='" + providerUserName + '\'' +
                ", enabled=" + enabled +
                ", master=" + master +
                '}';
    }
}
