package cn.talnezo.driver.opcua.service;

import cn.talnezo.driver.opcua.configuration.OpcuaDriverProperties;
import cn.talnezo.driver.opcua.models.Config;
import cn.talnezo.driver.opcua.models.ConnectType;
import cn.talnezo.driver.opcua.models.Op;
import cn.talnezo.driver.opcua.models.OpcServerConfig;
import cn.talnezo.driver.opcua.models.OpcServerGroup;
import cn.talnezo.driver.opcua.models.Settings;
import cn.talnezo.driver.opcua.models.Tag;

import io.github.talnezo.sdk.driver.config.Device;
import io.github.talnezo.sdk.driver.model.Field;
import io.github.talnezo.sdk.driver.model.FieldType;
import io.github.talnezo.sdk.driver.model.Point;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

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
 * Registered as the session listener on each installed client and as the notification listener on
 * each UA subscription, so both session loss and subscription status changes come back to this
 * object.
 */
public class OpcUaClient implements SessionActivityListener, UaSubscription.NotificationListener {

    private final Logger logger = LoggerFactory.getLogger(OpcUaClient.class);
    /**
     * Given to every Milo client built by buildConfig as its executor, so client callbacks run on
     * this pool.
     */
    private final ThreadPoolExecutor starterPool;
    private final KeyStoreLoader keyStoreLoader;
    private final OpcuaDriverProperties properties;
    private final OpcServerGroup serverGroup;
    /**
     * Null while no server is installed; connect() clears it before a new attempt starts, and the
     * callbacks check for null.
     */
    private final AtomicReference<CurrentServer> currentServer = new AtomicReference<>(null);
    /**
     * Index into the server group of the last server tried. It starts at -1 so the first
     * getNextServer call yields 0, and only getNextServer changes it, so a later connect round
     * continues after the last server tried.
     */
    private final AtomicInteger connectingServer = new AtomicInteger(-1);
    /**
     * Message of the latest failed connect attempt; cleared once a connection succeeds.
     */
    private final AtomicReference<String> connectFailureInfo = new AtomicReference<>(null);

    /**
     * Filled by addDevice and handed by reference to DeviceSubscription, where a device's position
     * in this list becomes the device index inside client handles.
     */
    private final List<Device<Config>> devices = new ArrayList<>();
    /**
     * Keyed by OpcuaUtils.getDeviceIdentifier(table, id); each inner map goes from tag id to the
     * storage field type.
     */
    private final Map<String, Map<String, FieldType>> deviceFieldTypes = new HashMap<>();
    private final List<String> deviceIds = new ArrayList<>();

    /**
     * Guards start and stop against repeated calls, and its clearing ends the connect and
     * master-check loops.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * True while handleSubscriptionCreated wires a new UA subscription; getData returns null
     * meanwhile, and a second creation finishing at the same time is not used.
     */
    private final AtomicBoolean subscribing = new AtomicBoolean(false);
    /**
     * Created when the first UA subscription is ready and reused across reconnects.
     */
    private DeviceSubscription subscription;
    /**
     * The server-side subscription in use; deleted before a replacement is requested and cleared
     * when the session goes inactive.
     */
    private UaSubscription uaSubscription;

    private Thread connectThread;

    private Thread checkMasterThread;

    /***
     * 数据点数量
     */
    private int tagCount = 0;

    public OpcUaClient(ThreadPoolExecutor starterPool, KeyStoreLoader keyStoreLoader, OpcuaDriverProperties properties, OpcServerGroup serverGroup) {
        this.starterPool = starterPool;
        this.keyStoreLoader = keyStoreLoader;
        this.properties = properties;
        this.serverGroup = serverGroup;
    }

    public OpcServerGroup getServerGroup() {
        return serverGroup;
    }

    /**
     * Empty when no attempt has failed yet or the latest attempt succeeded.
     */
    public Optional<String> getConnectFailureInfo() {
        return Optional.ofNullable(connectFailureInfo.get());
    }

    /**
     * Uses the same identifier addDevice builds, so it reports only devices already added.
     */
    public boolean containsDevice(String deviceIdentifier) {
        return deviceFieldTypes.containsKey(deviceIdentifier);
    }

    /**
     * Appends the device and builds its tag-id to field-type map; a tag whose storage type
     * FieldType.fromString cannot parse gets no entry. Adding the same device twice lists it twice
     * and overwrites its map entry.
     */
    public void addDevice(Device<Config> device) {
        String deviceIdentifier = OpcuaUtils.getDeviceIdentifier(device.getTable(), device.getId());
        devices.add(device);
        deviceIds.add(device.getId());
        // Counts every configured tag, including ones whose NodeId later fails to build, so it can
        // be higher than the number of items actually subscribed.
        tagCount += device.getConfig().getTags().size();
        Map<String, FieldType> fieldTypes = new HashMap<>();
        for (Tag tag : device.getConfig().getTags()) {
            Optional<FieldType> fieldType = FieldType.fromString(tag.getStorageDataType());
            fieldType.ifPresent(type -> fieldTypes.put(tag.getId(), type));
        }
        deviceFieldTypes.put(deviceIdentifier, fieldTypes);
    }

    public int getDeviceCount() {
        return deviceIds.size();
    }

    public int getTagCount() {
        return tagCount;
    }

    public Optional<OpcServerConfig> getCurrentServer() {
        CurrentServer currentServer = this.currentServer.get();
        if (currentServer == null) {
            return Optional.empty();
        }
        return Optional.of(currentServer.config);
    }


    /**
     * Builds the Milo client settings for one server: client identity and certificate from the key
     * store loader, timeouts from the driver properties, the shared pool as executor, and a
     * username identity only when both name and password contain text, otherwise anonymous access.
     */
    public OpcUaClientConfig buildConfig(OpcServerConfig config, EndpointDescription endpoint) {
        OpcUaClientConfigBuilder opcUaClientConfigBuilder = OpcUaClientConfig.builder();

        opcUaClientConfigBuilder.setEndpoint(endpoint);
        opcUaClientConfigBuilder.setApplicationName(LocalizedText.english("TALNEZO-OPCUA-CLIENT-V4"));
        opcUaClientConfigBuilder.setApplicationUri(keyStoreLoader.getApplicationURI());
        opcUaClientConfigBuilder.setCertificate(keyStoreLoader.getClientCertificate());
        opcUaClientConfigBuilder.setKeyPair(keyStoreLoader.getClientKeyPair());

        opcUaClientConfigBuilder.setConnectTimeout(Unsigned.uint(properties.getConnectionTimeout().toMillis()));

        opcUaClientConfigBuilder.setKeepAliveInterval(Unsigned.uint(properties.getKeepalive().toMillis()));
        opcUaClientConfigBuilder.setKeepAliveTimeout(Unsigned.uint(properties.getKeepaliveTimeout().toMillis()));
        // Allows three keep-alive failures before the client treats the connection as lost.
        opcUaClientConfigBuilder.setKeepAliveFailuresAllowed(Unsigned.uint(3));
        opcUaClientConfigBuilder.setRequestTimeout(Unsigned.uint(properties.getRequestTimeout().toMillis()));
        // The acknowledge timeout reuses the request timeout value.
        opcUaClientConfigBuilder.setAcknowledgeTimeout(Unsigned.uint(properties.getRequestTimeout().toMillis()));
        opcUaClientConfigBuilder.setExecutor(starterPool);

        // 未配置时按设备数量设置
        int maxPendingPublishRequests = properties.getMaxPendingPublishRequests();
        // A non-positive setting means one pending publish request per device, e.g. 0 configured
        // with 8 devices gives 8.
        if (maxPendingPublishRequests <= 0) {
            maxPendingPublishRequests = devices.size();
        }
        opcUaClientConfigBuilder.setMaxPendingPublishRequests(Unsigned.uint(maxPendingPublishRequests));

        if (StringUtils.hasText(config.getProviderUserName()) &&
                StringUtils.hasText(config.getProviderPassword())) {
            opcUaClientConfigBuilder.setIdentityProvider(new UsernameProvider(config.getProviderUserName(), config.getProviderPassword()));
        } else {
            opcUaClientConfigBuilder.setIdentityProvider(new AnonymousProvider());
        }
        return opcUaClientConfigBuilder.build();
    }

    /**
     * Only the first call after construction or after stop proceeds. The group is reordered once
     * here, so getNextServer walks the servers in the order left by sortToMasterFirst.
     */
    public void start() {
        if (!running.compareAndSet(false, true)) {
            return;
        }

        //主服务器排在前面
        this.serverGroup.sortToMasterFirst();

        connect();
    }

    /**
     * Disconnects on its own daemon thread so the caller, a connect thread or a client callback,
     * does not wait for the disconnect; a failure is only logged.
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
     * Advances round-robin over the group; with three servers and a stored index of 2, the next
     * index is 3 % 3 = 0, and that index is stored for the caller.
     */
    private OpcServerConfig getNextServer() {
        int next = connectingServer.get() + 1;

        int index = next % serverGroup.getServers().size();
        connectingServer.set(index);

        return serverGroup.getServer(index);
    }

    private boolean currentIsMaster() {
        CurrentServer server = this.currentServer.get();
        return server != null && server.config.isMaster();
    }

    /**
     * 获取所有主服务器
     */
    private List<OpcServerConfig> getMasterServers() {
        return this.serverGroup.getServers().stream().filter(OpcServerConfig::isMaster).collect(Collectors.toList());
    }

    /**
     * Installs a freshly connected client as current. The listener is removed from the previous
     * client before that client is destroyed, so its shutdown no longer reaches onSessionInactive
     * on this object.
     */
    private void updateCurrentServer(org.eclipse.milo.opcua.sdk.client.OpcUaClient client, UaSession session, int serverIndex) {
        logger.info("OpcUaClient: 更新当前连接的服务器, {}", this.serverGroup.getServer(serverIndex).getServerIdentifier());

        CurrentServer currentServer = this.currentServer.getAndSet(new CurrentServer(client, this.serverGroup.getServer(serverIndex)));

        if (currentServer != null) {
            currentServer.client.removeSessionActivityListener(this);
            this.destroyServer(currentServer);
        }

        // A master-check thread starts only in AUTO mode, with recovery enabled and a non-master
        // connection; any earlier check thread is interrupted and replaced.
        if (ConnectType.AUTO.equals(this.serverGroup.getConnectType()) && !currentIsMaster() && this.serverGroup.isRecoveryToMaster()) {
            List<OpcServerConfig> masterServers = getMasterServers();
            if (!CollectionUtils.isEmpty(masterServers)) {
                if (this.checkMasterThread != null) {
                    this.checkMasterThread.interrupt();
                }
                this.checkMasterThread = new Thread(this::checkIfMasterAvailable, "OpcUaClient-CheckMaster");
                this.checkMasterThread.setDaemon(true);
                this.checkMasterThread.start();
            } else {
                logger.warn("OpcUaClient: 当前连接服务器不是主服务器, recoveryToMaster=true, 但所有 OPC 服务器均未设置为主服务器");
            }
        }

        // The session passed in is already active, so onSessionActive is called directly to create
        // the subscription instead of waiting for a callback.
        client.addSessionActivityListener(this);
        onSessionActive(session);
    }

    /**
     * 检测主服务器是否可用
     */
    private void checkIfMasterAvailable() {

        // Walks the group by index, skipping non-masters without sleeping, and tries each master
        // in turn with checkMasterInterval between attempts. It is started only when at least one
        // master exists, so the loop always reaches a master to try.
        int index = -1;
        int size = this.serverGroup.getServers().size();

        long intervalMs = properties.getCheckMasterInterval().toMillis();

        org.eclipse.milo.opcua.sdk.client.OpcUaClient uaClient = null;
        UaSession session = null;
        OpcServerConfig config;

        // Leaves the loop on stop, on an interrupt during the sleep, or at the first master that
        // connects and returns a session.
        while (running.get()) {

            index = (index + 1) % size;

            config = this.serverGroup.getServer(index);
            if (!config.isMaster()) {
                continue;
            }

            String serverIdentifier = config.getServerIdentifier();
            logger.info("OpcUaClient: 检测主服务器是否可用, {}", serverIdentifier);

            try {
                EndpointDescription endpoint = OpcuaUtils.getEndpoint(config, properties.isReplaceURL());
                OpcUaClientConfig clientConfig = buildConfig(config, endpoint);

                uaClient = org.eclipse.milo.opcua.sdk.client.OpcUaClient.create(clientConfig);
                uaClient.connect().get(properties.getConnectionTimeout().toMillis(), TimeUnit.MILLISECONDS);
                logger.info("OpcUaClient: 检测主服务器是否可用, 连接服务器成功, {}", config.getServerIdentifier());
                session = uaClient.getSession().get(5, TimeUnit.SECONDS);
                logger.info("OpcUaClient: 检测主服务器是否可用, 会话已创建, {}", config.getServerIdentifier());
                break;
            } catch (Exception e) {
                logger.warn("OpcUaClient: 检测主服务器是否可用异常, {}", serverIdentifier, e);
                if (uaClient != null) {
                    uaClient.disconnect();
                }
                if (e instanceof InterruptedException) {
                    // 保留中断标记, 下面的等待随即结束本线程
                    Thread.currentThread().interrupt();
                }
            }

            try {
                TimeUnit.MILLISECONDS.sleep(intervalMs);
            } catch (InterruptedException e) {
                logger.info("OpcUaClient: 检测主服务器是否可用线程被中断");
                return;
            }
        }

        // 检测期间客户端已停止, 不再切换, 并断开检测时建立的连接
        if (!running.get()) {
            if (uaClient != null) {
                uaClient.disconnect();
            }
            return;
        }

        // index still points at the master that connected, because the break left it unchanged;
        // updateCurrentServer then destroys the non-master connection, and since the new server is
        // a master no new check thread starts.
        config = this.serverGroup.getServer(index);
        logger.info("OpcUaClient: 主服务器可用, 切换到主服务器, {}", config.getServerIdentifier());
        updateCurrentServer(uaClient, session, index);
    }

    /**
     * Tears down whatever is current and starts a fresh connect thread; the old connect and
     * master-check threads are interrupted first so only the new attempt keeps running.
     */
    private void connect() {

        if (this.checkMasterThread != null) {
            this.checkMasterThread.interrupt();
        }

        if (this.connectThread != null) {
            this.connectThread.interrupt();
        }

        // Clearing currentServer before the new thread starts lets the callbacks see null during
        // the reconnect.
        CurrentServer currentServer = this.currentServer.getAndSet(null);
        if (currentServer != null) {
            this.destroyServer(currentServer);
        }

        logger.info("OpcUaClient: 创建连接线程, {}", serverGroup.getIdentifier());
        this.connectThread = new Thread(this::connectTask, "OpcUaClient-Connect");
        this.connectThread.setDaemon(true);
        this.connectThread.start();
    }

    /**
     * Runs on the connect thread: after a random start delay it tries servers round-robin, waiting
     * up to connectionTimeout for the connect and 5 seconds for the session, and sleeps
     * reconnectInterval after each failure.
     */
    protected void connectTask() {

        int reconnectIntervalMs = (int) properties.getReconnectInterval().toMillis();

        // The start delay is uniform between 0 and reconnectInterval, e.g. below 5000 ms for a 5 s
        // interval.
        try {
            // 随机延迟
            TimeUnit.MILLISECONDS.sleep((int) (new Random().nextDouble() * reconnectIntervalMs));
        } catch (InterruptedException e) {
            logger.info("OpcUaClient: 连接线程被中断");
            return;
        }

        org.eclipse.milo.opcua.sdk.client.OpcUaClient uaClient = null;

        UaSession session = null;

        OpcServerConfig current;

        while (running.get()) {

            current = getNextServer();
            logger.info("OpcUaClient: 连接服务器, {}", current.getServerIdentifier());

            try {
                EndpointDescription endpoint = OpcuaUtils.getEndpoint(current, properties.isReplaceURL());
                OpcUaClientConfig clientConfig = buildConfig(current, endpoint);

                uaClient = org.eclipse.milo.opcua.sdk.client.OpcUaClient.create(clientConfig);
                uaClient.connect().get(properties.getConnectionTimeout().toMillis(), TimeUnit.MILLISECONDS);
                logger.info("OpcUaClient: 连接服务器成功, {}", current.getServerIdentifier());
                session = uaClient.getSession().get(5, TimeUnit.SECONDS);
                logger.info("OpcUaClient: 会话已创建, {}", current.getServerIdentifier());
                break;
            } catch (Exception e) {

                // The message includes the cause's message when there is a cause, and is kept in
                // connectFailureInfo for getConnectFailureInfo.
                String message = "";
                if (e.getCause() != null) {
                    message = String.format("连接服务器失败, %s, %s, %s", current.getServerIdentifier(), e.getMessage(), e.getCause().getMessage());
                } else {
                    message = String.format("连接服务器失败, %s, %s", current.getServerIdentifier(), e.getMessage());
                }

                // The client from the failed attempt is disconnected before the next try.
                if (uaClient != null) {
                    uaClient.disconnect();
                }
                if (e instanceof InterruptedException) {
                    // 保留中断标记, 下面的等待随即结束本线程
                    Thread.currentThread().interrupt();
                }

                this.connectFailureInfo.set(message);

                logger.error("OpcUaClient: {}, 连接服务器失败, 下次重试时间 {}", current.getServerIdentifier(), LocalDateTime.now().plus(reconnectIntervalMs, ChronoUnit.MILLIS), e);
            }
            try {
                TimeUnit.MILLISECONDS.sleep(reconnectIntervalMs);
            } catch (InterruptedException e) {
                logger.info("OpcUaClient: 重连服务器已终止");
                return;
            }
        }

        // 仅在运行时更新当前连接的服务器, 否则断开刚建立的连接
        if (running.get()) {
            this.connectFailureInfo.set(null);
            // connectingServer still holds the index getNextServer chose for the attempt that
            // succeeded.
            updateCurrentServer(uaClient, session, connectingServer.get());
        } else if (uaClient != null) {
            uaClient.disconnect();
        }
    }

    /**
     * Only the call that flips running from true to false proceeds. The connect thread, the item
     * tasks and the master check are stopped first, then the server-side subscription is deleted
     * while the client is still connected, and last the client is disconnected on a separate
     * thread.
     */
    public void stop() {
        if (!running.compareAndSet(true, false)) {
            return;
        }
        logger.info("OpcUaClient: 停止中");

        if (this.connectThread != null) {
            this.connectThread.interrupt();
            this.connectThread = null;
        }

        if (this.subscription != null) {
            this.subscription.unsubscribe();
            this.subscription = null;
        }

        if (this.checkMasterThread != null) {
            this.checkMasterThread.interrupt();
            this.checkMasterThread = null;
        }

        // currentServer is read, not cleared, here.
        CurrentServer server = this.currentServer.get();

        if (this.uaSubscription != null && server != null) {
            logger.info("OpcUaClient: 取消订阅");
            try {
                server.client.getSubscriptionManager().deleteSubscription(this.uaSubscription.getSubscriptionId());
                logger.info("OpcUaClient: 订阅已取消");
            } catch (Exception e) {
                logger.error("OpcUaClient: 取消订阅异常", e);
            }

        }

        logger.info("OpcUaClient: 断开与服务器连接");
        if (server != null) {
            this.destroyServer(server);
        }

        this.uaSubscription = null;
        logger.info("OpcUaClient: 与服务器连接已断开");

        logger.info("OpcUaClient: 已停止");
    }

    /**
     * Called directly by updateCurrentServer and by the client as a session listener. A null
     * current server here is an error, not a reconnect, so it throws. Any earlier subscription is
     * deleted before a new one with publishInterval is requested.
     */
    @Override
    public void onSessionActive(UaSession session) {
        CurrentServer current = this.currentServer.get();
        if (current == null) {
            logger.error("OpcUaClient: 已连接, 但是 currentServer 为 null");
            throw new IllegalStateException("与服务器连接已建立, 但 currentServer 为 null");
        }

        logger.info("OpcUaClient: {}, 已连接, 创建订阅, session = {}", current.config.getServerIdentifier(), session.getSessionId());

        if (this.uaSubscription != null) {
            current.client.getSubscriptionManager().deleteSubscription(this.uaSubscription.getSubscriptionId());
        }

        current.client.getSubscriptionManager().createSubscription(properties.getPublishInterval().toMillis())
                .thenApply(this::handleSubscriptionCreated).exceptionally(e -> {
                    // 创建订阅失败, 断开连接, 由 onSessionInactive 重连后再次订阅
                    logger.error("OpcUaClient: {}, 创建订阅失败", current.config.getServerIdentifier(), e);
                    current.client.disconnect();
                    return null;
                });
    }

    /**
     * Runs when the server subscription is ready: registers this object for status changes, builds
     * and initializes the DeviceSubscription on first use, subscribes all items, and adds the
     * DeviceSubscription as subscription listener so its onKeepAlive runs.
     */
    private UaSubscription handleSubscriptionCreated(UaSubscription uaSubscription) {
        // If another creation is still being wired, this subscription is returned untouched and
        // not used.
        if (!subscribing.compareAndSet(false, true)) {
            logger.warn("OpcUaClient: 订阅已存在");
            return uaSubscription;
        }

        CurrentServer current = this.currentServer.get();

        logger.info("OpcUaClient: {}, 订阅已创建, 订阅设备, subscription = {}", current.config.getServerIdentifier(), uaSubscription.getSubscriptionId());
        this.uaSubscription = uaSubscription;
        this.uaSubscription.addNotificationListener(this);

        // Initialization happens once; later reconnects reuse the built request batches and tag
        // slots.
        if (this.subscription == null) {
            this.subscription = new DeviceSubscription(properties, devices, deviceFieldTypes);
            this.subscription.initialize();
        }

        this.subscription.subscribe(current, this.uaSubscription);

        current.client.getSubscriptionManager().addSubscriptionListener(this.subscription);

        subscribing.set(false);

        return uaSubscription;
    }

    /**
     * Stops the item tasks and deletes the server-side subscription on the old client, then starts
     * a new connect round; uaSubscription and subscribing are cleared afterwards so the next
     * onSessionActive starts from an empty state.
     */
    @Override
    public void onSessionInactive(UaSession session) {
        CurrentServer current = this.currentServer.get();

        if (current != null) {
            logger.warn("OpcUaClient: {}, 连接断开, session = {}, devices = {}", current.config.getServerIdentifier(), session.getSessionId(), deviceIds);
            if (this.subscription != null) {
                this.subscription.unsubscribe();
            }
            if (this.uaSubscription != null) {
                current.client.getSubscriptionManager().deleteSubscription(this.uaSubscription.getSubscriptionId());
            }
        } else {
            logger.error("OpcUaClient: 连接断开, currentServer 为 null, session = {}, devices = {}", session.getSessionId(), deviceIds);
        }

        connect();

        this.uaSubscription = null;
        subscribing.set(false);
    }

    @Override
    public void onStatusChangedNotification(UaSubscription subscription, StatusCode status) {
        CurrentServer current = this.currentServer.get();
        // 重连期间没有当前服务器, 断开已由重连完成
        if (current == null) {
            return;
        }
        logger.debug("OpcUaClient: {}, 订阅状态发生变化, subscription = {}, {}", current.config.getServerIdentifier(), subscription.getSubscriptionId(), status);
        if (!status.isGood()) {
            logger.warn("OpcUaClient: {}, 订阅状态发生变化, subscription = {}, {}", current.config.getServerIdentifier(), subscription.getSubscriptionId(), status);
            current.client.disconnect();
        }
    }

    /**
     * Null while stopped, while a subscription is being wired, or before the first subscription
     * exists; otherwise the DeviceSubscription builds the point from stored tag values.
     */
    public Point getData(String tableId, String deviceId) {
        if (!running.get() || subscribing.get() || this.subscription == null) {
            logger.debug("数据订阅中, 无法查询数据");
            return null;
        }
        return this.subscription.getData(tableId, deviceId);
    }

    /**
     * Reads the subscription field once into a local, so a concurrent stop cannot null it between
     * the check and the use. The device's trimmed item prefix applies to every op, and ops are
     * written one by one, so the first failing op throws and later ops are not sent.
     */
    public void writeOps(Device<Config> device, List<Op> ops) throws Exception {
        DeviceSubscription subscription = this.subscription;
        if (subscription == null) {
            throw new IllegalArgumentException("设备不存在: " + device.getId());
        }

        String itemPrefix = device.getConfig().getSettings().getItemPrefix();
        String prefix = itemPrefix == null ? "" : itemPrefix.trim();
        for (Op op : ops) {
            subscription.writeOp(prefix, op);
        }
    }

    /**
     * Owns the monitored items of all devices. Each item's client handle packs the device index
     * into the high 16 bits and the tag index into the low 16 bits, which is how notifications,
     * full-sync reads and keep-alives find their DeviceTag.
     */
    static class DeviceSubscription implements UaSubscriptionManager.SubscriptionListener {

        private final Logger log = LoggerFactory.getLogger(DeviceSubscription.class);

        private final OpcuaDriverProperties properties;
        private final List<Device<Config>> devices;
        /**
         * One slot per device in device-list order, filled by initialize.
         */
        private final DeviceTags[] deviceTags;

        /**
         * Maps the string "table/id" to the device index; getData builds its key the same way.
         */
        private final Map<String, Integer> deviceIndexes = new HashMap<>();
        private final Map<String, Map<String, FieldType>> deviceFieldTypes;

        /**
         * Tag expiry in milliseconds; zero or below turns off both expiry and the keep-alive
         * refresh.
         */
        private final long expiration;
        private final boolean continueReportIfDisconnected;

        //按 1次sub多个items 的要求， 分批
        private final List<List<MonitoredItemCreateRequest>> allCreateRequests = new ArrayList<>();

        /**
         * Items the server rejected, waiting for resubscribeFailureItems; async completions add to
         * it while the retry thread drains it, hence a blocking queue.
         */
        private final BlockingQueue<UaMonitoredItem> failureItems = new LinkedBlockingQueue<>();

        /**
         * True between subscribe and unsubscribe; clearing it ends the full-sync and retry loops
         * and, unless continueReportIfDisconnected is set, makes getData return null.
         */
        private final AtomicBoolean running = new AtomicBoolean(false);

        private Thread fullSyncThread = null;
        private Thread resubscribe = null;

        /**
         * Set by subscribe and cleared by unsubscribe; full-sync reads, initial reads and writes
         * go through its client.
         */
        private CurrentServer currentServer;

        /**
         * Counts only tags that got a NodeId, so it can be lower than the configured total.
         */
        private int tagCount = 0;

        public DeviceSubscription(OpcuaDriverProperties properties, List<Device<Config>> devices, Map<String, Map<String, FieldType>> deviceFieldTypes) {
            this.properties = properties;
            this.devices = devices;
            this.deviceFieldTypes = deviceFieldTypes;

            expiration = this.properties.getExpiration().toMillis();
            continueReportIfDisconnected = properties.isContinueReportIfDisconnected();
            // Sized from the device list at construction, so devices added later get no slot.
            deviceTags = new DeviceTags[this.devices.size()];
        }

        /**
         * Clears running first so both loops stop at their next check, then interrupts their
         * sleeps; queued failure items stay in the queue.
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

        /**
         * Builds the create requests once. Tags get handles in device order and are grouped into
         * batches, but a batch is closed only after a whole device, once it has reached
         * subscribeBatchSize, so one device's tags are never split and a batch can exceed the
         * size, e.g. size 100 with two 60-tag devices yields one batch of 120.
         */
        public void initialize() {
            if (!allCreateRequests.isEmpty()) {
                throw new IllegalStateException("订阅已经初始化, 不能重复初始化");
            }

            log.info("初始化订阅请求");

            int maxTagsPerRequest = properties.getSubscribeBatchSize();
            List<MonitoredItemCreateRequest> createRequests = new ArrayList<>(maxTagsPerRequest);
            int deviceIndex = 0;

            try {

                for (Device<Config> device : devices) {
                    String deviceId = device.getId();
                    // The index is recorded before any tag is checked, so a device whose tags all
                    // fail still has an index and a slot.
                    deviceIndexes.put(String.format("%s/%s", device.getTable(), device.getId()), deviceIndex);
                    Config config = device.getConfig();

                    // The sampling interval is either the fixed driver setting or the device
                    // interval in seconds times 1000, e.g. 2 gives 2000 ms; a non-positive result
                    // falls back to 1000 ms.
                    double samplingInterval = 0;
                    if (properties.isFixedSamplingInterval()) {
                        samplingInterval = properties.getSamplingInterval().toMillis();
                    } else {
                        samplingInterval = device.getConfig().getSettings().getInterval() * 1000d;
                    }
                    if (samplingInterval <= 0) {
                        samplingInterval = 1000d;
                    }

                    List<Tag> tags = config.getTags();

                    // The tag index must fit in the low 16 bits of the handle, so 65535 or more
                    // tags on one device fail the whole initialization.
                    if (tags.size() >= 65535) {
                        // deviceIndex 使用高 16 位， 最多 65535 个数据点
                        throw new IllegalArgumentException("单个设备的数据点数量不能超过 65535 个");
                    }

                    if (log.isDebugEnabled()) {
                        log.debug("初始化订阅请求: device = {}, tagCount = {}", deviceId, tags.size());
                    }

                    String prefix = config.getSettings().getItemPrefix();
                    prefix = prefix == null ? "" : prefix.trim();

                    DeviceTag[] devTags = new DeviceTag[tags.size()];
                    int tagIndex = 0;
                    NodeId nodeId;
                    int clientHandle;

                    for (Tag tag : tags) {
                        // A tag whose NodeId cannot be built is skipped without using up a tag
                        // index, so later tags shift down and the trailing slots of devTags stay
                        // null.
                        nodeId = createNodeId(prefix, tag);
                        if (nodeId == null) {
                            continue;
                        }
                        // Example: device 2, tag 5 gives 2 * 65536 + 5 = 131077.
                        clientHandle = (deviceIndex << 16) + tagIndex;

                        createRequests.add(createRequest(nodeId, clientHandle, samplingInterval));
                        devTags[tagIndex] = new DeviceTag(tag);
                        tagIndex++;
                    }

                    if (createRequests.size() >= maxTagsPerRequest) {
                        allCreateRequests.add(createRequests);
                        createRequests = new ArrayList<>();
                    }

                    // The field types come from the map addDevice filled, and each Point carries
                    // them unchanged.
                    deviceTags[deviceIndex] = new DeviceTags(device, expiration, devTags, deviceFieldTypes.get(OpcuaUtils.getDeviceIdentifier(device.getTable(), deviceId)));

                    tagCount += tagIndex;
                    deviceIndex++;
                }

                // Whatever remains after the last device forms the final, possibly smaller, batch.
                if (!createRequests.isEmpty()) {
                    allCreateRequests.add(createRequests);
                }
                log.info("初始化订阅请求: 完成. 设备数量: {}, 数据点数量: {}", devices.size(), tagCount);
            } catch (Exception e) {
                log.error("初始化订阅请求: 失败", e);
                // Any failure, including the 65535-tag limit, is rethrown as
                // IllegalStateException.
                throw new IllegalStateException("初始化订阅请求失败", e);
            }
        }

        /**
         * 异步订阅
         */
        public void subscribe(CurrentServer currentServer, UaSubscription subscription) {
            // Stops earlier tasks, then sends every batch asynchronously. Each item gets its value
            // consumer as it is created, and each batch result is handled by handleItemsCreated on
            // the common pool. The full-sync thread starts only for a positive interval, while the
            // retry thread always starts.
            log.info("订阅数据点: subscription = {}", subscription.getSubscriptionId());

            unsubscribe();

            this.currentServer = currentServer;
            CompletableFuture<List<UaMonitoredItem>> createFuture;
            for (List<MonitoredItemCreateRequest> createRequests : allCreateRequests) {
                try {
                    createFuture = subscription.createMonitoredItems(TimestampsToReturn.Server, createRequests, this::handleItemCreated);
                    createFuture.thenApplyAsync(this::handleItemsCreated).exceptionally(e -> {
                        log.error("订阅数据点: 失败, subscription = {}", subscription.getSubscriptionId(), e);
                        return null;
                    });
                } catch (Exception e) {
                    log.error("订阅数据点: 失败, subscription = {}", subscription.getSubscriptionId(), e);
                }
            }
            log.info("订阅数据点: 完成");

            // Set before the threads start, so their loops do not exit at once.
            running.set(true);

            long fullSyncInterval = this.properties.getFullSyncInterval().toMillis();
            if (fullSyncInterval > 0) {
                log.info("创建全量同步任务, 同步周期: {}ms", fullSyncInterval);
                fullSyncThread = new Thread(this::fullSyncTask);
                fullSyncThread.setName("full-sync-" + subscription.getSubscriptionId());
                fullSyncThread.setDaemon(true);
                fullSyncThread.start();
            }

            resubscribe = new Thread(() -> resubscribeFailureItems(subscription));
            resubscribe.setName("resubscribe-" + subscription.getSubscriptionId());
            resubscribe.setDaemon(true);
            resubscribe.start();

        }

        /**
         * Drains up to one batch of rejected items and recreates them with their original handle
         * and sampling interval. The results pass through handleItemsCreated again, so items that
         * fail again go back into the queue.
         */
        private void resubscribeFailureItems(UaSubscription subscription) {

            int retryInterval = (int) properties.getResubscribeInterval().toMillis();
            int allowEmptyTimes = properties.getResubscribeAllowEmptyTimes();
            int maxTagsPerRequest = properties.getSubscribeBatchSize();

            log.info("启动重新订阅失败数据点任务, 重试间隔: {}ms, 每次最大订阅数量: {}, 最大空闲等待次数: {}", retryInterval, maxTagsPerRequest, allowEmptyTimes);

            int emptyTimes = 0;

            while (running.get()) {

                try {
                    List<UaMonitoredItem> batchItems = new ArrayList<>(maxTagsPerRequest);

                    // Each empty drain counts toward allowEmptyTimes and sleeps
                    // resubscribeInterval; with 3, the first two empty drains sleep and the third
                    // ends the thread, after which new failures wait for the next subscribe. A
                    // non-empty drain resets the count and loops again without sleeping.
                    if (failureItems.drainTo(batchItems, maxTagsPerRequest) == 0) {
                        log.info("重新订阅失败的数据点: 连续 {} 次没有需要重新订阅的数据点", emptyTimes);
                        if (++emptyTimes < allowEmptyTimes) {
                            TimeUnit.MILLISECONDS.sleep(retryInterval);
                        } else {
                            log.info("重新订阅失败的数据点: 连续 {} 次没有需要重新订阅的数据点, 停止重新订阅任务", emptyTimes);
                            break;
                        }
                        continue;
                    }

                    emptyTimes = 0;

                    List<MonitoredItemCreateRequest> requests = new ArrayList<>(batchItems.size());

                    for (UaMonitoredItem item : batchItems) {
                        ReadValueId readValueId = item.getReadValueId();
                        requests.add(createRequest(readValueId.getNodeId(),
                                item.getClientHandle().intValue(),
                                item.getRequestedSamplingInterval()));
                    }
                    // A request that fails as a whole puts its items back for the next round.
                    final List<UaMonitoredItem> resubmitted = new ArrayList<>(batchItems);
                    try {
                        subscription.createMonitoredItems(TimestampsToReturn.Server, requests, this::handleItemCreated)
                                .thenApplyAsync(this::handleItemsCreated).exceptionally(e -> {
                                    log.error("重新订阅失败的数据点: 失败, subscription = {}", subscription.getSubscriptionId(), e);
                                    failureItems.addAll(resubmitted);
                                    return null;
                                });
                    } catch (Exception e) {
                        log.error("重新订阅失败的数据点: 失败, subscription = {}", subscription.getSubscriptionId(), e);
                    } finally {
                        batchItems.clear();
                    }

                } catch (InterruptedException e) {
                    log.info("重新订阅失败的数据点: 任务已停止");
                    break;
                }
            }
        }

        /**
         * Periodically reads every batch's nodes with max age 0 and feeds each result through
         * handleValueChange with the handle stored in its request, as if it were a notification;
         * results are matched to requests by position.
         */
        private void fullSyncTask() {

            if (this.allCreateRequests.isEmpty()) {
                log.warn("启动全量同步任务失败, 订阅未初始化");
                return;
            }

            long fullSyncInterval = this.properties.getFullSyncInterval().toMillis();
            long fullSyncTimeout = this.properties.getFullSyncTimeout().toMillis();
            log.info("启动全量同步任务, 同步周期: {}ms", fullSyncInterval);
            if (fullSyncInterval <= 0) {
                log.info("启动全量同步任务: 全量同步任务已关闭");
                return;
            }

            while (running.get()) {

                try {

                    for (List<MonitoredItemCreateRequest> createRequests : this.allCreateRequests) {
                        List<ReadValueId> nodes = createRequests.stream()
                                .map(MonitoredItemCreateRequest::getItemToMonitor)
                                .collect(Collectors.toCollection(() -> new ArrayList<>(createRequests.size())));

                        // Each batch waits at most fullSyncTimeout; a timeout or other error skips
                        // only that batch, while an interrupt ends the loop.
                        try {
                            ReadResponse response = this.currentServer.client.read(0, TimestampsToReturn.Server, nodes)
                                    .get(fullSyncTimeout, TimeUnit.MILLISECONDS);

                            DataValue[] dataValues = response.getResults();

                            DataValue dataValue;
                            for (int i = 0; i < dataValues.length; i++) {
                                MonitoredItemCreateRequest request = createRequests.get(i);

                                dataValue = dataValues[i];
                                handleValueChange(request.getRequestedParameters().getClientHandle().intValue(), request.getItemToMonitor().getNodeId(), dataValue);
                            }
                        } catch (TimeoutException e) {
                            log.warn("全量同步任务: 同步部分数据点超时", e);
                        } catch (InterruptedException e) {
                            // 中断即停止, 交给外层结束本线程
                            throw e;
                        } catch (Exception e) {
                            log.warn("全量同步任务: 同步部分数据点失败", e);
                        }
                    }

                    // The interval is counted from the end of a round, so one cycle lasts the read
                    // time plus fullSyncInterval.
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
         * Sets the value consumer while the item is being created, so notifications that arrive
         * before handleItemsCreated are already routed.
         */
        private void handleItemCreated(UaMonitoredItem item, int index) {
            item.setValueConsumer(this::handleValueChange);
        }

        /**
         * Tallies results per device from the high bits of each handle and logs them per device;
         * successful items are read once so their slots fill before the first change, and failed
         * items are queued for retry.
         */
        private List<UaMonitoredItem> handleItemsCreated(List<UaMonitoredItem> items) {

            Map<Integer, Integer> successCount = new HashMap<>();
            Map<Integer, Integer> failureCount = new HashMap<>();
            Set<Integer> devices = new HashSet<>();
            List<UaMonitoredItem> successItems = new ArrayList<>(items.size());
            List<UaMonitoredItem> failureItems = new ArrayList<>(items.size());
            for (UaMonitoredItem item : items) {

                int clientHandle = item.getClientHandle().intValue();

                // 高 16位为设备的序号
                int deviceClientHandle = getDeviceClientHandle(clientHandle);

                // Handles whose device index falls outside the device array are skipped.
                DeviceTags device = getDevice(clientHandle);
                if (device == null) {
                    continue;
                }

                String tableId = device.getTableId();
                String deviceId = device.getDeviceId();

                devices.add(deviceClientHandle);

                if (item.getStatusCode().isGood()) {
                    successItems.add(item);
                    successCount.putIfAbsent(deviceClientHandle, 0);
                    successCount.put(deviceClientHandle, successCount.get(deviceClientHandle) + 1);

                    if (log.isDebugEnabled()) {
                        log.debug("订阅数据点: 成功, table = {}, device = {}, node = {}", tableId, deviceId, item.getReadValueId().getNodeId());
                    }
                } else {
                    failureCount.putIfAbsent(deviceClientHandle, 0);
                    failureCount.put(deviceClientHandle, failureCount.get(deviceClientHandle) + 1);

                    log.warn("订阅数据点: 失败, table = {}, device = {}, node = {}, status = {}", tableId, deviceId, item.getReadValueId().getNodeId(), item.getStatusCode());
                    failureItems.add(item);
                }
            }

            for (int deviceIndex : devices) {

                Device<Config> device = this.devices.get(deviceIndex);

                String tableId = device.getTable();
                String deviceId = device.getId();
                int success = successCount.getOrDefault(deviceIndex, 0);
                int failure = failureCount.getOrDefault(deviceIndex, 0);

                if (success == 0) {
                    log.error("订阅数据点: 所有数据点全部订阅失败, table={}, device = {}", tableId, deviceId);
                } else {
                    log.info("订阅数据点: 完成, table = {}, device = {}, 订阅成功数量 = {}, 失败数量 = {}", tableId, deviceId, success, failure);
                }
            }

            // syncOnce blocks this pool thread for up to 15 seconds.
            if (!successItems.isEmpty()) {
                syncOnce(successItems);
            }

            if (!failureItems.isEmpty()) {
                this.failureItems.addAll(failureItems);
            }

            return items;
        }

        /**
         * Returns the high 16 bits, which hold the device index, e.g. 131077 >> 16 = 2.
         */
        private int getDeviceClientHandle(int clientHandle) {
            return clientHandle >> 16;
        }

        private DeviceTags getDevice(int clientHandle) {
            int index = getDeviceClientHandle(clientHandle);
            if (index < 0 || index >= this.deviceTags.length) {
                return null;
            }
            return this.deviceTags[index];
        }


        /**
         * A keep-alive means the server is reachable but reported no change, so every item's last
         * update time is refreshed to keep unchanged tags from expiring; nothing is done when
         * expiry is off.
         */
        @Override
        public void onKeepAlive(UaSubscription subscription, DateTime publishTime) {
            if (expiration <= 0) {
                return;
            }
            log.debug("DeviceSubscription: keep-alive, subscription = {}, time = {}", subscription.getSubscriptionId(), publishTime);
            for (UaMonitoredItem item : subscription.getMonitoredItems()) {
                updateLastUpdateTime(item.getClientHandle().intValue());
            }
        }

        void updateLastUpdateTime(int clientHandle) {
            DeviceTags device = getDevice(clientHandle);
            if (device == null) {
                log.warn("更新数据点最后更新时间: 未找到设备, clientHandle={}", clientHandle);
                return;
            }
            device.setLastUpdateTime(clientHandle);
        }

        /**
         * Value consumer bound to each monitored item; it passes on the item's handle and node.
         */
        private void handleValueChange(UaMonitoredItem item, DataValue value) {
            handleValueChange(item.getClientHandle().intValue(), item.getReadValueId().getNodeId(), value);
        }

        /**
         * A bad or missing status marks the tag bad but keeps its old value. A null variant, a
         * null conversion result, or a non-finite float or double is stored as null, which
         * setValue may ignore. A conversion exception leaves the tag unchanged.
         */
        private void handleValueChange(int clientHandle, NodeId nodeId, DataValue value) {

            DeviceTags device = getDevice(clientHandle);
            if (device == null) {
                return;
            }

            String tableId = device.getTableId();
            String deviceId = device.getDeviceId();

            StatusCode statusCode = value.getStatusCode();

            if (statusCode == null || !statusCode.isGood()) {
                log.warn("数据采集: 失败, table = {}, device = {}, node = {}, status = {}", tableId, deviceId, nodeId, statusCode);
                device.setBad(clientHandle);
                return;
            }

            Variant v = value.getValue();
            if (v == null || v.isNull()) {
                log.warn("数据采集: 未读取到有效数据, table = {}, device = {}, node = {}, value = {}", tableId, deviceId, nodeId, value.getValue());
                device.setValue(clientHandle, null);
                return;
            }

            Object receivedValue = v.getValue();
            if (log.isDebugEnabled()) {
                log.debug("数据采集: table = {}, device = {}, node = {}, value = {}", tableId, deviceId, nodeId, receivedValue);
            }

            try {
                Object finalValue = TypeConvert.convert(receivedValue);
                if (finalValue == null) {
                    log.warn("数据采集: 数据转换后为 null, table = {}, device = {} node = {}, value = {}", tableId, deviceId, nodeId, receivedValue);
                    device.setValue(clientHandle, null);
                    return;
                }

                if (finalValue instanceof Float) {
                    Float floatValue = (Float) finalValue;
                    if (floatValue.isInfinite() || floatValue.isNaN()) {
                        log.warn("数据采集: 数据转换后为 {}, 丢弃. table = {}, device = {} node = {}, value = {}", floatValue, tableId, deviceId, nodeId, receivedValue);
                        device.setValue(clientHandle, null);
                        return;
                    }
                } else if (finalValue instanceof Double) {
                    Double doubleValue = (Double) finalValue;
                    if (!Double.isFinite(doubleValue)) {
                        log.warn("数据采集: 数据转换后为 {}, 丢弃. table = {}, device = {} node = {}, value = {}", doubleValue, tableId, deviceId, nodeId, receivedValue);
                        device.setValue(clientHandle, null);
                        return;
                    }
                }

                log.debug("数据采集: 接收到新数据, table = {}, device = {}, node = {}, value = {}, finalValue = {}", tableId, deviceId, nodeId, v, finalValue);
                device.setValue(clientHandle, finalValue);
            } catch (Exception e) {
                log.error("数据采集: 数据类型转换异常, table = {}, device = {}, node = {}, value = {}", tableId, deviceId, nodeId, receivedValue, e);
            }
        }

        /**
         * Looks up the device by "table/id"; after unsubscribe it still returns stored values when
         * continueReportIfDisconnected is set.
         */
        public Point getData(String tableId, String deviceId) {
            if (!running.get() && !continueReportIfDisconnected) {
                return null;
            }

            Integer deviceIndex = deviceIndexes.get(String.format("%s/%s", tableId, deviceId));
            if (deviceIndex == null) {
                log.warn("数据采集: 未找到设备. tableId = {}, deviceId = {}", tableId, deviceId);
                return null;
            }

            DeviceTags device = deviceTags[deviceIndex];
            return device.getPoint();
        }

        /**
         * Monitors the Value attribute in Reporting mode with no filter, a queue size of 10 and
         * discard-oldest, tagged with the packed client handle.
         */
        private MonitoredItemCreateRequest createRequest(NodeId nodeId, int clientHandle, double samplingInterval) {
            ReadValueId readValueId = new ReadValueId(nodeId, AttributeId.Value.uid(), null, null);
            MonitoringParameters parameters = new MonitoringParameters(Unsigned.uint(clientHandle), samplingInterval, null, Unsigned.uint(10), true);
            return new MonitoredItemCreateRequest(readValueId, MonitoringMode.Reporting, parameters);
        }

        /**
         * Returns null on any failure, so initialize skips the tag.
         */
        public NodeId createNodeId(String prefix, Tag tag) {
            try {
                return createNodeId(prefix, tag.getNamespaceIndex(), tag.getIdType(), tag.getIdentifier());
            } catch (Exception e) {
                log.warn("创建NodeId: 失败, namespaceIndex = {}, type = {}, identifier = {}, prefix = {}",
                        tag.getNamespaceIndex(),
                        tag.getIdType(),
                        tag.getIdentifier(), prefix, e);
                return null;
            }
        }

        /**
         * Adds the prefix unless the identifier already starts with it, e.g. prefix "A." and
         * identifier "B" give "A.B", while "A.B" stays as is. A blank id type means a string id;
         * any other type is parsed from "ns=<index>;<type>=<id>", such as ns=2;i=1001. A
         * non-numeric namespace index throws NumberFormatException for string ids.
         */
        public NodeId createNodeId(String prefix, String namespaceIndex, String idType, String identifier) {
            if (log.isTraceEnabled()) {
                log.trace("创建NodeId: namespaceIndex = {}, type = {}, identifier = {}, prefix = {}", namespaceIndex, idType, identifier, prefix);
            }
            String id = identifier;
            if (!prefix.isEmpty() && !id.startsWith(prefix)) {
                id = prefix + identifier;
            }

            String type = idType;
            type = StringUtils.hasText(type) ? type : "s";

            if (type.equalsIgnoreCase("s")) {
                return new NodeId(Integer.parseInt(namespaceIndex), id);
            }

            String nodeIdStr = String.format("ns=%s;%s=%s", namespaceIndex, type, id);
            if (log.isTraceEnabled()) {
                log.trace("创建NodeId: 解析数据点, {}", nodeIdStr);
            }

            try {
                return NodeId.parse(nodeIdStr);
            } catch (Exception e) {
                log.error("创建NodeId: 解析异常, namespaceIndex = {}, type = {}, identifier = {}, prefix = {}, {}", namespaceIndex, idType, id, prefix, nodeIdStr);
                throw new IllegalArgumentException("解析 NodeId 异常: " + nodeIdStr, e);
            }
        }

        /**
         * Builds the NodeId the same way as the subscriptions, so write targets carry the device
         * prefix too; build and parse errors reach the caller.
         */
        public void writeOp(String prefix, Op op) throws Exception {
            NodeId nodeId = createNodeId(prefix, op.getNamespaceIndex(), op.getIdType(), op.getIdentifier());
            writeData(nodeId, op.getDataType(), op.getValue());
        }

        /**
         * 写入数据
         */
        public void writeData(NodeId nodeId, String dataType, Object value) throws Exception {

            // Converts with the op's data type, waits up to requestTimeout for the write status,
            // and throws on any non-good status; it needs the current server that subscribe set.
            Variant variant = TypeConvert.toVariant(dataType, value);
            DataValue dataValue = DataValue.valueOnly(variant);
            StatusCode statusCode = currentServer.client.writeValue(nodeId, dataValue)
                    .get(properties.getRequestTimeout().toMillis(), TimeUnit.MILLISECONDS);

            if (!statusCode.isGood()) {
                throw new Exception("指令执行失败, nodeId=" + nodeId.toParseableString() + ", value=" + variant.getValue() + ", status=" + statusCode);
            }
        }

        /**
         * Reads the current values of the given items in one call, waits up to 15 seconds, and
         * matches results to items by list position; an interrupt ends the wait without a log
         * entry.
         */
        public void syncOnce(List<UaMonitoredItem> items) {
            if (CollectionUtils.isEmpty(items)) {
                return;
            }
            List<NodeId> nodeIds = items.stream().map(item -> item.getReadValueId().getNodeId()).collect(Collectors.toCollection(() -> new ArrayList<>(items.size())));
            try {
                CompletableFuture<List<DataValue>> results = this.currentServer.client.readValues(0, TimestampsToReturn.Server, nodeIds);
                List<DataValue> dataValues = results.get(15, TimeUnit.SECONDS);
                for (int i = 0; i < items.size(); i++) {
                    handleValueChange(items.get(i), dataValues.get(i));
                }
            } catch (InterruptedException ignored) {

            } catch (Exception e) {
                log.error("读取数据点最新数据失败: {}", nodeIds, e);
            }
        }
    }

    /**
     * Pairs a connected client with the config it was built from, so the AtomicReference swaps
     * both together.
     */
    static class CurrentServer {
        private final org.eclipse.milo.opcua.sdk.client.OpcUaClient client;
        private final OpcServerConfig config;

        public CurrentServer(org.eclipse.milo.opcua.sdk.client.OpcUaClient client, OpcServerConfig config) {
            this.client = client;
            this.config = config;
        }

        public void destroy() {
            this.client.disconnect();
        }
    }

    /**
     * Holds one device's tag slots and reporting rules; a handle is mapped to its slot by its low
     * 16 bits.
     */
    static class DeviceTags {

        private final String tableId;
        private final String deviceId;
        private final boolean reportIfBad;
        private final boolean reportLatestIfNull;
        private final long expireMs;
        private final DeviceTag[] tags;

        private final Map<String, FieldType> fieldTypes;

        public String getTableId() {
            return tableId;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public DeviceTags(Device<Config> device, long expireMs, DeviceTag[] tags, Map<String, FieldType> fieldTypes) {
            Settings settings = device.getConfig().getSettings();

            this.tableId = device.getTable();
            this.deviceId = device.getId();
            // The settings hold disable flags, so both are inverted: by default bad tags are
            // reported and a null update keeps the last value.
            this.reportIfBad = !settings.getDisableReportBadQuality();
            this.reportLatestIfNull = !settings.getDisableReportLatestIfNull();
            this.expireMs = expireMs;

            this.fieldTypes = fieldTypes;
            this.tags = tags;
        }

        /**
         * Builds a point from non-null slots, dropping expired ones when expiry is on and bad ones
         * when bad quality is not reported; tags without a value give no field. Returns null when
         * no field remains. The time is the call time, not a data timestamp.
         */
        public Point getPoint() {
            Stream<DeviceTag> stream = Arrays.stream(tags).filter(Objects::nonNull);
            if (expireMs > 0) {
                stream = stream.filter(deviceTag -> !deviceTag.isExpired(expireMs));
            }
            if (!reportIfBad) {
                stream = stream.filter(DeviceTag::isGood);
            }
            List<Field<? extends io.github.talnezo.sdk.driver.model.Tag>> fields = stream.map(DeviceTag::getField)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());

            if (fields.isEmpty()) {
                return null;
            }
            Point point = new Point();
            point.setTable(this.tableId);
            point.setId(deviceId);
            point.setTime(System.currentTimeMillis());
            point.setFields(fields);
            point.setFieldTypes(this.fieldTypes);
            return point;
        }

        /**
         * With reportLatestIfNull set, a null is ignored entirely, so the last value stays and its
         * update time is not refreshed, which can let it expire.
         */
        public void setValue(int clientHandle, Object value) {
            DeviceTag tag = getTag(clientHandle);
            if (tag == null) {
                return;
            }
            if (value == null && reportLatestIfNull) {
                return;
            }
            tag.setValue(value);
        }

        public void setLastUpdateTime(int clientHandle) {
            DeviceTag tag = getTag(clientHandle);
            if (tag == null) {
                return;
            }
            tag.setLastUpdateTime();
        }

        public void setBad(int clientHandle) {
            DeviceTag tag = getTag(clientHandle);
            if (tag == null) {
                return;
            }
            tag.setBad();
        }

        /**
         * Keeps the low 16 bits, e.g. 131077 & 0xFFFF = 5; the mask keeps the index non-negative,
         * so only the upper bound needs checking.
         */
        DeviceTag getTag(int clientHandle) {
            int index = clientHandle & 0x0000FFFF;
            if (index >= tags.length) {
                return null;
            }
            return tags[index];
        }
    }

    /**
     * Latest value, quality and update time of one tag. The methods are synchronized because
     * notification, full-sync and keep-alive threads write while getData reads.
     */
    static class DeviceTag {

        private final Tag tag;
        /**
         * Starts at 0, so with a positive expiry the tag counts as expired until its first update.
         */
        private long lastUpdateTime;
        private Object value;
        /**
         * False until the first value is stored.
         */
        private boolean qualityIsGood;

        public DeviceTag(Tag tag) {
            this.tag = tag;
        }

        public synchronized boolean isGood() {
            return qualityIsGood;
        }

        public synchronized boolean isExpired(long expireMs) {
            return System.currentTimeMillis() - lastUpdateTime > expireMs;
        }

        public synchronized void setBad() {
            this.qualityIsGood = false;
        }

        public synchronized Field<? extends io.github.talnezo.sdk.driver.model.Tag> getField() {
            if (tag == null || value == null) {
                return null;
            }
            return new Field<>(tag, value);
        }

        /**
         * Any stored value, null included, marks the tag good and refreshes its time.
         */
        public synchronized void setValue(Object value) {
            this.value = value;
            this.lastUpdateTime = System.currentTimeMillis();
            this.qualityIsGood = true;
        }

        public synchronized void setLastUpdateTime() {
            this.lastUpdateTime = System.currentTimeMillis();
        }
    }
}
