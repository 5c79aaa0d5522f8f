/*
 * Holds the OPC connection settings: the master's host, credentials and ids, the extra servers,
 * connect type, recovery flag and per-connection tag options. merge fills this object in place
 * from a target, and this object's values win. Text fields are copied only when blank here and
 * non-blank there, and reference fields only when null here. Other fields follow their own rules:
 * uniqueConnection ends true if either side is true, tagCountPerConnection takes the larger count,
 * and overWrite is never merged. After a merge with a non-null target, servers and
 * recoveryToMaster are non-null.
 */
package cn.talnezo.driver.opcda.models;

import java.util.Collections;
import java.util.List;

import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class Settings {
    /**
     * 服务器列表
     */
    private List<OpcServerConfig> servers;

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
     * 连接类型: MASTER_ONLY, BACKUP_ONLY, AUTO
     */
    private String connectType;

    /**
     * 是否恢复到主服务器
     */
    private Boolean recoveryToMaster;

    /**
     * 是否使用独立的连接
     */
    private boolean uniqueConnection;

    /**
     * 每个连接的标签数量
     */
    private int tagCountPerConnection;

    /**
     * 是否覆盖标签配置
     */
    private boolean overWrite;

    /**
     * 元素名称前缀
     */
    private String itemPrefixName;

    /**
     * 任务间隔
     */
    private Double interval;

    /**
     * 网络配置
     */
    private Network network;

    public List<OpcServerConfig> getServers() {
        return servers;
    }

    public void setServers(List<OpcServerConfig> servers) {
        this.servers = servers;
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

    public String getConnectType() {
        return connectType;
    }

    public void setConnectType(String connectType) {
        this.connectType = connectType;
    }

    public Boolean getRecoveryToMaster() {
        return recoveryToMaster;
    }

    public void setRecoveryToMaster(Boolean recoveryToMaster) {
        this.recoveryToMaster = recoveryToMaster;
    }

    public boolean isUniqueConnection() {
        return uniqueConnection;
    }

    public void setUniqueConnection(boolean uniqueConnection) {
        this.uniqueConnection = uniqueConnection;
    }

    public int getTagCountPerConnection() {
        return tagCountPerConnection;
    }

    public void setTagCountPerConnection(int tagCountPerConnection) {
        this.tagCountPerConnection = tagCountPerConnection;
    }

    public boolean isOverWrite() {
        return overWrite;
    }

    public void setOverWrite(boolean overWrite) {
        this.overWrite = overWrite;
    }

    public String getItemPrefixName() {
        return itemPrefixName;
    }

    public void setItemPrefixName(String itemPrefixName) {
        this.itemPrefixName = itemPrefixName;
    }

    public Double getInterval() {
        return interval;
    }

    public void setInterval(Double interval) {
        this.interval = interval;
    }

    public Network getNetwork() {
        return network;
    }

    public void setNetwork(Network network) {
        this.network = network;
    }

    /**
     * 合并配置, 以当前为基础，合并目标的配置
     *
     * @param target 目标配置
     */
    public void merge(Settings target) {
        // With a null target nothing changes, so servers and recoveryToMaster may stay null.
        if (target == null) {
            return;
        }

        // hasText treats null, empty and whitespace-only strings alike, so a host of only spaces
        // here is replaced by the target's non-blank host. The same rule applies to domain, user,
        // password, progid and clsid.
        if (!StringUtils.hasText(this.host) && StringUtils.hasText(target.getHost())) {
            this.host = target.getHost();
        }
        if (!StringUtils.hasText(this.domain) && StringUtils.hasText(target.getDomain())) {
            this.domain = target.getDomain();
        }
        if (!StringUtils.hasText(this.user) && StringUtils.hasText(target.getUser())) {
            this.user = target.getUser();
        }
        if (!StringUtils.hasText(this.password) && StringUtils.hasText(target.getPassword())) {
            this.password = target.getPassword();
        }
        if (!StringUtils.hasText(this.progid) && StringUtils.hasText(target.getProgid())) {
            this.progid = target.getProgid();
        }
        if (!StringUtils.hasText(this.clsid) && StringUtils.hasText(target.getClsid())) {
            this.clsid = target.getClsid();
        }

        // 合并服务器列表
        if (CollectionUtils.isEmpty(this.servers) && !CollectionUtils.isEmpty(target.getServers())) {
            // An empty or null list here takes the target's non-empty list, which is shared by
            // reference rather than copied.
            this.servers = target.getServers();
        } else if (this.servers == null) {
            // When neither side has servers, a null list becomes an empty list, so this field is
            // never null after merging a non-null target.
            this.servers = Collections.emptyList();
        }

        // 恢复到主服务器
        if (this.recoveryToMaster == null && target.getRecoveryToMaster() != null) {
            // A null flag here takes the target's value. An explicit false here is kept even when
            // the target says true.
            this.recoveryToMaster = target.getRecoveryToMaster();
        } else if (this.recoveryToMaster == null) {
            // Both sides null gives false, so OpcServerGroup sees a definite value.
            this.recoveryToMaster = false;
        }

        // connectType stays a raw string. OpcServerGroup parses it case-insensitively and falls
        // back to AUTO for blank or unknown text.
        if (!StringUtils.hasText(this.connectType) && StringUtils.hasText(target.getConnectType())) {
            this.connectType = target.getConnectType();
        }

        // Merging can only turn this flag on: true here stays true, and false here becomes true
        // when the target is true.
        if (target.isUniqueConnection()) {
            // 只要存在独立连接的标志为真，则设置为真
            this.uniqueConnection = target.isUniqueConnection();
        }

        // For example, 0 here with 50 in the target gives 50, 100 with 50 keeps 100, and 100 with
        // 200 gives 200. A count of zero or less here is always replaced, even by a target count
        // that is also zero or less.
        if (this.tagCountPerConnection <= 0 || this.tagCountPerConnection < target.getTagCountPerConnection()) {
            // 取较大的标签数
            this.tagCountPerConnection = target.getTagCountPerConnection();
        }

        // Only null is checked here, so an empty prefix counts as set and is kept, unlike the text
        // fields above.
        if (this.itemPrefixName == null) {
            this.itemPrefixName = target.getItemPrefixName();
        }

        // interval and network are also taken only when null here. The target's network object is
        // shared by reference.
        if (this.interval == null) {
            this.interval = target.getInterval();
        }
        if (this.network == null) {
            this.network = target.getNetwork();
        }
    }

    @Override
    public String toString() {
        return "Settings{" +
                "servers=" + servers +
                ", connectType='" + connectType + '\'' +
                ", recoveryToMaster=" + recoveryToMaster +
                ", uniqueConnection=" + uniqueConnection +
                ", overWrite=" + overWrite +
                ", itemPrefixName='" + itemPrefixName + '\'' +
                ", interval=" + interval +
                ", network=" + network +
                '}';
    }
}
