/*
 * Keeps one live OPC UA session to a group of redundant servers and mirrors the configured tags of
 * registered devices into in-memory fields. start sorts master servers first and launches a
 * connect thread that tries servers in round-robin order. The first session obtained goes through
 * updateCurrentServer, which swaps it in, may spawn a master-recovery thread, and triggers
 * onSessionActive to create a UA subscription. The nested DeviceSubscription turns every tag into
 * a monitored item whose client handle packs device and tag indexes, stores incoming values,
 * retries failed items, can poll all tags, and answers getData and writes. Session loss or a bad
 * subscription status tears things down and calls connect again.
 */
package cn.talnezo.driver.opcua.service;

import cn.talnezo.driver.opcua.configuration.OpcuaDriverProperties;
import cn.talnezo.driver.opcua.models.Config;
import cn.talnezo.driver.opcua.models.ConnectType;
import cn.talnezo.driver.opcua.models.Op;
import cn.talnezo.driver.opcua.models.OpcServerConfig;
import cn.talnezo.driver.opcua.models.OpcServerGroup;
import cn.talnezo.driver.opcua.models.Tag;

import io.github.talnezo.sdk.driver.config.Device;
import io.github.talnezo.sdk.driver.model.Field;
import io.github.talnezo.sdk.driver.model.FieldType;
import io.github.talnezo.sdk.driver.model.Point;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.eclipse.milo.opcua.sdk.client.SessionActivityListener;
import org.eclipse.milo.opcua.sdk.client.api.UaSession;
import org.eclipse.milo.opcua.sdk.client.api.config.OpcUaClientConfig;
import org.eclipse.milo.opcua.sdk.client.api.config.OpcUaClientConfigBuilder;
import org.eclipse.milo.opcua.sdk.client.api.identity.AnonymousProvider;
import org.eclipse.milo.opcua.sdk.client.api.identity.UsernameProvider;
import org.eclipse.milo.opcua.sdk.client.api.subscriptions.UaMonitoredItem;
import org.eclipse.milo.opcua.sdk.client.api.subscriptions.UaSubscription;
import org.eclipse.milo.opcua.sdk.client.api.subscriptions.UaSubscriptionManager;
import org.eclipse.milo.opcua.stack.core.AttributeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MonitoringMode;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.eclipse.milo.opcua.stack.core.types.structured.EndpointDescription;
import org.eclipse.milo.opcua.stack.core.types.structured.MonitoredItemCreateRequest;
import org.eclipse.milo.opcua.stack.core.types.structured.MonitoringParameters;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadResponse;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * OPC UA 客户端.
 */
@SuppressWarnings("rawtypes")
public class OpcUaClient implements SessionActivityListener, UaSubscription.NotificationListener {

    private final Logger logger = LoggerFactory.getLogger(OpcUaClient.class);

    /**
     * Handed to every Milo client as its executor in buildConfig; nothing in this class shuts it
     * down.
     */
    private final ThreadPoolExecutor starterPool;

    /**
     * Supplies the application URI, client certificate and key pair placed in every client config
     * built here.
     */
    private final KeyStoreLoader keyStoreLoader;

    // OPC UA 平台配置
    private final OpcuaDriverProperties properties;

    /**
     * Ordered candidate servers; connectingServer and CurrentServer.index are positions in this
     * list, so the order set by sortToMasterFirst in start is what the round-robin walks.
     */
    private final OpcServerGroup serverGroup;

    // 当前连接的服务器
    private final AtomicReference<CurrentServer> currentServer = new AtomicReference<>(null);

    // 当前连接的索引
    private final AtomicInteger connectingServer = new AtomicInteger(-1);

    // 连接失败信息
    private final AtomicReference<String> connectFailureInfo = new AtomicReference<>(null);

    /**
     * The same list instance is given to DeviceSubscription, whose per-device arrays are sized
     * from it at construction, so devices must be added before the first subscription is created.
     * A device's position here becomes the device index packed into client handles.
     */
    private final List<Device<Config>> devices = new ArrayList<>();
    /**
     * Keyed first by the identifier OpcuaUtils builds from table and device id, then by tag id;
     * tags whose storage data type FieldType cannot parse have no entry. containsDevice checks the
     * outer keys.
     */
    private final Map<String, Map<String, FieldType>> deviceFieldTypes = new HashMap<>();

    /**
     * Bare device ids used for getDeviceCount and the disconnect log; duplicates are not filtered.
     */
    private final List<String> deviceIds = new ArrayList<>();

    // 客户端是否正在运行
    private final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * True while handleSubscriptionCreated wires a new UA subscription; a second overlapping
     * creation is turned away and getData returns null meanwhile. onSessionInactive clears it.
     */
    private final AtomicBoolean subscribing = new AtomicBoolean(false);

    /**
     * Created lazily on the first successful UA subscription and reused across reconnects; stop
     * discards it, so the next start builds and initializes a fresh one with empty cached values.
     */
    private DeviceSubscription subscription;

    /**
     * Server-side subscription of the current session; deleted and replaced on each new session.
     */
    private UaSubscription uaSubscription;

    /**
     * connect interrupts the previous thread before starting another, so a newer connect attempt
     * supersedes an older one.
     */
    private Thread connectThread;

    /**
     * Runs checkIfMasterAvailable while connected to a non-master server; interrupted by connect
     * and before a replacement is started in updateCurrentServer.
     */
    private Thread checkMasterThread;

    /**
     * Sum of configured tags over all added devices, counted before NodeId building, so it can
     * exceed the number of tags actually subscribed.
     */
    private int tagCount = 0;

    public OpcUaClient(ThreadPoolExecutor starterPool,
                       KeyStoreLoader keyStoreLoader,
                       OpcuaDriverProperties properties,
                       OpcServerGroup serverGroup) {
        this.starterPool = starterPool;
        this.keyStoreLoader = keyStoreLoader;
        this.properties = properties;
        this.serverGroup = serverGroup;
    }

    public OpcServerGroup getServerGroup() {
        return serverGroup;
    }

    public Optional<String> getConnectFailureInfo() {
        return Optional.ofNullable(connectFailureInfo.get());
    }

    /**
     * Expects the table-plus-id identifier that addDevice builds through OpcuaUtils, not the bare
     * device id.
     */
    public boolean containsDevice(String deviceIdentifier) {
        return deviceFieldTypes.containsKey(deviceIdentifier);
    }

    /**
     * Registers a device for subscription; it has to happen before the first subscription exists
     * because DeviceSubscription sizes its arrays once. Adding the same device twice records it
     * twice in every list and counter.
     */
    public void addDevice(Device<Config> device) {
        final String deviceIdentifier = OpcuaUtils.getDeviceIdentifier(device.getTable(), device.getId());
        this.devices.add(device);
        this.deviceIds.add(device.getId());
        this.tagCount += device.getConfig().getTags().size();

        Map<String, FieldType> fieldTypes = new HashMap<>();
        for (Tag tag : device.getConfig().getTags()) {
            // An unrecognised storage type yields an empty Optional, so that tag simply gets no
            // FieldType entry.
            Optional<FieldType> fieldType = FieldType.fromString(tag.getStorageDataType());
            fieldType.ifPresent(type -> fieldTypes.put(tag.getId(), type));
        }
        deviceFieldTypes.put(deviceIdentifier, fieldTypes);
    }

    public int getDeviceCount() {
        return deviceIds.size();
    }


    public int getTagCount() {
        return this.tagCount;
    }

    /**
     * Empty while reconnecting, because connect clears the reference before a new session exists.
     */
    public Optional<OpcServerConfig> getCurrentServer() {
        CurrentServer currentServer = this.currentServer.get();
        if (currentServer == null) {
            return Optional.empty();
        }
        return Optional.of(currentServer.config);
    }

    /**
     * 创建 OPC UA 客户端配置.
     *
     * @param config   服务器配置
     * @param endpoint 服务器端点
     * @return OPC UA 客户端配置
     */
    public OpcUaClientConfig buildConfig(OpcServerConfig config, EndpointDescription endpoint) {
        // A fresh config is built for each attempt so each Milo client gets the endpoint resolved
        // for that server; the same certificate and key pair are reused for every server.
        OpcUaClientConfigBuilder opcUaClientConfigBuilder = OpcUaClientConfig.builder();
        opcUaClientConfigBuilder.setEndpoint(endpoint);

        opcUaClientConfigBuilder.setApplicationName(
                LocalizedText.english("TALNEZO-OPCUA-CLIENT-V4")
        );

        opcUaClientConfigBuilder.setApplicationUri(keyStoreLoader.getApplicationURI());
        opcUaClientConfigBuilder.setCertificate(keyStoreLoader.getClientCertificate());
        opcUaClientConfigBuilder.setKeyPair(keyStoreLoader.getClientKeyPair());

        // 连接超时设置
        opcUaClientConfigBuilder.setConnectTimeout(Unsigned.uint(properties.getConnectionTimeout().toMillis()));

        // 保活检测时间间隔
        opcUaClientConfigBuilder.setKeepAliveInterval(Unsigned.uint(properties.getKeepalive().toMillis()));
        // 发送保活消息后，等待接收的超时时间
        opcUaClientConfigBuilder.setKeepAliveTimeout(Unsigned.uint(properties.getKeepaliveTimeout().toMillis()));

        // 保活失败 n 次后，认为连接已断开
        opcUaClientConfigBuilder.setKeepAliveFailuresAllowed(Unsigned.uint(3));

        // 大部分操作的超时时间
        opcUaClientConfigBuilder.setRequestTimeout(Unsigned.uint(properties.getRequestTimeout().toMillis()));
        // 数据确认超时时间
        opcUaClientConfigBuilder.setAcknowledgeTimeout(Unsigned.uint(properties.getRequestTimeout().toMillis()));

        // 复用外部线程池
        opcUaClientConfigBuilder.setExecutor(starterPool);

        // A non-positive configured value falls back to one pending publish request per device;
        // for example 0 configured with 8 devices gives 8.
        int maxPendingPublishRequests = properties.getMaxPendingPublishRequests();
        if (maxPendingPublishRequests <= 0) {
            maxPendingPublishRequests = devices.size();
        }
        opcUaClientConfigBuilder.setMaxPendingPublishRequests(Unsigned.uint(maxPendingPublishRequests));

        // Username login needs both name and password to contain text; if either is blank or null
        // the client connects anonymously.
        if (StringUtils.hasText(config.getProviderUserName())
                && StringUtils.hasText(config.getProviderPassword())) {
            opcUaClientConfigBuilder.setIdentityProvider(
                    new UsernameProvider(
                            config.getProviderUserName(),
                            config.getProviderPassword()
                    )
            );
        } else {
            opcUaClientConfigBuilder.setIdentityProvider(new AnonymousProvider());
        }

        return opcUaClientConfigBuilder.build();
    }

    /**
     * A second call while running returns at once. The connection is made by the connect thread,
     * so this returns before any session exists.
     */
    public void start() {
        if (!running.compareAndSet(false, true)) {
            return;
        }

        // Puts master servers first so the first round-robin attempt, at index 0, targets a
        // master.
        serverGroup.sortToMasterFirst();
        this.connect();
    }

    /**
     * Disconnects on its own daemon thread so callers, including session listener callbacks, do
     * not wait for the disconnect; errors are only logged.
     */
    private void destroyServer(CurrentServer server) {
        Thread disconnect = new Thread(() -> {
            String serverIdentifier = server.config.getServerIdentifier();
            logger.info("OpcUaClient: 断开当前连接的服务器, {}", serverIdentifier);
            try {
                server.destroy();
                logger.info("OpcUaClient: 与服务器的连接已断开, {}", serverIdentifier);
            } catch (Exception e) {
                logger.warn("OpcUaClient: 断开当前连接的服务器异常, {}", serverIdentifier, e);
            }
        }, "OpcUaClient-Destroy-" + server.config.getServerIdentifier());
        disconnect.setDaemon(true);
        disconnect.start();
    }

    /**
     * Advances the round-robin cursor and wraps with the modulo; the cursor starts at -1, so the
     * first call picks index 0. With 3 servers the sequence is 0, 1, 2, 0, and so on. The group
     * must hold at least one server, since a size of zero makes the modulo throw
     * ArithmeticException.
     */
    private OpcServerConfig getNextServer() {
        int next = connectingServer.get() + 1;
        int index = next % serverGroup.getServers().size();
        connectingServer.set(index);
        return serverGroup.getServer(index);
    }

    /**
     * False while no server is installed.
     */
    private boolean currentIsMaster() {
        CurrentServer server = currentServer.get();
        return server != null && server.config.isMaster();
    }

    private List<OpcServerConfig> getMasterServers() {
        return serverGroup.getServers().stream()
                .filter(OpcServerConfig::isMaster)
                .collect(Collectors.toList());
    }

    /**
     * Installs a freshly connected client as current, then disposes of the previous one. The
     * listener is removed from the old client before it is destroyed, so that client's teardown is
     * not reported to this object. Finally this object is attached to the new client and
     * onSessionActive is invoked directly with the session obtained while connecting.
     */
    private void updateCurrentServer(org.eclipse.milo.opcua.sdk.client.OpcUaClient client, UaSession session, int serverIndex) {
        logger.info(
                "OpcUaClient: 更新当前连接的服务器, {}",
                serverGroup.getServer(serverIndex).getServerIdentifier()
        );

        // getAndSet swaps atomically, so the previous server is captured and destroyed exactly
        // once by this call.
        CurrentServer currentServer = this.currentServer.getAndSet(
                new CurrentServer(
                        client, serverGroup.getServer(serverIndex),
                        serverIndex
                )
        );


        if (currentServer != null) {
            // 取消监听连接状态
            currentServer.client.removeSessionActivityListener(this);
            // 销毁现有的连接
            destroyServer(currentServer);
        }

        // 如果配置了自动故障恢复、当前连接的服务器不是主服务器
        // 添加一个检测线程，定期检测 OPC 主服务器是否已经恢复
        if (ConnectType.AUTO.equals(serverGroup.getConnectType())
                && !currentIsMaster()
                && serverGroup.isRecoveryToMaster()) {
            // Recovery needs at least one server flagged master; otherwise only a warning is
            // logged and no checker runs.
            final List<OpcServerConfig> masterServers = getMasterServers();
            if (!CollectionUtils.isEmpty(masterServers)) {
                // An earlier checker is interrupted before its replacement starts.
                if (checkMasterThread != null) {
                    checkMasterThread.interrupt();
                }
                checkMasterThread = new Thread(this::checkIfMasterAvailable, "OpcUaClient-CheckMaster");
                checkMasterThread.setDaemon(true);
                checkMasterThread.start();
            } else {
                logger.warn("OpcUaClient: 当前连接服务器不是主服务器, recoveryToMaster=true, 但所有 OPC 服务器均未设置为主服务器");
            }
        }

        // Registered after the swap, so session events from the new client find it already stored
        // as currentServer.
        client.addSessionActivityListener(this);

        this.onSessionActive(session);
    }

    /**
     * Cycles through the group, skipping non-master entries, and attempts a full connect to each
     * master, waiting 5 seconds after every failure. It ends on interrupt, when running turns
     * false, or on the first success. On success the new client replaces the current one through
     * updateCurrentServer; because the new current server is a master, no further checker is
     * started.
     */
    private void checkIfMasterAvailable() {
        int index = -1;
        int size = serverGroup.getServers().size();
        org.eclipse.milo.opcua.sdk.client.OpcUaClient uaClient = null;
        UaSession session = null;

        while (running.get()) {
            // index starts at -1, so the first position examined is 0; non-master positions are
            // skipped without waiting.
            index = (index + 1) % size;
            final OpcServerConfig config = serverGroup.getServer(index);
            if (!config.isMaster()) {
                continue;
            }

            final String serverIdentifier = config.getServerIdentifier();
            logger.info("OpcUaClient: 检测主服务器是否可用, {}", serverIdentifier);

            try {
                final EndpointDescription endpoint = OpcuaUtils.getEndpoint(config, properties.isReplaceURL());
                final OpcUaClientConfig clientConfig = buildConfig(config, endpoint);
                uaClient = org.eclipse.milo.opcua.sdk.client.OpcUaClient.create(clientConfig);
                // Waits at most the connection timeout for connect, then 5 seconds for the
                // session; a timeout on either raises an exception handled below.
                uaClient.connect().get(properties.getConnectionTimeout().toMillis(), TimeUnit.MILLISECONDS);
                session = uaClient.getSession().get(5, TimeUnit.SECONDS);
                break;

            } catch (Exception e) {
                logger.warn("OpcUaClient: 检测主服务器是否可用异常, {}", serverIdentifier, e);
                // The half-built client is disconnected so a failed attempt does not keep its
                // channel open.
                if (uaClient != null) {
                    uaClient.disconnect();
                }
                if (e instanceof InterruptedException) {
                    // 保留中断标记, 下面的等待随即结束本线程
                    Thread.currentThread().interrupt();
                }
                // 间隔 5 秒，再次尝试
                try {
                    // An interrupt from connect or from updateCurrentServer usually lands here and
                    // ends the thread without touching the current server.
                    TimeUnit.MILLISECONDS.sleep(5000);
                } catch (InterruptedException ex) {
                    logger.info("OpcUaClient: 检测主服务器是否可用线程被中断");
                    return;
                }
            }
        }

        // A stop during the check closes the new connection instead of replacing the current
        // server.
        if (!running.get()) {
            if (uaClient != null) {
                uaClient.disconnect();
            }
            return;
        }

        // index still holds the master that just connected, because break left it unchanged.
        final OpcServerConfig config = serverGroup.getServer(index);
        logger.info("OpcUaClient: 主服务器可用, 切换到主服务器, {}", config.getServerIdentifier());

        // updateCurrentServer disconnects the non-master client on its own thread and starts a
        // subscription on the master's session.
        updateCurrentServer(uaClient, session, index);
    }

    /**
     * 先销毁当前连接, 再创建新的连接
     */
    private void connect() {
        // 停止现有的检测主服务器线程
        if (checkMasterThread != null) {
            // An interrupted checker leaves its 5-second wait and returns without switching
            // servers.
            checkMasterThread.interrupt();
        }

        // 销毁现有的连接线程
        if (connectThread != null) {
            // The old connect thread ends at its next sleep, or when its blocked connect wait is
            // interrupted and the preserved flag cuts the following sleep short.
            connectThread.interrupt();
        }

        // 销毁现有的连接
        CurrentServer currentServer = this.currentServer.getAndSet(null);
        // With the reference already cleared, getCurrentServer reports nothing and
        // onStatusChangedNotification ignores events until a new server is installed.
        if (currentServer != null) {
            destroyServer(currentServer);
        }

        logger.info("OpcUaClient: 创建连接线程, {}", serverGroup.getIdentifier());
        this.connectThread = new Thread(this::connectTask, "OpcUaClient-Connect");
        this.connectThread.setDaemon(true);
        this.connectThread.start();
    }

    /**
     * 连接任务.
     */
    protected void connectTask() {
        // Reconnect interval in milliseconds, cast to int; it is both the upper bound of the
        // initial random delay and the wait between failed attempts.
        final int reconnectIntervalMs = (int) properties.getReconnectInterval().toMillis();
        org.eclipse.milo.opcua.sdk.client.OpcUaClient uaClient = null;
        UaSession session = null;

        try {
            // A random delay in [0, interval) staggers the first attempt; with a 10000 ms interval
            // it starts somewhere between 0 and 9999 ms later. An interrupt here means a newer
            // connect or stop replaced this thread.
            TimeUnit.MILLISECONDS.sleep((int) (new Random().nextDouble() * reconnectIntervalMs));
        } catch (InterruptedException e) {
            logger.info("OpcUaClient: 连接线程被中断");
            return;
        }

        while (running.get()) {
            // Each pass moves to the next server, so after a failure on the master the next
            // attempt, one interval later, goes to the following server.
            final OpcServerConfig current = getNextServer();
            logger.info("OpcUaClient: 连接服务器, {}", current.getServerIdentifier());
            try {
                final EndpointDescription endpoint = OpcuaUtils.getEndpoint(current, properties.isReplaceURL());
                final OpcUaClientConfig clientConfig = buildConfig(current, endpoint);
                uaClient = org.eclipse.milo.opcua.sdk.client.OpcUaClient.create(clientConfig);
                uaClient.connect().get(properties.getConnectionTimeout().toMillis(), TimeUnit.MILLISECONDS);
                session = uaClient.getSession().get(5, TimeUnit.SECONDS);

                logger.info("OpcUaClient: 连接服务器成功, {}", current.getServerIdentifier());
                break;

            } catch (Exception e) {
                // The cause's message is included when present, since Future.get wraps the
                // underlying error in an ExecutionException.
                String message = "";
                if (e.getCause() != null) {
                    message = String.format(
                            "连接服务器失败, %s, %s, %s",
                            current.getServerIdentifier(),
                            e.getMessage(),
                            e.getCause().getMessage()
                    );
                } else {
                    message = String.format("连接服务器失败, %s, %s",
                            current.getServerIdentifier(),
                            e.getMessage()
                    );
                }
                // The failed client is closed so that retries do not keep its channel open.
                if (uaClient != null) {
                    uaClient.disconnect();
                }
                if (e instanceof InterruptedException) {
                    // 保留中断标记, 下面的等待随即结束本线程
                    Thread.currentThread().interrupt();
                }
                // Exposed through getConnectFailureInfo until a later connection succeeds and
                // clears it.
                connectFailureInfo.set(message);
                logger.error("OpcUaClient: {}, 连接服务器失败, 下次重试时间 {}",
                        current.getServerIdentifier(),
                        LocalDateTime.now().plus(reconnectIntervalMs, ChronoUnit.MILLIS),
                        e
                );

                try {
                    // An interrupt lands here when connect or stop replaces this thread, ending
                    // it.
                    TimeUnit.MILLISECONDS.sleep(reconnectIntervalMs);
                } catch (InterruptedException ex) {
                    logger.info("OpcUaClient: 重连服务器已终止");
                    return;
                }
            }
        }

        // After a stop, the loop exits and closes the connection that may have just been made
        // instead of installing it.
        if (running.get()) {
            // connectingServer still holds the index getNextServer chose for the successful
            // attempt; the master checker keeps its own local index and never changes it.
            connectFailureInfo.set(null);
            updateCurrentServer(uaClient, session, connectingServer.get());
        } else if (uaClient != null) {
            uaClient.disconnect();
        }
    }

    /**
     * Turns running off first so the connect and master-check loops wind down, then stops the
     * subscription threads, deletes the server-side subscription and disconnects on a background
     * thread. The DeviceSubscription is discarded, so cached values are lost and start rebuilds
     * it.
     */
    public void stop() {
        if (!running.compareAndSet(true, false)) {
            return;
        }

        logger.info("OpcUaClient: 停止中");

        if (connectThread != null) {
            connectThread.interrupt();
            connectThread = null;
        }

        // Stopping the full-sync and resubscribe threads first keeps them from using the client
        // while it is being disconnected.
        if (subscription != null) {
            subscription.unsubscribe();
            subscription = null;
        }

        CurrentServer server = currentServer.get();

        // Deleting needs the server's client; with no server installed nothing is deleted
        // remotely.
        if (uaSubscription != null && server != null) {
            logger.info("OpcUaClient: 取消订阅");
            try {
                server.client.getSubscriptionManager().deleteSubscription(uaSubscription.getSubscriptionId());
                logger.info("OpcUaClient: 订阅已取消");
            } catch (Exception e) {
                logger.error("OpcUaClient: 取消订阅异常", e);
            }
        }

        logger.info("OpcUaClient: 断开与服务器连接");
        if (server != null) {
            // The currentServer reference is left pointing at the server being disconnected.
            destroyServer(server);
        }

        uaSubscription = null;
        logger.info("OpcUaClient: 与服务器连接已断开");

        logger.info("OpcUaClient: 已停止");
    }

    /**
     * Runs when updateCurrentServer calls it directly and when the Milo client reports an active
     * session. It requires an installed server, deletes any earlier UA subscription, and then
     * asynchronously creates one with the configured publish interval, continuing in
     * handleSubscriptionCreated.
     */
    @Override
    public void onSessionActive(UaSession session) {
        final CurrentServer current = currentServer.get();
        if (current == null) {
            logger.error("OpcUaClient: 已连接, 但是 currentServer 为 null");
            throw new IllegalStateException("与服务器连接已建立, 但 currentServer 为 null");
        }

        logger.info("OpcUaClient: {}, 已连接, 创建订阅, session = {}", current.config.getServerIdentifier(), session.getSessionId());

        if (uaSubscription != null) {
            // 如果订阅已经存在, 先删除
            current.client.getSubscriptionManager().deleteSubscription(uaSubscription.getSubscriptionId());
        }

        // exceptionally follows thenApply, so it also catches exceptions thrown inside
        // handleSubscriptionCreated; in both cases the client is disconnected.
        current.client.getSubscriptionManager().createSubscription(
                properties.getPublishInterval().toMillis()
        ).thenApply(this::handleSubscriptionCreated).exceptionally(e -> {
            // 创建订阅失败, 断开连接, 由 onSessionInactive 重连后再次订阅
            logger.error("OpcUaClient: {}, 创建订阅失败", current.config.getServerIdentifier(), e);
            current.client.disconnect();
            return null;
        });
    }

    /**
     * 处理订阅创建
     *
     * @param uaSubscription 创建的订阅
     * @return 被创建的订阅
     */
    private UaSubscription handleSubscriptionCreated(UaSubscription uaSubscription) {
        // If two creations overlap, the second returns its subscription without attaching
        // listeners or monitored items.
        if (!subscribing.compareAndSet(false, true)) {
            logger.warn("OpcUaClient: 订阅已存在");
            return uaSubscription;
        }

        final CurrentServer current = currentServer.get();
        logger.info(
                "OpcUaClient: {}, 订阅已创建, 订阅设备, subscription = {}",
                current.config.getServerIdentifier(),
                uaSubscription.getSubscriptionId()
        );

        this.uaSubscription = uaSubscription;
        // As notification listener, this object receives status changes in
        // onStatusChangedNotification.
        this.uaSubscription.addNotificationListener(this);

        // Initialization happens once per DeviceSubscription, so reconnects reuse the prebuilt
        // create requests and the cached values.
        if (subscription == null) {
            subscription = new DeviceSubscription(properties, devices, deviceFieldTypes);
            subscription.initialize();
        }
        // subscribe interrupts the previous subscription threads and sends all monitored-item
        // batches asynchronously; it returns before they finish.
        subscription.subscribe(current, this.uaSubscription);
        // Registering with the subscription manager delivers keep-alives to
        // DeviceSubscription.onKeepAlive.
        current.client.getSubscriptionManager().addSubscriptionListener(subscription);

        // Reset only on the success path; if a step above throws, the flag stays set until
        // onSessionInactive clears it.
        subscribing.set(false);
        return uaSubscription;
    }

    /**
     * Stops polling and resubscription, deletes the server-side subscription, then calls connect,
     * so the round-robin continues from the index of the lost server. uaSubscription and
     * subscribing are reset after connect so the next onSessionActive starts clean.
     */
    @Override
    public void onSessionInactive(UaSession session) {
        final CurrentServer current = currentServer.get();
        if (current != null) {
            logger.warn(
                    "OpcUaClient: {}, 连接断开, session = {}, devices = {}",
                    current.config.getServerIdentifier(),
                    session.getSessionId(),
                    deviceIds
            );

            if (subscription != null) {
                subscription.unsubscribe();
            }

            if (uaSubscription != null) {
                current.client.getSubscriptionManager().deleteSubscription(uaSubscription.getSubscriptionId());
            }
        } else {
            logger.error("OpcUaClient: 连接断开, currentServer 为 null, session = {}, devices = {}", session.getSessionId(), deviceIds);
        }

        // connect clears currentServer and disconnects the old client on its own thread.
        this.connect();

        uaSubscription = null;
        subscribing.set(false);
    }

    @Override
    public void onStatusChangedNotification(UaSubscription subscription, StatusCode status) {
        final CurrentServer current = currentServer.get();
        // 重连期间没有当前服务器, 断开已由重连完成
        if (current == null) {
            return;
        }
        logger.debug(
                "OpcUaClient: {}, 订阅状态发生变化, subscription = {}, {}",
                current.config.getServerIdentifier(),
                subscription.getSubscriptionId(),
                status
        );

        if (status.isGood()) {
            return;
        }

        // 如果订阅状态不是 Good, 则认为客户端连接断开
        logger.warn(
                "OpcUaClient: {}, 订阅状态发生变化, subscription = {}, {}",
                current.config.getServerIdentifier(),
                subscription.getSubscriptionId(),
                status
        );
        current.client.disconnect();
    }

    /**
     * Returns null while stopped, while a subscription is being wired, or before the first
     * subscription exists; the delegate can also return null for expired data.
     */
    public Point getData(String tableId, String deviceId) {
        if (!running.get() || subscribing.get() || subscription == null) {
            logger.debug("数据订阅中, 无法查询数据");
            return null;
        }

        return subscription.getData(tableId, deviceId);
    }

    /**
     * Writes go through whatever server the subscription currently holds. Ops are written one by
     * one and the first failure throws, leaving earlier writes applied.
     */
    public void writeOps(Device<Config> device, List<Op> ops) throws Exception {
        DeviceSubscription subscription = this.subscription;
        if (subscription == null) {
            throw new IllegalArgumentException("设备不存在: " + device.getId());
        }

        final String itemPrefix = device.getConfig().getSettings().getItemPrefix();
        // The prefix is trimmed as in DeviceSubscription.initialize, so written NodeIds match
        // subscribed ones.
        final String prefix = itemPrefix == null ? "" : itemPrefix.trim();

        for (Op op : ops) {
            subscription.writeOp(prefix, op);
        }
    }

    /**
     * Immutable pairing of a connected Milo client with the config and group index it was made
     * from.
     */
    static class CurrentServer {

        private final org.eclipse.milo.opcua.sdk.client.OpcUaClient client;

        private final OpcServerConfig config;

        private final int index;

        public CurrentServer(org.eclipse.milo.opcua.sdk.client.OpcUaClient client, OpcServerConfig config, int index) {
            this.client = client;
            this.config = config;
            this.index = index;
        }

        /**
         * Milo's disconnect returns a future that is not awaited, so destroy returns before the
         * disconnect completes.
         */
        public void destroy() {
            client.disconnect();
        }
    }

    /**
     * Maps devices and tags to monitored items. initialize builds the requests once, and subscribe
     * sends them to each new UA subscription. Values arrive through handleValueChange, keep-alives
     * refresh freshness, and getData assembles a Point from the cached fields. Its own running
     * flag gates the full-sync and resubscribe threads and getData.
     */
    static class DeviceSubscription implements UaSubscriptionManager.SubscriptionListener {

        private final Logger log = LoggerFactory.getLogger(DeviceSubscription.class);

        private final OpcuaDriverProperties properties;
        private final List<Device<Config>> devices;

        /**
         * fields[d][t] holds the latest converted value for device index d and tag index t, the
         * same pair encoded in the client handle; only tags with a valid NodeId get a slot.
         */
        private final Field<Tag>[][] fields;
        /**
         * Epoch milliseconds of the last good value or keep-alive per slot; 0 means never updated,
         * so the slot counts as expired whenever expiration is positive.
         */
        private final Long[][] lastUpdateTimestamp;
        /**
         * Maps the OpcuaUtils identifier of table and device id to the device index.
         */
        private final Map<String, Integer> deviceIndexes = new HashMap<>();

        private final Map<String, Map<String, FieldType>> deviceFieldTypes;

        /**
         * Freshness window in milliseconds; zero or negative disables both expiry filtering and
         * keep-alive bookkeeping.
         */
        private final long expiration;
        /**
         * When true, getData keeps serving cached values after unsubscribe has set running to
         * false.
         */
        private final boolean continueReportIfDisconnected;

        /**
         * Batches of create requests built once, reused by every subscribe and as the read lists
         * of the full sync.
         */
        private final List<List<MonitoredItemCreateRequest>> allCreateRequests = new ArrayList<>();

        /**
         * Items whose creation failed, waiting for resubscribeFailureItems; filled from async
         * callbacks and drained by another thread, hence a blocking queue.
         */
        private final BlockingQueue<UaMonitoredItem> failureItems = new LinkedBlockingQueue<>();

        private final AtomicBoolean running = new AtomicBoolean(false);

        private Thread fullSyncThread = null;

        private Thread resubscribe = null;

        /**
         * Set by subscribe and cleared by unsubscribe; full sync, syncOnce and writes use its
         * client.
         */
        private CurrentServer currentServer;

        private int tagCount = 0;

        @SuppressWarnings("unchecked")
        public DeviceSubscription(OpcuaDriverProperties properties,
                                  List<Device<Config>> devices,
                                  Map<String, Map<String, FieldType>> deviceFieldTypes) {
            this.properties = properties;
            this.devices = devices;
            this.deviceFieldTypes = deviceFieldTypes;
            // The outer arrays are sized from the device list here; a device added to that list
            // later has no slot.
            this.expiration = this.properties.getExpiration().toMillis();
            this.continueReportIfDisconnected = properties.isContinueReportIfDisconnected();
            // 初始化二维数组
            this.fields = new Field[devices.size()][];
            this.lastUpdateTimestamp = new Long[devices.size()][];
        }

        /**
         * Only stops local work and forgets the server; monitored items on the server and cached
         * values remain. Interrupts wake the threads from their sleeps, and running being false
         * ends their loops.
         */
        public void unsubscribe() {
            log.info("取消订阅");

            running.set(false);

            if (resubscribe != null) {
                log.info("取消订阅: 停止重新订阅任务");
                resubscribe.interrupt();
                log.info("取消订阅: 重新订阅任务已停止");
            }

            if (fullSyncThread != null) {
                log.info("取消订阅: 停止全量同步任务");
                fullSyncThread.interrupt();
                log.info("取消订阅: 全量同步任务已停止");
            }

            resubscribe = null;
            fullSyncThread = null;
            currentServer = null;

            log.info("取消订阅: 完成");
        }

        public void initialize() {
            if (!allCreateRequests.isEmpty()) {
                throw new IllegalStateException("订阅已经初始化, 不能重复初始化");
            }

            log.info("初始化订阅请求");

            // Target number of monitored items per create call; see the batching check below for
            // how it is applied.
            final int maxTagsPerRequest = properties.getSubscribeBatchSize();

            List<MonitoredItemCreateRequest> createRequests = new ArrayList<>(maxTagsPerRequest);

            int deviceIndex = 0;

            try {
                for (Device<Config> device : devices) {
                    String deviceId = device.getId();

                    deviceIndexes.put(OpcuaUtils.getDeviceIdentifier(device.getTable(), deviceId), deviceIndex);

                    final Config config = device.getConfig();

                    // Either the fixed configured interval or the device interval in seconds
                    // converted to milliseconds, so an interval of 2 gives 2000.0. A zero or
                    // negative result falls back to 1000 ms.
                    double samplingInterval = 0;
                    if (properties.isFixedSamplingInterval()) {
                        samplingInterval = properties.getSamplingInterval().toMillis();
                    } else {
                        samplingInterval = device.getConfig().getSettings().getInterval() * 1000.0;
                    }

                    if (samplingInterval <= 0) {
                        samplingInterval = 1000;
                    }

                    List<Tag> tags = config.getTags();
                    // The tag index must fit the low 16 bits of the client handle, so 65535 tags
                    // or more are rejected; the catch below turns this into a failure of the whole
                    // initialize.
                    if (tags.size() >= 65535) {
                        throw new IllegalArgumentException("单个设备的数据点数量不能超过 65535 个");
                    }

                    if (log.isDebugEnabled()) {
                        log.debug("初始化订阅请求: device = {}, tagCount = {}", deviceId, tags.size());
                    }

                    final String prefix = config.getSettings().getItemPrefix();
                    final String finalPrefix = prefix == null ? "" : prefix.trim();

                    List<Field<Tag>> fields = new ArrayList<>(tags.size());
                    List<Long> lastUpdateTimes = new ArrayList<>(tags.size());

                    int tagIndex = 0;
                    for (Tag tag : tags) {

                        // A tag whose NodeId cannot be built is skipped without consuming a tag
                        // index, so slot positions stay dense and match the handles.
                        NodeId nodeId = createNodeId(finalPrefix, tag);
                        if (nodeId == null) {
                            continue;
                        }

                        // Device index goes into the high 16 bits and tag index into the low 16;
                        // device 2, tag 5 gives 2 * 65536 + 5 = 131077.
                        int clientHandle = (deviceIndex << 16) + tagIndex;
                        createRequests.add(createRequest(nodeId, clientHandle, samplingInterval));
                        fields.add(new Field<>(tag, null));
                        lastUpdateTimes.add(0L);

                        tagIndex++;
                    }

                    // Checked once per device, not per tag, so a device's tags stay in one batch
                    // and a batch can exceed the limit: with a limit of 100 and devices of 60, 60
                    // and 30 tags the batches hold 120 and 30.
                    if (createRequests.size() >= maxTagsPerRequest) {
                        // 达到了单批次最大订阅数量, 开始新的批次
                        allCreateRequests.add(createRequests);
                        createRequests = new ArrayList<>();
                    }

                    // Stored at the device's index even when empty, so getData finds an array for
                    // every device.
                    this.fields[deviceIndex] = fields.toArray(new Field[0]);
                    this.lastUpdateTimestamp[deviceIndex] = lastUpdateTimes.toArray(new Long[0]);
                    tagCount += fields.size();
                    deviceIndex++;
                }

                if (!createRequests.isEmpty()) {
                    allCreateRequests.add(createRequests);
                }

                log.info("初始化订阅请求: 完成. 设备数量: {}, 数据点数量: {}", devices.size(), tagCount);

            } catch (Exception e) {
                // Any failure, including the tag limit, is rethrown as IllegalStateException;
                // batches added before the failure stay in allCreateRequests.
                log.error("初始化订阅请求: 失败", e);
                throw new IllegalStateException("初始化订阅请求失败", e);
            }
        }

        public void subscribe(CurrentServer currentServer, UaSubscription subscription) {
            log.info("订阅数据点: subscription = {}", subscription.getSubscriptionId());

            // Threads tied to the previous UA subscription are interrupted before replacements
            // start.
            unsubscribe();

            this.currentServer = currentServer;

            for (List<MonitoredItemCreateRequest> createRequests : allCreateRequests) {
                try {
                    // handleItemCreated attaches the value consumer to each item as it is created;
                    // handleItemsCreated then runs on the common pool to count results, read
                    // initial values and queue failures.
                    subscription.createMonitoredItems(
                                    TimestampsToReturn.Server,
                                    createRequests,
                                    this::handleItemCreated
                            )
                            .thenApplyAsync(this::handleItemsCreated)
                            .exceptionally(e -> {
                                log.error("订阅数据点: 失败, subscription = {}", subscription.getSubscriptionId(), e);
                                return null;
                            });

                } catch (Exception e) {
                    // A synchronous failure for one batch is logged, and the remaining batches are
                    // still sent.
                    log.error("订阅数据点: 失败, subscription = {}", subscription.getSubscriptionId(), e);
                }
            }

            log.info("订阅数据点: 完成");

            // Set after the requests are issued; the threads started below check it in their
            // loops.
            running.set(true);

            long fullSyncInterval = properties.getFullSyncInterval().toMillis();
            if (fullSyncInterval > 0) {
                // 开启全量同步
                log.info("创建全量同步任务, 同步周期: {}ms", fullSyncInterval);
                fullSyncThread = new Thread(this::fullSyncTask);
                fullSyncThread.setName("full-sync-" + subscription.getSubscriptionId());
                fullSyncThread.setDaemon(true);
                fullSyncThread.start();
            }

            // A resubscribe thread starts on every subscribe, even when nothing has failed yet; it
            // ends itself after the allowed number of empty rounds.
            resubscribe = new Thread(() -> resubscribeFailureItems(subscription));
            resubscribe.setName("resubscribe-" + subscription.getSubscriptionId());
            resubscribe.setDaemon(true);
            resubscribe.start();
        }

        /**
         * 重新订阅失败的数据点
         *
         * @param subscription OPC UA 客户端订阅对象
         */
        private void resubscribeFailureItems(UaSubscription subscription) {
            // Cast to int milliseconds for the sleep between empty rounds.
            final int retryInterval = (int) properties.getResubscribeInterval().toMillis();
            final int allowEmptyTimes = properties.getResubscribeAllowEmptyTimes();
            final int maxTagsPerRequest = properties.getSubscribeBatchSize();

            log.info(
                    "启动重新订阅失败数据点任务, 重试间隔: {}ms, 每次最大订阅数量: {}, 最大空闲等待次数: {}",
                    retryInterval,
                    maxTagsPerRequest,
                    allowEmptyTimes
            );


            int emptyTimes = 0;
            while (running.get()) {
                try {
                    List<UaMonitoredItem> batchItems = new ArrayList<>(maxTagsPerRequest);

                    // Takes at most one batch of queued items; taking none counts as an empty
                    // round.
                    if (failureItems.drainTo(batchItems, maxTagsPerRequest) == 0) {
                        log.info("重新订阅失败的数据点: 连续 {} 次没有需要重新订阅的数据点", emptyTimes);

                        // emptyTimes counts consecutive empty rounds: with allowEmptyTimes 3 the
                        // thread sleeps after the first and second and exits on the third. A value
                        // of 1 or less exits on the first empty round.
                        if (++emptyTimes < allowEmptyTimes) {
                            TimeUnit.MILLISECONDS.sleep(retryInterval);
                            continue;
                        }

                        log.info("重新订阅失败的数据点: 连续 {} 次没有需要重新订阅的数据点, 停止重新订阅任务", emptyTimes);
                        break;
                    }

                    // Any non-empty round resets the count, and the next drain follows without a
                    // sleep.
                    emptyTimes = 0;

                    List<MonitoredItemCreateRequest> requests = new ArrayList<>(batchItems.size());

                    // The original client handle and requested sampling interval are reused, so a
                    // recreated item maps to the same slot.
                    for (UaMonitoredItem item : batchItems) {
                        ReadValueId readValueId = item.getReadValueId();
                        requests.add(
                                createRequest(
                                        readValueId.getNodeId(),
                                        item.getClientHandle().intValue(),
                                        item.getRequestedSamplingInterval()
                                )
                        );
                    }

                    // A request that fails as a whole puts its items back for the next round.
                    final List<UaMonitoredItem> resubmitted = new ArrayList<>(batchItems);
                    try {
                        subscription.createMonitoredItems(
                                        TimestampsToReturn.Server,
                                        requests,
                                        this::handleItemCreated
                                )
                                .thenApplyAsync(this::handleItemsCreated)
                                .exceptionally(e -> {
                                    log.error("重新订阅失败的数据点: 失败, subscription = {}", subscription.getSubscriptionId(), e);
                                    // Because exceptionally follows thenApplyAsync, an exception
                                    // from handleItemsCreated also returns the whole batch to the
                                    // queue.
                                    failureItems.addAll(resubmitted);
                                    return null;
                                });
                    } catch (Exception e) {
                        // A synchronous failure is only logged; the drained items are not put back
                        // in the queue.
                        log.error("重新订阅失败的数据点: 失败, subscription = {}", subscription.getSubscriptionId(), e);
                    } finally {
                        // The resubmitted copy was taken first, so clearing here does not empty
                        // it.
                        batchItems.clear();
                    }

                } catch (InterruptedException e) {
                    log.info("重新订阅失败的数据点: 任务已停止");
                    break;
                }
            }
        }

        /**
         * 全量同步任务, 定期主动查询数据点数据.
         */
        private void fullSyncTask() {
            // The read lists come from the initialized batches; without them there is nothing to
            // poll.
            if (allCreateRequests.isEmpty()) {
                log.warn("启动全量同步任务失败, 订阅未初始化");
                return;
            }

            long fullSyncInterval = properties.getFullSyncInterval().toMillis();
            log.info("启动全量同步任务, 同步周期: {}ms", fullSyncInterval);

            while (running.get()) {
                try {
                    for (List<MonitoredItemCreateRequest> createRequests : allCreateRequests) {
                        List<ReadValueId> nodes = createRequests.stream()
                                .map(MonitoredItemCreateRequest::getItemToMonitor)
                                .collect(Collectors.toCollection(() -> new ArrayList<>(createRequests.size())));
                        try {
                            // maxAge 0 asks the server for a fresh value from the source rather
                            // than a cached one; each batch waits up to 5 seconds.
                            ReadResponse response = currentServer.client.read(
                                    0,
                                    TimestampsToReturn.Server,
                                    nodes
                            ).get(5, TimeUnit.SECONDS);

                            DataValue[] dataValues = response.getResults();

                            // Results come back in request order, so index i pairs each value with
                            // the request whose client handle locates its slot.
                            for (int i = 0; i < dataValues.length; i++) {
                                MonitoredItemCreateRequest request = createRequests.get(i);
                                DataValue dataValue = dataValues[i];

                                handleValueChange(
                                        request.getRequestedParameters().getClientHandle().intValue(),
                                        request.getItemToMonitor().getNodeId(),
                                        dataValue
                                );
                            }
                        } catch (TimeoutException e) {
                            // A timed-out batch is skipped, and the remaining batches are still
                            // read.
                            log.warn("全量同步任务: 同步部分数据点超时", e);
                        } catch (InterruptedException e) {
                            // 中断即停止, 交给外层结束本线程
                            throw e;
                        } catch (Exception e) {
                            // Other per-batch errors, including a null currentServer after
                            // unsubscribe, are logged, and the loop moves to the next batch.
                            log.warn("全量同步任务: 同步部分数据点失败", e);
                        }
                    }

                    // The interval counts from the end of a full pass, so slow reads lengthen the
                    // cycle.
                    TimeUnit.MILLISECONDS.sleep(fullSyncInterval);

                } catch (InterruptedException e) {
                    log.info("全量同步任务: 被终止");
                    break;
                } catch (Exception e) {
                    log.error("全量同步任务: 失败", e);
                }
            }
        }

        /**
         * Runs per item during creation, so values that arrive right after creation already reach
         * handleValueChange.
         */
        private void handleItemCreated(UaMonitoredItem item, int index) {
            item.setValueConsumer(this::handleValueChange);
        }

        /**
         * Tallies good and bad items per device index taken from the client handles and logs a
         * summary per device. It then reads current values of the good items through syncOnce, so
         * fields fill without waiting for the first change notification, and queues bad items for
         * resubscription. The input list is returned unchanged.
         */
        private List<UaMonitoredItem> handleItemsCreated(List<UaMonitoredItem> items) {
            Map<Integer, Integer> successCount = new HashMap<>();
            Map<Integer, Integer> failureCount = new HashMap<>();
            Set<Integer> devices = new HashSet<>();

            List<UaMonitoredItem> successItems = new ArrayList<>(items.size());
            List<UaMonitoredItem> failureItems = new ArrayList<>(items.size());

            for (UaMonitoredItem item : items) {
                int clientHandle = item.getClientHandle().intValue();
                int deviceClientHandle = getDeviceClientHandle(clientHandle);

                Device<Config> device = getDevice(clientHandle);
                String tableId = device.getTable();
                String deviceId = device.getId();

                devices.add(deviceClientHandle);

                if (item.getStatusCode().isGood()) {
                    successItems.add(item);

                    successCount.putIfAbsent(deviceClientHandle, 0);
                    successCount.put(deviceClientHandle, successCount.get(deviceClientHandle) + 1);
                    if (log.isDebugEnabled()) {
                        log.debug(
                                "订阅数据点: 成功, table = {}, device = {}, node = {}",
                                tableId, deviceId,
                                item.getReadValueId().getNodeId()
                        );
                    }
                } else {
                    failureCount.putIfAbsent(deviceClientHandle, 0);
                    failureCount.put(deviceClientHandle, failureCount.get(deviceClientHandle) + 1);
                    log.warn(
                            "订阅数据点: 失败, table = {}, device = {}, node = {}, status = {}",
                            tableId, deviceId,
                            item.getReadValueId().getNodeId(),
                            item.getStatusCode()
                    );

                    failureItems.add(item);
                }
            }

            for (int deviceIndex : devices) {
                Device<Config> device = this.devices.get(deviceIndex);
                String tableId = device.getTable();
                String deviceId = device.getId();

                int success = successCount.getOrDefault(deviceIndex, 0);
                int failure = failureCount.getOrDefault(deviceIndex, 0);

                // A device whose items in this batch all failed gets an error line and no summary;
                // its failed items are still queued below.
                if (success == 0) {
                    log.error("订阅数据点: 所有数据点全部订阅失败, table={}, device = {}", tableId, deviceId);
                    continue;
                }

                log.info(
                        "订阅数据点: 完成, table = {}, device = {}, 订阅成功数量 = {}, 失败数量 = {}",
                        tableId, deviceId, success, failure
                );
            }


            if (!successItems.isEmpty()) {
                // syncOnce blocks this async callback for up to 15 seconds.
                syncOnce(successItems);
            }

            if (!failureItems.isEmpty()) {
                this.failureItems.addAll(failureItems);
            }

            return items;
        }

        /**
         * 获取设备索引.
         * clientHandle 的高 16 位为设备索引, 低 16 位为设备内字段索引.
         *
         * @param clientHandle 客户端句柄.
         * @return 设备索引
         */
        private int getDeviceClientHandle(int clientHandle) {
            // Arithmetic shift of the packed handle: 131077 >> 16 gives device 2.
            return clientHandle >> 16;
        }

        private Device<Config> getDevice(int clientHandle) {
            return devices.get(getDeviceClientHandle(clientHandle));
        }

        private Field<Tag> getField(int clientHandle) {
            int deviceIndex = getDeviceClientHandle(clientHandle);
            // The low 16 bits give the tag: 131077 & 0xFFFF gives tag 5.
            int tagIndex = clientHandle & 0xFFFF;
            return fields[deviceIndex][tagIndex];
        }

        /**
         * Locks on the tag object so that writers for the same slot, such as notifications and
         * full-sync reads, do not interleave inside setValue.
         */
        private void setFieldValue(int clientHandle, Object value) {
            Field<Tag> field = getField(clientHandle);
            if (field.getTag() == null) {
                // 如果标签无效, 则不设置值
                return;
            }
            synchronized (field.getTag()) {
                field.setValue(value);
            }
        }

        /**
         * Plain array store without locking; the last writer wins.
         */
        private void updateLastUpdateTime(int clientHandle, long time) {
            int deviceIndex = getDeviceClientHandle(clientHandle);
            int tagIndex = clientHandle & 0xFFFF;
            lastUpdateTimestamp[deviceIndex][tagIndex] = time;
        }


        /**
         * A keep-alive moves the timestamp of every monitored item to the publish time, so tags
         * whose values have not changed do not expire. The publish time comes from the
         * notification, while getData measures against the local clock.
         */
        @Override
        public void onKeepAlive(UaSubscription subscription, DateTime publishTime) {
            if (expiration <= 0) {
                return;
            }

            log.debug(
                    "DeviceSubscription: keep-alive, subscription = {}, time = {}",
                    subscription.getSubscriptionId(),
                    publishTime
            );

            final long now = publishTime.getJavaTime();
            for (UaMonitoredItem item : subscription.getMonitoredItems()) {
                updateLastUpdateTime(item.getClientHandle().intValue(), now);
            }
        }

        private void handleValueChange(UaMonitoredItem item, DataValue value) {
            handleValueChange(item.getClientHandle().intValue(), item.getReadValueId().getNodeId(), value);
        }

        /**
         * Shared by notifications, full sync and syncOnce. A bad status leaves both value and
         * timestamp untouched, so the slot ages toward expiry. A good status refreshes the
         * timestamp even when the value is then null or non-finite, which keeps the previous value
         * counted as fresh.
         */
        private void handleValueChange(int clientHandle, NodeId nodeId, DataValue value) {
            Device<Config> device = getDevice(clientHandle);
            String deviceId = device.getId();
            String tableId = device.getTable();

            StatusCode statusCode = value.getStatusCode();
            if (statusCode == null || !statusCode.isGood()) {
                log.warn("数据采集: 失败, table = {}, device = {}, node = {}, status = {}", tableId, deviceId, nodeId, statusCode);
                return;
            }

            updateLastUpdateTime(clientHandle, System.currentTimeMillis());

            Variant v = value.getValue();
            if (v == null || v.isNull()) {
                log.warn("数据采集: 未读取到有效数据, table = {}, device = {}, node = {}, value = {}", tableId, deviceId, nodeId, value.getValue());
                return;
            }

            Object receivedValue = v.getValue();

            if (log.isDebugEnabled()) {
                log.debug("数据采集: table = {}, device = {}, node = {}, value = {}", tableId, deviceId, nodeId, receivedValue);
            }

            try {
                // A conversion error is logged and drops only this one value.
                Object finalValue = TypeConvert.convert(receivedValue);
                if (finalValue == null) {
                    log.warn("数据采集: 数据转换后为 null, table = {}, device = {} node = {}, value = {}", tableId, deviceId, nodeId, receivedValue);
                    return;
                }

                // NaN and infinities are discarded, so a Float NaN leaves the previous value in
                // place.
                if (finalValue instanceof Float) {
                    Float floatValue = (Float) finalValue;
                    if (floatValue.isInfinite() || floatValue.isNaN()) {
                        log.warn("数据采集: 数据转换后为 {}, 丢弃. table = {}, device = {} node = {}, value = {}", floatValue, tableId, deviceId, nodeId, receivedValue);
                        return;
                    }
                } else if (finalValue instanceof Double) {
                    Double doubleValue = (Double) finalValue;
                    if (!Double.isFinite(doubleValue)) {
                        log.warn("数据采集: 数据转换后为 {}, 丢弃. table = {}, device = {} node = {}, value = {}", doubleValue, tableId, deviceId, nodeId, receivedValue);
                        return;
                    }
                }

                log.debug(
                        "数据采集: 接收到新数据, table = {}, device = {}, node = {}, value = {}, finalValue = {}",
                        tableId, deviceId, nodeId,
                        v, finalValue
                );
                setFieldValue(clientHandle, finalValue);
            } catch (Exception e) {
                log.error("数据采集: 数据类型转换异常, table = {}, device = {}, node = {}, value = {}", tableId, deviceId, nodeId, receivedValue, e);
            }
        }

        /**
         * Serves cached values while running, or after unsubscribe when
         * continueReportIfDisconnected is set.
         */
        public Point getData(String tableId, String deviceId) {
            if (!running.get() && !continueReportIfDisconnected) {
                return null;
            }
            // Throws NullPointerException on unboxing if the device was never initialized.
            final int deviceIndex = deviceIndexes.get(OpcuaUtils.getDeviceIdentifier(tableId, deviceId));
            final Field<Tag>[] deviceFields = fields[deviceIndex];
            final long now = Instant.now().toEpochMilli();

            List<Field<? extends io.github.talnezo.sdk.driver.model.Tag>> effectiveFields;
            // 检查数据是否在有效期内
            if (expiration <= 0) {
                // Without expiry, every slot is returned, including ones that never received a
                // value.
                effectiveFields = Arrays.asList(deviceFields);
            } else {
                final Long[] updateTimes = lastUpdateTimestamp[deviceIndex];
                effectiveFields = new ArrayList<>(deviceFields.length);
                for (int i = 0; i < deviceFields.length; i++) {
                    final Field<Tag> field = deviceFields[i];
                    // The window is strict: with expiration 60000, a slot updated 30000 ms ago is
                    // kept and one updated exactly 60000 ms ago is dropped; never-updated slots at
                    // time 0 are always dropped.
                    if (now - updateTimes[i] < expiration) {
                        effectiveFields.add(field);
                    } else if (log.isDebugEnabled()) {
                        log.debug(
                                "数据采集: 长时间未接收到数据, device = {}, tag = {}, lastUpdateTime = {}",
                                deviceId,
                                field.getTag().getId(),
                                LocalDateTime.ofInstant(Instant.ofEpochMilli(updateTimes[i]), ZoneId.systemDefault())
                        );
                    }
                }

                if (effectiveFields.isEmpty()) {
                    log.warn("数据采集: 长时间未接收到数据, 所有数据点数据均已过期, device = {}", deviceId);
                    return null;
                }
            }

            // Reached only with expiry disabled, when the device has no subscribable tags.
            if (effectiveFields.isEmpty()) {
                log.warn("数据采集: 所有数据点都无效, device = {}", deviceId);
                return null;
            }

            Point point = new Point();
            point.setTable(tableId);
            point.setId(deviceId);
            point.setFields(effectiveFields);
            // The Point carries the read time, not a source or server timestamp.
            point.setTime(now);
            point.setFieldTypes(deviceFieldTypes.getOrDefault(deviceId, Collections.emptyMap()));
            return point;
        }

        /**
         * Monitors the Value attribute with no filter, queuing up to 10 values with discardOldest
         * true, so a burst between publishes keeps the newest 10.
         */
        private MonitoredItemCreateRequest createRequest(NodeId nodeId, int clientHandle, double samplingInterval) {
            ReadValueId readValueId = new ReadValueId(
                    nodeId,
                    AttributeId.Value.uid(),
                    null,
                    null
            );

            MonitoringParameters parameters = new MonitoringParameters(
                    Unsigned.uint(clientHandle),
                    samplingInterval,
                    null,
                    Unsigned.uint(10), // 队列大小
                    true
            );

            return new MonitoredItemCreateRequest(
                    readValueId,
                    MonitoringMode.Reporting,
                    parameters
            );
        }

        /**
         * Returns null instead of throwing, so initialize can skip a bad tag.
         */
        public NodeId createNodeId(final String prefix, final Tag tag) {
            try {
                return createNodeId(prefix, tag.getNamespaceIndex(), tag.getIdType(), tag.getIdentifier());
            } catch (Exception e) {
                log.warn(
                        "创建NodeId: 失败, namespaceIndex = {}, type = {}, identifier = {}, prefix = {}",
                        tag.getNamespaceIndex(), tag.getIdType(), tag.getIdentifier(), prefix, e
                );
            }
            return null;
        }

        /**
         * The prefix is prepended unless the identifier already starts with it: prefix "Line1."
         * with "Temp" gives "Line1.Temp", and "Line1.Temp" stays unchanged. prefix must not be
         * null; callers pass a trimmed or empty string.
         */
        public NodeId createNodeId(final String prefix, String namespaceIndex, String idType, String identifier) {

            if (log.isTraceEnabled()) {
                log.trace("创建NodeId: namespaceIndex = {}, type = {}, identifier = {}, prefix = {}", namespaceIndex, idType, identifier, prefix);
            }

            String id = identifier;

            if (!prefix.isEmpty()) {
                if (!id.startsWith(prefix)) {
                    id = prefix + identifier;
                }
            }

            String type = idType;
            // A blank id type defaults to a string identifier.
            type = StringUtils.hasText(type) ? type : "s";

            if (type.equalsIgnoreCase("s")) {
                // String identifiers are built directly without parsing; a non-numeric namespace
                // index throws NumberFormatException.
                return new NodeId(Integer.parseInt(namespaceIndex), id);
            }

            // Other types go through the textual form: namespace 2, type i and identifier 1001
            // become ns=2;i=1001.
            String nodeIdStr = String.format("ns=%s;%s=%s", namespaceIndex, type, id);
            if (log.isTraceEnabled()) {
                log.trace("创建NodeId: 解析数据点, {}", nodeIdStr);
            }
            try {
                return NodeId.parse(nodeIdStr);
            } catch (Exception e) {
                log.error(
                        "创建NodeId: 解析异常, namespaceIndex = {}, type = {}, identifier = {}, prefix = {}, {}",
                        namespaceIndex, idType, id, prefix, nodeIdStr
                );
                throw new IllegalArgumentException("解析 NodeId 异常: " + nodeIdStr, e);
            }
        }

        /**
         * Applies the same prefix rule as subscriptions, so a written node matches its subscribed
         * counterpart.
         */
        public void writeOp(String prefix, Op op) throws Exception {
            NodeId nodeId = createNodeId(prefix, op.getNamespaceIndex(), op.getIdType(), op.getIdentifier());
            writeData(nodeId, op.getDataType(), op.getValue());
        }

        /**
         * Waits up to the request timeout; a non-good status, a timeout or a missing current
         * server reaches writeOps as an exception.
         */
        public void writeData(NodeId nodeId, String dataType, Object value) throws Exception {
            final Variant variant = TypeConvert.toVariant(dataType, value);
            final DataValue dataValue = DataValue.valueOnly(variant);
            StatusCode statusCode = currentServer.client.writeValue(nodeId, dataValue)
                    .get(properties.getRequestTimeout().toMillis(), TimeUnit.MILLISECONDS);

            if (!statusCode.isGood()) {
                throw new Exception(
                        "指令执行失败, nodeId=" + nodeId.toParseableString() + ", value=" + variant.getValue() + ", status=" + statusCode
                );
            }
        }

        /**
         * Reads the current values of the given items in one call with maxAge 0 and feeds each to
         * handleValueChange; values come back in node order, so index i matches item i. It waits
         * up to 15 seconds, logs any failure once for the whole list, and ends silently on
         * interrupt.
         */
        public void syncOnce(List<UaMonitoredItem> items) {
            if (CollectionUtils.isEmpty(items)) {
                return;
            }

            List<NodeId> nodeIds = items.stream()
                    .map(item -> item.getReadValueId().getNodeId())
                    .collect(Collectors.toCollection(() -> new ArrayList<>(items.size())));
            try {
                List<DataValue> dataValues = currentServer.client
                        .readValues(0, TimestampsToReturn.Server, nodeIds)
                        .get(15, TimeUnit.SECONDS);
                for (int i = 0; i < items.size(); i++) {
                    this.handleValueChange(items.get(i), dataValues.get(i));
                }
            } catch (InterruptedException ignore) {
            } catch (Exception e) {
                log.error(
                        "读取数据点最新数据失败: {}",
                        items.stream()
                                .map(item -> item.getReadValueId().getNodeId()),
                        e
                );
            }
        }
    }
}
