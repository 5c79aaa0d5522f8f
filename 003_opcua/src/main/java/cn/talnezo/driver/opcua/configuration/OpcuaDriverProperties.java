/*
 * Holds the driver's tuning settings, which Spring Boot binds from keys under the opcua prefix and
 * registers as a bean through OpcuaDriverConfiguration. Each field starts with a default that
 * stays in effect when its key is absent, for example a 1 second publish and sampling interval and
 * a 30 second connection timeout. The setters store whatever is bound as given, with no range
 * checks, so zero or negative numbers and durations pass unchanged to any code that reads them.
 * The nested ReportType enum lists the two report modes that binding accepts.
 */
package cn.talnezo.driver.opcua.configuration;

import java.time.Duration;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "opcua")
public class OpcuaDriverProperties {

    /**
     * 上报类型
     */
    private ReportType reportType = ReportType.FIXED_DELAY;

    /**
     * 上报日志级别
     */
    private String reportLogLevel = "INFO";

    /**
     * 数据变更上报间隔
     */
    private Duration publishInterval = Duration.ofSeconds(1);

    /**
     * 数据采集间隔
     */
    private Duration samplingInterval = Duration.ofSeconds(1);

    /**
     * 未连接时是否继续上报
     */
    private boolean continueReportIfDisconnected = false;

    /**
     * 是否固定采样间隔
     */
    private boolean fixedSamplingInterval = false;

    /**
     * 最大Publish请求个数
     */
    private int maxPendingPublishRequests = 10;

    /**
     * 订阅数据批量大小
     */
    private int subscribeBatchSize = 100;

    /**
     * 全量同步间隔
     */
    private Duration fullSyncInterval = Duration.ofSeconds(3000);

    /**
     * 全量同步超时时间
     */
    private Duration fullSyncTimeout = Duration.ofSeconds(15);

    /**
     * 重新订阅数据间隔
     */
    private Duration resubscribeInterval = Duration.ofSeconds(60);

    /**
     * 允许重新订阅数据为空次数
     */
    private int resubscribeAllowEmptyTimes = 10;

    /**
     * 连接超时时间
     */
    private Duration connectionTimeout = Duration.ofSeconds(30);

    /**
     * 请求超时时间
     */
    private Duration requestTimeout = Duration.ofSeconds(30);

    /**
     * 保持连接间隔时间
     */
    private Duration keepalive = Duration.ofSeconds(5);

    /**
     * 保持连接通讯超时时间
     */
    private Duration keepaliveTimeout = Duration.ofSeconds(5);

    /**
     * 重新连接间隔
     */
    private Duration reconnectInterval = Duration.ofSeconds(15);


    /**
     * 检查服务器主从状态间隔
     */
    private Duration checkMasterInterval = Duration.ofSeconds(30);


    /**
     * 是否用配置参数替换服务器端返回的EndpointURL
     */
    private boolean replaceURL = true;

    /**
     * OpcServerConfig过期时间
     */
    private Duration expiration = Duration.ofSeconds(0);

    /**
     * Defaults to 0 and is bound from opcua.core-pool-size; nothing in this class relates it to
     * maxPoolSize, so a core size above the max is stored as bound.
     */
    private int corePoolSize = 0;

    /**
     * Defaults to 0 and is bound from opcua.max-pool-size.
     */
    private int maxPoolSize = 0;

    /**
     * Defaults to 5000 and is bound from opcua.tag-count-per-conn; a value of 0 or less is stored
     * unchanged.
     */
    private int tagCountPerConn = 5000;

    /**
     * Spring Boot binds this from text such as FIXED_RATE or fixed-rate; any other text fails
     * binding when the application context starts.
     */
    public enum ReportType {
        FIXED_DELAY, FIXED_RATE
    }

    public ReportType getReportType() {
        return reportType;
    }

    public void setReportType(ReportType reportType) {
        this.reportType = reportType;
    }

    public String getReportLogLevel() {
        return reportLogLevel;
    }

    /**
     * The level is kept as free text; nothing here checks that it names a real log level.
     */
    public void setReportLogLevel(String reportLogLevel) {
        this.reportLogLevel = reportLogLevel;
    }

    public Duration getPublishInterval() {
        return publishInterval;
    }

    /**
     * Bound from opcua.publish-interval: a bare number such as 500 is read as milliseconds, while
     * 2s or PT2S both mean two seconds.
     */
    public void setPublishInterval(Duration publishInterval) {
        this.publishInterval = publishInterval;
    }

    public Duration getSamplingInterval() {
        return samplingInterval;
    }

    /**
     * Follows the same Duration rules as the publish interval, and its 1 second default equals the
     * publish default.
     */
    public void setSamplingInterval(Duration samplingInterval) {
        this.samplingInterval = samplingInterval;
    }

    public boolean isContinueReportIfDisconnected() {
        return continueReportIfDisconnected;
    }

    public void setContinueReportIfDisconnected(boolean continueReportIfDisconnected) {
        this.continueReportIfDisconnected = continueReportIfDisconnected;
    }

    public boolean isFixedSamplingInterval() {
        return fixedSamplingInterval;
    }

    public void setFixedSamplingInterval(boolean fixedSamplingInterval) {
        this.fixedSamplingInterval = fixedSamplingInterval;
    }

    public int getMaxPendingPublishRequests() {
        return maxPendingPublishRequests;
    }

    /**
     * Stored without a lower bound, so 0 or a negative count is accepted here as bound.
     */
    public void setMaxPendingPublishRequests(int maxPendingPublishRequests) {
        this.maxPendingPublishRequests = maxPendingPublishRequests;
    }

    public int getSubscribeBatchSize() {
        return subscribeBatchSize;
    }

    public void setSubscribeBatchSize(int subscribeBatchSize) {
        this.subscribeBatchSize = subscribeBatchSize;
    }

    public Duration getFullSyncInterval() {
        return fullSyncInterval;
    }

    /**
     * The default of 3000 seconds is 50 minutes, while the full-sync timeout defaults to 15
     * seconds.
     */
    public void setFullSyncInterval(Duration fullSyncInterval) {
        this.fullSyncInterval = fullSyncInterval;
    }

    public Duration getFullSyncTimeout() {
        return fullSyncTimeout;
    }

    public void setFullSyncTimeout(Duration fullSyncTimeout) {
        this.fullSyncTimeout = fullSyncTimeout;
    }

    public Duration getResubscribeInterval() {
        return resubscribeInterval;
    }

    public void setResubscribeInterval(Duration resubscribeInterval) {
        this.resubscribeInterval = resubscribeInterval;
    }

    public int getResubscribeAllowEmptyTimes() {
        return resubscribeAllowEmptyTimes;
    }

    public void setResubscribeAllowEmptyTimes(int resubscribeAllowEmptyTimes) {
        this.resubscribeAllowEmptyTimes = resubscribeAllowEmptyTimes;
    }

    public Duration getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(Duration connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public Duration getRequestTimeout() {
        return requestTimeout;
    }

    public void setRequestTimeout(Duration requestTimeout) {
        this.requestTimeout = requestTimeout;
    }

    public Duration getKeepalive() {
        return keepalive;
    }

    public void setKeepalive(Duration keepalive) {
        this.keepalive = keepalive;
    }

    public Duration getKeepaliveTimeout() {
        return keepaliveTimeout;
    }

    public void setKeepaliveTimeout(Duration keepaliveTimeout) {
        this.keepaliveTimeout = keepaliveTimeout;
    }

    public Duration getReconnectInterval() {
        return reconnectInterval;
    }

    public void setReconnectInterval(Duration reconnectInterval) {
        this.reconnectInterval = reconnectInterval;
    }

    public Duration getCheckMasterInterval() {
        return checkMasterInterval;
    }

    public void setCheckMasterInterval(Duration checkMasterInterval) {
        this.checkMasterInterval = checkMasterInterval;
    }

    public boolean isReplaceURL() {
        return replaceURL;
    }

    /**
     * Defaults to true, so replacement stays on unless configuration sets it to false.
     */
    public void setReplaceURL(boolean replaceURL) {
        this.replaceURL = replaceURL;
    }

    public Duration getExpiration() {
        return expiration;
    }

    /**
     * The default is a zero Duration; a bare number bound here is read as milliseconds, like the
     * other durations.
     */
    public void setExpiration(Duration expiration) {
        this.expiration = expiration;
    }

    public int getCorePoolSize() {
        return corePoolSize;
    }

    public void setCorePoolSize(int corePoolSize) {
        this.corePoolSize = corePoolSize;
    }

    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    public void setMaxPoolSize(int maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
    }

    public int getTagCountPerConn() {
        return tagCountPerConn;
    }

    public void setTagCountPerConn(int tagCountPerConn) {
        this.tagCountPerConn = tagCountPerConn;
    }

    @Override
    public String toString() {
        // Prints only part of the state: continueReportIfDisconnected, subscribeBatchSize, the
        // full-sync and resubscribe settings and checkMasterInterval are left out, so log lines
        // built from this string do not show them.
        return "OpcuaDriverProperties{" +
                "reportType=" + reportType +
                ", reportLogLevel='" + reportLogLevel + '\'' +
                ", publishInterval=" + publishInterval +
                ", samplingInterval=" + samplingInterval +
                ", fixedSamplingInterval=" + fixedSamplingInterval +
                ", maxPendingPublishRequests=" + maxPendingPublishRequests +
                ", connectionTimeout=" + connectionTimeout +
                ", requestTimeout=" + requestTimeout +
                ", keepalive=" + keepalive +
                ", keepaliveTimeout=" + keepaliveTimeout +
                ", reconnectInterval=" + reconnectInterval +
                ", replaceURL=" + replaceURL +
                ", expiration=" + expiration +
                ", corePoolSize=" + corePoolSize +
                ", maxPoolSize=" + maxPoolSize +
                ", tagCountPerConn=" + tagCountPerConn +
                '}';
    }
}
