/*
 * Builds the servers a connection may use from Settings: the servers listed there plus a master
 * entry made from the top-level endpoint, security and credential fields. The constructor sorts
 * them by endpoint URL and drops disabled ones and those the connect type excludes. It records an
 * identifier text of the result, and equals and hashCode depend on that alone. usable and
 * errorMessage report whether any server remained, and sortToMasterFirst may later reorder the
 * kept list in AUTO mode.
 */
package cn.talnezo.driver.opcua.models;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * <p>Title: OpcServerGroup</p>
 */
public class OpcServerGroup {
    /**
     * 服务器组标识
     * {servers=serverIdentifier1,serverIdentifier2,...,connectType=xx,recoveryToMaster=bool}
     */
    private final String identifier;
    /** 服务器列表 */
    private final List<OpcServerConfig> servers;

    /** 连接类型 */
    private final ConnectType connectType;

    /** 是否优先尝试恢复连接到主服务器 */
    private final boolean recoveryToMaster;
    /** 是否可用，也就是参数是否配置正确 */
    private final boolean usable;
    /** 配置错误提示信息 */
    private final String errorMessage;

    public String getIdentifier() {
        return identifier;
    }

    public List<OpcServerConfig> getServers() {
        return servers;
    }

    public ConnectType getConnectType() {
        return connectType;
    }

    public boolean isRecoveryToMaster() {
        return recoveryToMaster;
    }

    /**
     * The master entry is always enabled and flagged master, with a fixed name. Entries from
     * settings keep their own enabled and master flags.
     */
    public OpcServerGroup(Settings settings) {
        // 将当前的host地址信息追加到server中
        List<OpcServerConfig> servers = new ArrayList<>();
        if (!CollectionUtils.isEmpty(settings.getServers())) {
            servers.addAll(settings.getServers());
        }
        OpcServerConfig masterServer = new OpcServerConfig();
        masterServer.setName("主服务器");
        masterServer.setEndPointUrl(settings.getEndPointUrl());
        masterServer.setSecurityPolicy(settings.getSecurityPolicy());
        masterServer.setSecurityMode(settings.getSecurityMode());
        masterServer.setProviderUserName(settings.getProviderUserName());
        masterServer.setProviderPassword(settings.getProviderPassword());
        masterServer.setEnabled(true);
        masterServer.setMaster(true);
        servers.add(masterServer);

        // 根据endPointUrl来排序
        servers.sort(Comparator.comparing(OpcServerConfig::getEndPointUrl, Comparator.nullsLast(Comparator.naturalOrder())));

        // Unknown or missing connect type text gives AUTO. The list is already sorted by URL with
        // null URLs last, so the loop below follows that order.
        ConnectType connType = ConnectType.fromOrDefault(settings.getConnectType(), ConnectType.AUTO);
        List<OpcServerConfig> enabledServers = new ArrayList<>(servers.size());
        // A null recoveryToMaster counts as false.
        boolean recoveryToMaster = settings.getRecoveryToMaster() != null && settings.getRecoveryToMaster();
        // Example with two kept servers in AUTO without recovery: {servers=<first id>,<second
        // id>,connectType=AUTO,recoveryToMaster=false}. Each server id is followed by a comma, and
        // sorting makes the identifier independent of the order servers were listed in.
        StringBuilder sb = new StringBuilder();
        sb.append("{servers=");
        for (OpcServerConfig server : servers) {

            // 只有配置启用
            if (!server.isEnabled()) {
                continue;
            }

            // 只连主服务器
            if (ConnectType.MASTER_ONLY.equals(connType) && !server.isMaster()) {
                continue;
            }

            // 只连备用服务器
            if (ConnectType.BACKUP_ONLY.equals(connType) && server.isMaster()) {
                continue;
            }

            sb.append(server.getServerIdentifier()).append(",");
            if (!StringUtils.hasText(server.getName())) {
                // Unnamed servers are named after their endpoint URL. This changes the
                // OpcServerConfig objects taken from settings, not copies.
                server.setName(server.getEndPointUrl());
            }
            enabledServers.add(server);
        }
        sb.append("connectType=").append(connType.name()).append(",")
                .append("recoveryToMaster=").append(recoveryToMaster).append("}");

        this.identifier = sb.toString();
        this.servers = enabledServers;
        this.connectType = connType;
        this.recoveryToMaster = recoveryToMaster;

        // The built master is always enabled, so AUTO and MASTER_ONLY always keep it. The group
        // can only be empty under BACKUP_ONLY with no enabled non-master server.
        if (enabledServers.isEmpty()) {
            this.usable = false;
            this.errorMessage = "配置不正确. 请检查服务器配置是否正确并且是否和连接类型是否匹配";
        } else {
            this.usable = true;
            this.errorMessage = "";
        }
    }

    /**
     * Indexes the filtered and possibly reordered list; an index outside it throws
     * IndexOutOfBoundsException.
     */
    public OpcServerConfig getServer(int index) {
        return servers.get(index);
    }

    public boolean isUsable() {
        return usable;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isEmpty() {
        return this.servers.isEmpty();
    }

    /**
     * Booleans sort false first, so the reversed comparator puts master entries first. List.sort
     * is stable, so the backups keep their URL order. Other connect types are left untouched, and
     * identifier is not recomputed.
     */
    public void sortToMasterFirst() {
        if (ConnectType.AUTO.equals(this.connectType)) {
            this.servers.sort(Comparator.comparing(OpcServerConfig::isMaster).reversed());
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        OpcServerGroup that = (OpcServerGroup) o;
        return identifier.equals(that.identifier);
    }

    @Override
    public int hashCode() {
        return Objects.hash(identifier);
    }

    @Override
    public String toString() {
        return "OpcServerGroup{" +
                "identifier='" + identifier + '\'' +
                ", servers=" + servers +
                ", connectType=" + connectType +
                ", recoveryToMaster=" + recoveryToMaster +
                '}';
    }
}
