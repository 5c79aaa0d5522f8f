/*
 * Builds, from merged Settings, the list of OPC servers a connection may use: the configured
 * backup servers plus a master entry assembled from the top-level host and credentials. The
 * constructor sorts all entries by host, keeps those allowed by the enabled flag and connect type,
 * and records an identifier string, a usable flag and an error message. equals and hashCode depend
 * only on that identifier, so groups built from settings that give the same kept servers, connect
 * type and recovery flag compare equal. sortToMasterFirst reorders the kept list in AUTO mode so
 * that index 0 is the master.
 */
package cn.talnezo.driver.opcda.models;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * OPC的服务器集合
 */
public class OpcServerGroup {
    /**
     * 标识符
     */
    private final String identifier;

    /**
     * 服务器集合
     */
    private final List<OpcServerConfig> servers;

    /**
     * 连接类型
     */
    private final ConnectType connectType;

    /**
     * 是否恢复到主服务器
     */
    private final boolean recoveryToMaster;

    /**
     * 可用性
     */
    private final boolean usable;

    /**
     * 错误信息
     */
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
     * settings is dereferenced at once, so it must not be null. The configured server objects are
     * added by reference, so the name fallback below also sets names on the objects held in
     * settings.
     */
    public OpcServerGroup(Settings settings) {
        // 合并服务器配置
        List<OpcServerConfig> servers = new ArrayList<>();
        if (!CollectionUtils.isEmpty(settings.getServers())) {
            servers.addAll(settings.getServers());
        }

        // 将主服务器加入列表, 表示主服务器
        OpcServerConfig masterServer = new OpcServerConfig();
        masterServer.setName("主服务器");
        masterServer.setHost(settings.getHost());
        masterServer.setDomain(settings.getDomain());
        masterServer.setUser(settings.getUser());
        masterServer.setPassword(settings.getPassword());
        masterServer.setProgid(settings.getProgid());
        masterServer.setClsid(settings.getClsid());
        masterServer.setEnabled(true);
        masterServer.setMaster(true);
        // The master's host can be null; the host sort below puts null hosts last.
        servers.add(masterServer);

        // 排序
        servers.sort(Comparator.comparing(OpcServerConfig::getHost, Comparator.nullsLast(Comparator.naturalOrder())));

        // 解析连接类型
        ConnectType connType = ConnectType.fromOrDefault(settings.getConnectType(), ConnectType.AUTO);

        // 解析启用状态的服务器
        List<OpcServerConfig> enabledServers = new ArrayList<>(servers.size());
        // A null recoveryToMaster counts as false.
        boolean recoveryToMaster = settings.getRecoveryToMaster() != null && settings.getRecoveryToMaster();

        // 解析标识符
        StringBuilder sb = new StringBuilder();
        sb.append("{servers=");
        // Filtering keeps host order. For example, with BACKUP_ONLY the master entry is dropped
        // and only enabled backups remain, while with MASTER_ONLY only the master can remain.
        for (OpcServerConfig server : servers) {
            if (!server.isEnabled()) {
                // 没有启用
                continue;
            }
            if (connType == ConnectType.MASTER_ONLY && !server.isMaster()) {
                // 只连接主服务器，但是当前不是主服务器
                continue;
            }
            if (connType == ConnectType.BACKUP_ONLY && server.isMaster()) {
                // 只连接备份服务器，但是当前是主服务器
                continue;
            }

            // Each kept server adds its identifier and a comma, giving text like
            // {servers=A,B,connectType=AUTO,recoveryToMaster=false}, so no separator is needed
            // before connectType.
            sb.append(server.getServerIdentifier()).append(",");
            // The master always has a name here, so the host fallback only applies to configured
            // servers.
            if (!StringUtils.hasText(server.getName())) {
                // 如果没有名称，则使用主机地址
                server.setName(server.getHost());
            }
            enabledServers.add(server);
        }

        sb.append("connectType=").append(connType.name()).append(",")
                .append("recoveryToMaster=").append(recoveryToMaster)
                .append("}");

        this.identifier = sb.toString();
        this.servers = enabledServers;
        this.connectType = connType;
        this.recoveryToMaster = recoveryToMaster;

        // 解析最后的状态
        if (enabledServers.isEmpty()) {
            // This happens when every server is disabled or the connect type excludes all of them,
            // for example BACKUP_ONLY with no enabled backups.
            this.usable = false;
            this.errorMessage = "配置不正确. 请检查服务器配置是否正确并且是否和连接类型是否匹配";
        } else {
            this.usable = true;
            this.errorMessage = "";
        }

    }

    /**
     * 获取指定索引的服务器信息
     *
     * @param index 索引
     * @return 服务器信息
     */
    public OpcServerConfig getServer(int index) {
        // The index refers to the filtered, host-sorted list, or to the master-first order after
        // sortToMasterFirst. An index outside the list throws IndexOutOfBoundsException.
        return this.servers.get(index);
    }

    public boolean isUsable() {
        return usable;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isEmpty() {
        return servers.isEmpty();
    }

    /**
     * 对服务器列表进行排序，主服务器优先
     */
    public void sortToMasterFirst() {
        // 当前为自动切换模式才进行排序
        if (ConnectType.AUTO.equals(connectType)) {
            // Comparing the boolean master flag puts false before true, and reversed puts the
            // master first. List.sort is stable, so the backups keep their host order behind it.
            servers.sort(Comparator.comparing(OpcServerConfig::isMaster).reversed());
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OpcServerGroup that = (OpcServerGroup) o;
        // The server objects are not compared, only the identifier built in the constructor.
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
