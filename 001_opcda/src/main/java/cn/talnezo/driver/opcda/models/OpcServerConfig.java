/*
 * Connection settings for one OPC DA server: host, Windows domain and credentials, the server's
 * ProgID and ClsID, and flags for whether it is enabled and whether it is the master of its group.
 * It is a plain bean filled through setters from configuration. The rules tests show how other
 * code uses it. A server group drops entries whose enabled flag is false, names an unnamed server
 * after its host, and marks the top-level host as master. OpcUtils.getClsId returns clsid when it
 * is set and requires a ProgID when clsid is blank.
 */
package cn.talnezo.driver.opcda.models;

/**
 * OPC 服务器配置
 */
public class OpcServerConfig {
    /**
     * 服务器名称
     */
    private String name;

    /**
     * 服务器主机地址
     */
    private String host;

    /**
     * 服务器域
     */
    private String domain;

    /**
     * 服务器用户名
     */
    private String user;

    /**
     * 服务器密码
     */
    private String password;

    /**
     * 服务器ProgID
     */
    private String progid;

    /**
     * 服务器ClsID
     */
    private String clsid;

    /**
     * 是否启用
     */
    private boolean enabled;

    /**
     * 是否为主服务器
     */
    private boolean master;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getProgid() {
        return progid;
    }

    public void setProgid(String progid) {
        this.progid = progid;
    }

    public String getClsid() {
        return clsid;
    }

    public void setClsid(String clsid) {
        this.clsid = clsid;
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
     * 服务器标识: host/progid/clsid
     */
    public String getServerIdentifier() {
        // %s prints a null part as "null", so host h with only a ClsID c gives "h/null/c".
        return String.format("%s/%s/%s", host, progid, clsid);
    }

    @Override
    public String toString() {
        // Lists every field except password.
        return "OpcServerConfig{" +
                "name='" + name + '\'' +
                ", host='" + host + '\'' +
                ", domain='" + domain + '\'' +
                ", user='" + user + '\'' +
                ", progid='" + progid + '\'' +
                ", clsid='" + clsid + '\'' +
                ", enabled=" + enabled +
                ", master=" + master +
                '}';
    }
}
