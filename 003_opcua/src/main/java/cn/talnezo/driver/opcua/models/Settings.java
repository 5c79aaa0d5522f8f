/*
 * Connection settings for one device: the master endpoint, security and credentials, optional
 * extra servers, failover choices, reporting switches, and naming and polling options.
 * OpcServerGroup reads the endpoint, security and credential fields to build its master server
 * entry. It reads servers, connectType and recoveryToMaster to decide which servers to use. merge
 * fills gaps from another Settings and keeps any value already set here.
 */
package cn.talnezo.driver.opcua.models;

import java.util.Collections;
import java.util.List;

import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 设备连接的配置
 *
 */
public class Settings {
    /**
     * 备用OPC服务器信息
     */
    private List<OpcServerConfig> servers;

    /**
     * 节点路径
     * opc.tcp://192.168.31.177:30930/freeopcua/server/
     */
    private String endPointUrl;

    /**
     * 安全策略：
     * OpcUaConstants.SECURITY_POLICY_NONE，
     * OpcUaConstants.SECURITY_POLICY_BASIC128
     * OpcUaConstants.SECURITY_POLICY_BASIC256
     */
    private String securityPolicy;

    /**
     * 安全模式：
     * SECURITY_MODE_NONE
     * SIGN
     * SIGNANDENCRYPT
     */
    private String securityMode;
    /**
     * 输入用户名
     */
    private String providerUserName;
    /**
     * 输入密码
     */
    private String providerPassword;
    /**
     * 连接类型：仅主服务器、仅备用服务器、自动选择 default:"AUTO"
     */
    private String connectType;
    /**
     * 是否优先尝试恢复连接到主服务器 default:false
     */
    private Boolean recoveryToMaster;

    /**
     * 是否禁用上报非良好的质量DataValue, 默认启用  default:false
     */
    private Boolean disableReportBadQuality;

    /**
     * 如果没有时间戳和服务器时间戳，是否禁用使用当前时间。 默认启用 default:false
     */
    private Boolean disableReportLatestIfNull;

    /**
     * 与其它设备共享客户端
     */
    private boolean uniqueConnection;
    /**
     * 覆盖原位号，默认为false default:false
     */
    private boolean overWrite;
    /** 标签名称前缀 */
    private String itemPrefix;
    /** 数据采集间隔 非必填 */
    private Double interval;

    /**
     * Taken from the merge target only when null here; toString prints it through its own
     * toString.
     */
    private Network network;

    public List<OpcServerConfig> getServers() {
        return servers;
    }

    public void setServers(List<OpcServerConfig> servers) {
        this.servers = servers;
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

    /**
     * Raw text. OpcServerGroup parses it ignoring case and falls back to AUTO when it is missing
     * or unknown.
     */
    public String getConnectType() {
        return connectType;
    }

    public void setConnectType(String connectType) {
        this.connectType = connectType;
    }

    /**
     * May be null. OpcServerGroup treats null as false, and merge replaces null with the target's
     * value or false.
     */
    public Boolean getRecoveryToMaster() {
        return recoveryToMaster;
    }

    public void setRecoveryToMaster(Boolean recoveryToMaster) {
        this.recoveryToMaster = recoveryToMaster;
    }

    public Boolean getDisableReportBadQuality() {
        return disableReportBadQuality;
    }

    public void setDisableReportBadQuality(Boolean disableReportBadQuality) {
        this.disableReportBadQuality = disableReportBadQuality;
    }

    public Boolean getDisableReportLatestIfNull() {
        return disableReportLatestIfNull;
    }

    public void setDisableReportLatestIfNull(Boolean disableReportLatestIfNull) {
        this.disableReportLatestIfNull = disableReportLatestIfNull;
    }

    /**
     * A primitive, so it starts false, and merge can only switch it to true.
     */
    public boolean isUniqueConnection() {
        return uniqueConnection;
    }

    public void setUniqueConnection(boolean uniqueConnection) {
        this.uniqueConnection = uniqueConnection;
    }

    public String getItemPrefix() {
        return itemPrefix;
    }

    public void setItemPrefix(String itemPrefix) {
        this.itemPrefix = itemPrefix;
    }

    /**
     * merge never touches this flag, so it keeps its own value.
     */
    public boolean isOverWrite() {
        return overWrite;
    }

    public void setOverWrite(boolean overWrite) {
        this.overWrite = overWrite;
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
     * Fills each unset field of this object from target and never overwrites a set value, except
     * uniqueConnection, which ends true when either side is true. A null target leaves everything
     * as it is, including nulls. Values taken from target are the same objects, so lists are
     * shared rather than copied.
     */
    public void merge(Settings target) {
        if (target == null) {
            return;
        }

        // These string fields count as unset only when null, so an empty endPointUrl here is kept.
        // connectType below uses hasText instead, so blank text there is replaced.
        if (this.endPointUrl == null) {
            this.endPointUrl = target.getEndPointUrl();
        }

        if (this.securityPolicy == null) {
            this.securityPolicy = target.getSecurityPolicy();
        }

        if (this.securityMode == null) {
            this.securityMode = target.getSecurityMode();
        }

        if (this.providerUserName == null) {
            this.providerUserName = target.getProviderUserName();
        }

        if (this.providerPassword == null) {
            this.providerPassword = target.getProviderPassword();
        }

        // Servers count as unset when null or empty. After a merge with a non-null target, servers
        // is never null: it becomes an immutable empty list if neither side has any.
        if (CollectionUtils.isEmpty(this.servers) && !CollectionUtils.isEmpty(target.getServers())) {
            this.servers = target.getServers();
        } else if (this.servers == null) {
            this.servers = Collections.emptyList();
        }


        // These three Booleans always end non-null, taking this value, else target's, else false.
        // Example: null here and TRUE in target gives TRUE; null in both gives false.
        if (this.recoveryToMaster == null && target.getRecoveryToMaster() != null) {
            this.recoveryToMaster = target.getRecoveryToMaster();
        } else if (this.recoveryToMaster == null) {
            this.recoveryToMaster = false;
        }

        if (this.disableReportBadQuality == null && target.getDisableReportBadQuality() != null) {
            this.disableReportBadQuality = target.getDisableReportBadQuality();
        } else if (this.disableReportBadQuality == null) {
            this.disableReportBadQuality = false;
        }

        if (this.disableReportLatestIfNull == null && target.getDisableReportLatestIfNull() != null) {
            this.disableReportLatestIfNull = target.getDisableReportLatestIfNull();
        } else if (this.disableReportLatestIfNull == null) {
            this.disableReportLatestIfNull = false;
        }


        // Unlike the Booleans, connectType stays null or blank when target has none either, and
        // OpcServerGroup then uses AUTO.
        if (!StringUtils.hasText(this.connectType) && StringUtils.hasText(target.getConnectType())) {
            this.connectType = target.getConnectType();
        }

        // Acts as a logical OR: true on either side yields true, and a true here is never cleared.
        if (target.isUniqueConnection()) {
            this.uniqueConnection = target.isUniqueConnection();
        }

        if (this.itemPrefix == null) {
            this.itemPrefix = target.getItemPrefix();
        }

        if (this.interval == null) {
            this.interval = target.getInterval();
        }

        if (this.network == null) {
            this.network = target.getNetwork();
        }
    }

    @Override
    public String toString() {
        // The password is masked with asterisks when set and printed as null otherwise. servers,
        // connectType, recoveryToMaster, uniqueConnection and both reporting flags are not
        // printed.
        return "Settings{" +
                "providerPassword='" + (providerPassword == null ? null : "******") + '\'' +
                ", providerUserName='" + providerUserName + '\'' +
                ", securityMode='" + securityMode + '\'' +
                ", overWrite=" + overWrite +
                ", interval=" + interval +
                ", securityPolicy='" + securityPolicy + '\'' +
                ", itemPrefix='" + itemPrefix + '\'' +
                ", endPointUrl='" + endPointUrl + '\'' +
                ", network=" + network +
                '}';
    }
}
