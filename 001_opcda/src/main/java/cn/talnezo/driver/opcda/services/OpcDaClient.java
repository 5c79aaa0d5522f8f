/*
 * Keeps one live OPC DA connection chosen from a group of configured servers, feeds polled item
 * values into device points, and writes single items back to the connected server. start()
 * launches a background thread that walks the server list round-robin until one connects.
 * updateCurrentServer then records the connection and registers this object as its state listener.
 * A connected event triggers subscribe(), which builds per-device field maps and starts a
 * CustomSyncAccess whose callbacks reach onChange(). A lost connection triggers connect() again,
 * and when auto mode with master recovery is on and the live server is not a master, a separate
 * thread probes masters and swaps one in once it connects.
 */
package cn.talnezo.driver.opcda.services;

import cn.talnezo.driver.opcda.configuration.OpcdaDriverProperties;
import cn.talnezo.driver.opcda.models.Config;
import cn.talnezo.driver.opcda.models.ConnectType;
import cn.talnezo.driver.opcda.models.OpcServerConfig;
import cn.talnezo.driver.opcda.models.OpcServerGroup;
import cn.talnezo.driver.opcda.models.Tag;

import io.github.talnezo.sdk.driver.config.Device;
import io.github.talnezo.sdk.driver.model.Field;
import io.github.talnezo.sdk.driver.model.FieldType;
import io.github.talnezo.sdk.driver.model.Point;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.jinterop.dcom.core.JIVariant;
import org.openscada.opc.lib.common.AlreadyConnectedException;
import org.openscada.opc.lib.common.ConnectionInformation;
import org.openscada.opc.lib.da.AddFailedException;
import org.openscada.opc.lib.da.Group;
import org.openscada.opc.lib.da.Item;
import org.openscada.opc.lib.da.ItemState;
import org.openscada.opc.lib.da.Server;
import org.openscada.opc.lib.da.ServerConnectionStateListener;
import org.openscada.opc.lib.da.UnknownGroupException;
import org.openscada.opc.lib.da.WriteRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * OPC 客户端, 负责连接 OPC 服务器, 采集数据和写数据
 *
 */
public class OpcDaClient implements ServerConnectionStateListener, DataCallback {

    /**
     * Logs connection attempts, switches and per-item collection problems; messages are prefixed
     * with the class name so the several worker threads can be told apart.
     */
    private final Logger logger = LoggerFactory.getLogger(OpcDaClient.class);

    private final OpcdaDriverProperties properties;
    private final ScheduledExecutorService scheduler;
    private final OpcServerGroup serverGroup;
    private final DeviceDataCollector collector;


    /**
     * Holds the server currently in use, or null while no connection is established; connect() and
     * stop() clear it, and updateCurrentServer swaps in a new one and tears down the old.
     */
    private final AtomicReference<CurrentServer> currentServer = new AtomicReference<>(null);
    /**
     * Index of the last server tried by getNextServer; starting at -1 makes the first call pick
     * index 0.
     */
    private final AtomicInteger connectingServer = new AtomicInteger(-1);
    /**
     * Last connection error text written by connectTask; it is cleared once a connection succeeds,
     * so a non-null value means the latest attempt failed.
     */
    private final AtomicReference<String> connectFailureInfo = new AtomicReference<>(null);

    /**
     * Devices keyed by the identifier built from table and id; subscribe() reads this map, so
     * devices added after a subscription only take part from the next connection.
     */
    private final Map<String, Device<Config>> devices = new HashMap<>();
    /**
     * Per-device map from tag id to parsed storage type, attached to every point built in
     * onChange; tags whose type string does not parse are absent.
     */
    private final Map<String, Map<String, FieldType>> deviceFieldTypes = new HashMap<>();
    /**
     * Per-device map from OPC item id, with any item prefix applied, to the field that carries its
     * latest value; rebuilt by subscribe() on each connection.
     */
    private final Map<String, Map<String, Field<Tag>>> deviceFields = new HashMap<>();
    /**
     * Running total of tags over every addDevice call, reported by getTagCount.
     */
    private final AtomicInteger tagCount = new AtomicInteger(0);

    /**
     * Guards start and stop against repeated calls and tells the worker threads whether to keep
     * going or drop a connection they just made.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    private Thread connectThread;
    private Thread checkMasterThread;

    public OpcDaClient(OpcdaDriverProperties properties,
                       ScheduledExecutorService scheduler,
                       OpcServerGroup serverGroup,
                       DeviceDataCollector collector) {

        this.properties = properties;
        this.scheduler = scheduler;
        this.serverGroup = serverGroup;
        this.collector = collector;
    }

    public int getDeviceCount() {
        return devices.size();
    }

    public int getTagCount() {
        return tagCount.get();
    }

    public OpcServerGroup getServerGroup() {
        return serverGroup;
    }

    /**
     * @return 返回当前连接的服务器的错误信息
     * <br /> 当连接服务器异常时, 不为 null
     * <br /> 当连接服务器成功后, 为 null
     */
    public Optional<String> getConnectFailureInfo() {
        return Optional.ofNullable(connectFailureInfo.get());
    }

    /**
     * 判断设备是否存在
     *
     * @param deviceIdentifier 设备标识符
     * @return 返回设备是否存在
     */
    public boolean containsDevice(String deviceIdentifier) {
        return devices.containsKey(deviceIdentifier);
    }

    /**
     * 添加设备
     *
     * @param device 设备
     */
    public void addDevice(Device<Config> device) {
        // The same identifier is used as the key in deviceFieldTypes and later in onChange, so
        // both lookups must keep building it from table and id.
        devices.put(OpcUtils.getDeviceIdentifier(device.getTable(), device.getId()), device);

        tagCount.addAndGet(device.getConfig().getTags().size());

        Map<String, FieldType> fieldTypes = new HashMap<>();
        for (Tag tag : device.getConfig().getTags()) {
            // FieldType.fromString returns an Optional, so tags with an unknown storage type get
            // no entry rather than an error.
            Optional<FieldType> fieldType = FieldType.fromString(tag.getStorageDataType());
            fieldType.ifPresent(type -> fieldTypes.put(tag.getId(), type));
        }
        deviceFieldTypes.put(OpcUtils.getDeviceIdentifier(device.getTable(), device.getId()), fieldTypes);
    }

    public void addDevices(Collection<Device<Config>> devices) {
        for (Device<Config> device : devices) {
            addDevice(device);
        }
    }

    /**
     * 获取当前连接的服务器的配置信息
     *
     * @return 当前连接的服务器的配置信息
     */
    public Optional<OpcServerConfig> getCurrentServer() {
        // Reads the reference once into a local so the null check and the config access see the
        // same instance even if another thread swaps it.
        CurrentServer currentServer = this.currentServer.get();
        if (currentServer == null) {
            return Optional.empty();
        }
        return Optional.of(currentServer.config);
    }

    public void start() {
        // compareAndSet makes a second start() a logged no-op instead of spawning another connect
        // thread.
        if (!running.compareAndSet(false, true)) {
            logger.warn("OpcDaClient: 已启动");
            return;
        }

        // Called before connect so whatever order it leaves is the order getNextServer walks from
        // index 0.
        serverGroup.sortToMasterFirst();
        connect();
    }

    public void stop() {

        // Only the call that flips running from true to false does the shutdown; the worker
        // threads also watch this flag and discard a connection made after it turns false.
        if (!running.compareAndSet(true, false)) {
            return;
        }

        logger.info("OpcDaClient: 停止中");

        // Interrupting the workers only stops them while they sleep between attempts; a blocking
        // connect call finishes first and is then undone by the running check.
        if (connectThread != null) {
            connectThread.interrupt();
            connectThread = null;
        }

        if (checkMasterThread != null) {
            checkMasterThread.interrupt();
            checkMasterThread = null;
        }

        if (currentServer.get() != null) {
            CurrentServer server = currentServer.get();
            String serverIdentifier = server.config.getServerIdentifier();
            logger.info("OpcDaClient: 关闭当前连接的服务器, {}", serverIdentifier);

            try {
                // Disconnects synchronously here, unlike destroyServer, and the finally block
                // clears the reference even if disconnect throws.
                server.destroy();
            } catch (Exception e) {
                logger.warn("OpcDaClient: 关闭当前连接的服务器异常, {}", serverIdentifier, e);
            } finally {
                currentServer.set(null);
            }
        }

        logger.info("OpcDaClient: 已停止");
    }

    /**
     * 断开与 OPC 服务器的连接 (异步的)
     *
     * @param server 要断开的服务器
     */
    private void destroyServer(CurrentServer server) {
        // Runs the disconnect on its own daemon thread so the caller, which may be handling a
        // connection callback, is not blocked by a slow DCOM shutdown.
        Thread disconnect = new Thread(() -> {
            String serverIdentifier = server.config.getServerIdentifier();
            logger.info("OpcDaClient: 断开当前连接的服务器, {}", serverIdentifier);
            try {
                server.destroy();
                logger.info("OpcDaClient: 与服务器的连接已断开, {}", serverIdentifier);
            } catch (Exception e) {
                logger.warn("OpcDaClient: 断开当前连接的服务器异常, {}", serverIdentifier, e);
            }
        }, "OpcDaClient-Destroy");
        disconnect.setDaemon(true);
        disconnect.start();
    }

    private void connect() {

        // Stops any earlier probe or connect loop so only one connect thread runs after this call.
        if (checkMasterThread != null) {
            checkMasterThread.interrupt();
        }
        if (connectThread != null) {
            connectThread.interrupt();
        }

        // getAndSet clears the current server atomically, so writeData and getCurrentServer report
        // no connection while the new attempt runs.
        CurrentServer currentServer = this.currentServer.getAndSet(null);
        if (currentServer != null) {
            destroyServer(currentServer);
        }

        logger.info("OpcDaClient: 创建连接线程, {}", serverGroup.getIdentifier());
        connectThread = new Thread(this::connectTask, "OpcDaClient-Connect");
        connectThread.setDaemon(true);
        connectThread.start();
    }

    /**
     * Round-robin over the group: with three servers the indexes go 0, 1, 2, 0, and the chosen
     * index is stored so connectTask can pass it to updateCurrentServer.
     */
    private OpcServerConfig getNextServer() {
        int next = connectingServer.get() + 1;
        int index = next % serverGroup.getServers().size();
        connectingServer.set(index);

        return serverGroup.getServer(index);
    }

    /**
     * True only while a server is connected and its config is marked master.
     */
    private boolean currentIsMaster() {
        CurrentServer server = currentServer.get();
        return server != null && server.config.isMaster();
    }

    private List<OpcServerConfig> getMasterServers() {
        return serverGroup.getServers()
                .stream()
                .filter(OpcServerConfig::isMaster)
                .collect(Collectors.toList());
    }

    /**
     * Replaces the current server with the newly connected one and disconnects the previous one on
     * a separate thread. Removing this listener from the old server first keeps its disconnect
     * from being handled here as a lost connection that would call connect().
     */
    private void updateCurrentServer(Server server, int serverIndex) {
        logger.info("OpcDaClient: 更新当前连接的服务器, {}",
                serverGroup.getServer(serverIndex).getServerIdentifier());
        CurrentServer currentServer = this.currentServer.getAndSet(
                new CurrentServer(server, serverGroup.getServer(serverIndex), serverIndex));
        if (currentServer != null) {
            currentServer.server.removeStateListener(this);
            destroyServer(currentServer);
        }

        // 如果当前连接的不是主服务器且需要恢复到主服务器, 开启一个新线程, 不断地检测主服务器是否可用
        // 如果主服务器可用, 则切换到主服务器
        if (ConnectType.AUTO.equals(serverGroup.getConnectType())
                && !currentIsMaster()
                && serverGroup.isRecoveryToMaster()) {
            List<OpcServerConfig> masterServers = getMasterServers();
            if (!CollectionUtils.isEmpty(masterServers)) {

                if (checkMasterThread != null) {
                    checkMasterThread.interrupt();
                }

                checkMasterThread = new Thread(this::checkIfMasterAvailable, "OpcDaClient-CheckMaster");
                checkMasterThread.setDaemon(true);
                checkMasterThread.start();
            } else {
                logger.warn("OpcDaClient: 当前连接服务器不是主服务器, recoveryToMaster=true, 但所有 OPC 服务器均未设置为主服务器");
            }
        }

        // The listener is registered only after currentServer points at the new entry, because
        // subscribe() and connectionStateChanged read the server from currentServer.
        server.addStateListener(this);
    }

    /**
     * Cycles through the whole list and tries only entries marked master; non-master entries are
     * skipped without delay, and a failed master attempt waits 5000 ms before moving on. The loop
     * ends on the first master that connects, on an interrupt during the wait, or when running
     * turns false.
     */
    private void checkIfMasterAvailable() {
        int index = -1;
        int size = serverGroup.getServers().size();
        Server server = null;

        while (running.get()) {
            // 获取下一个主服务器
            index = ++index % size;
            OpcServerConfig config = serverGroup.getServer(index);
            if (config.isMaster()) {

                String serverIdentifier = config.getServerIdentifier();
                logger.info("OpcDaClient: 检测主服务器是否可用, {}", serverIdentifier);

                try {
                    ConnectionInformation conn = OpcUtils.createConnectionInfo(config);
                    logger.info("OpcDaClient: 检测主服务器是否可用, {}, 已获取连接信息, {}", serverIdentifier, formatConnectionInfo(conn));
                    server = new Server(conn, scheduler);
                    server.connect();
                    logger.info("OpcDaClient: 主服务器可用, {}", serverIdentifier);
                    break;
                } catch (AlreadyConnectedException e) {
                    logger.info("OpcDaClient: 当前已连接到服务器, {}", serverIdentifier);
                    break;
                } catch (UnknownHostException e) {
                    logger.warn("OpcDaClient: 未知的服务器主机, {}", serverIdentifier, e);
                } catch (Exception e) {
                    logger.warn("OpcDaClient: 检测主服务器是否可用异常, {}", serverIdentifier, e);

                    try {
                        TimeUnit.MILLISECONDS.sleep(5000);
                    } catch (InterruptedException ex) {
                        logger.info("OpcDaClient: 检测主服务器是否可用线程被中断");
                        return;
                    }
                }
            }
        }

        // 检测期间客户端已停止, 不再切换, 并断开检测时建立的连接
        if (!running.get()) {
            if (server != null) {
                server.disconnect();
            }
            return;
        }

        // index still holds the master that connected, so the config and the server passed on
        // match.
        OpcServerConfig config = serverGroup.getServer(index);
        logger.info("OpcDaClient: 主服务器可用, 切换到主服务器, {}", config.getServerIdentifier());

        updateCurrentServer(server, index);
    }

    /**
     * Builds a log line from the connection settings with the password replaced by a placeholder,
     * so it never reaches the log.
     */
    private String formatConnectionInfo(ConnectionInformation conn) {
        return String.format(
                "host=%s, domain=%s, user=%s, password=<Password>, progId=%s, clsId=%s",
                conn.getHost(),
                conn.getDomain(),
                conn.getUser(),
                conn.getProgId(),
                conn.getClsid()
        );
    }

    /**
     * Tries servers one after another via getNextServer, waiting retryIntervalMs between failures,
     * until one connects or the thread is interrupted during the wait. Each failure stores a
     * message with the host and exception text in connectFailureInfo.
     */
    private void connectTask() {
        logger.info("OpcDaClient: 连接服务器线程已启动");

        long retryIntervalMs = 5000;
        Server server = null;

        while (true) {
            OpcServerConfig current = getNextServer();

            logger.info("OpcDaClient: 连接服务器, {}", current.getServerIdentifier());

            try {
                ConnectionInformation conn = OpcUtils.createConnectionInfo(current);
                logger.info("OpcDaClient: 连接服务器, {}, 已获取连接信息, {}", current.getServerIdentifier(), formatConnectionInfo(conn));
                server = new Server(conn, scheduler);
                server.connect();
                logger.info("OpcDaClient: 已连接到服务器, {}", current.getServerIdentifier());
                break;
            } catch (AlreadyConnectedException e) {
                logger.info("OpcDaClient: 当前已连接到服务器, {}", current.getServerIdentifier());
                break;
            } catch (UnknownHostException e) {
                logger.error("OpcDaClient: 未知的服务器主机, {}", current.getServerIdentifier(), e);
                connectFailureInfo.set(
                        String.format("连接服务器 '%s' 失败, 未知的服务器主机地址, %s",
                                current.getHost(),
                                e.getMessage())
                );
            } catch (Exception e) {
                logger.error("OpcDaClient: 连接服务器异常, {}", current.getServerIdentifier(), e);
                connectFailureInfo.set(
                        String.format("连接服务器 '%s' 失败, %s",
                                current.getHost(),
                                e.getMessage())
                );
            }

            try {
                TimeUnit.MILLISECONDS.sleep(retryIntervalMs);
            } catch (InterruptedException e) {
                logger.info("OpcDaClient: 连接服务器线程被中断, {}", current.getServerIdentifier());
                return;
            }
        }

        // 连接期间客户端已停止, 断开刚建立的连接
        if (!running.get()) {
            server.disconnect();
            return;
        }

        // Cleared only after success, so callers see the last failure until a server actually
        // connects.
        connectFailureInfo.set(null);
        // connectingServer still holds the index chosen by the last getNextServer call, which is
        // the server that just connected.
        updateCurrentServer(server, connectingServer.get());
    }

    /**
     * Called by the OPC library for the server this object is registered on: a connect starts a
     * subscription, a disconnect while running starts a fresh connect cycle from the next server
     * in the list.
     */
    @Override
    public void connectionStateChanged(boolean connected) {

        logger.info("OpcDaClient: 连接状态发生变化, connected = {}", connected);

        if (connected) {
            logger.info("OpcDaClient: 服务器连接成功, {}", currentServer.get().config.getServerIdentifier());
            subscribe();
        } else {
            if (!running.get()) {
                logger.info("OpcDaClient: 连接断开, running = false");
                return;
            }
            connect();
        }
    }

    /**
     * Builds a fresh field map for every device, starts a CustomSyncAccess on the current server
     * with this object as its callback, and logs and returns on any error, leaving no subscription
     * until the next connected event.
     */
    private void subscribe() {
        logger.info("OpcDaClient: 开始订阅数据");

        Server server = currentServer.get().server;
        try {

            // 自定义同步读监听
            CustomSyncAccess access = new CustomSyncAccess(server, 1000, properties);

            for (Map.Entry<String, Device<Config>> entry : devices.entrySet()) {
                Device<Config> device = entry.getValue();
                access.addDevice(device);


                String prefix = device.getConfig().getSettings().getItemPrefixName();
                // A null prefix becomes empty, and trimming keeps stray spaces from being joined
                // onto item ids.
                prefix = prefix == null ? "" : prefix.trim();

                List<Tag> tags = device.getConfig().getTags();
                deviceFields.put(entry.getKey(), new HashMap<>(tags.size()));

                Map<String, Field<Tag>> fields = deviceFields.get(entry.getKey());
                for (Tag tag : tags) {
                    // Item ids already starting with the prefix are kept as they are. For prefix
                    // "A." the item "T1" is keyed "A.T1" while "A.T1" stays "A.T1"; these keys
                    // must match the ids the server reports in onChange.
                    if (!prefix.isEmpty() && !tag.getItemid().startsWith(prefix)) {
                        fields.put(prefix + tag.getItemid(), new Field<>(tag, null));
                    } else {
                        fields.put(tag.getItemid(), new Field<>(tag, null));
                    }
                }
            }

            access.setCallback(this);
            access.start();
        } catch (Exception e) {
            logger.error("OpcDaClient: 订阅数据点异常", e);
            return;
        }

        logger.info("OpcDaClient: 数据订阅完成");
    }

    @Override
    @SuppressWarnings("all")
    public void onChange(Device<Config> device, Map<Item, ItemState> items) {

        String tableId = device.getTable();
        String deviceId = device.getId();
        String identifier = OpcUtils.getDeviceIdentifier(tableId, deviceId);

        // A missing map means subscribe() has not yet built fields for this device, so the batch
        // is dropped.
        Map<String, Field<Tag>> fields = deviceFields.get(identifier);

        if (fields == null || fields.isEmpty()) {
            logger.warn("数据采集: 未找在设备下找到数据点, table = {}, device = {}", tableId, deviceId);
            return;
        }

        try {
            for (Map.Entry<Item, ItemState> entry : items.entrySet()) {
                String tagId = entry.getKey().getId();

                if (!fields.containsKey(tagId)) {
                    logger.warn("数据采集: 未找在设备下找到数据点, table = {}, device = {}, tagId = {}", tableId, deviceId, tagId);
                    continue;
                }

                if (entry.getValue() == null) {
                    logger.warn(
                            "数据采集: 数据点值为空, table = {}, device = {}, item = {}",
                            tableId, deviceId, tagId);
                    continue;
                }

                ItemState state = entry.getValue();
                // Quality is compared as a short; any value other than 0xC0 leaves the field
                // unchanged.
                if (state.getQuality().shortValue() != 0xC0) {
                    logger.warn(
                            "数据采集: 数据点 quality 不是 Good, table = {}, device = {}, item = {}, state = {}",
                            tableId, deviceId, tagId, state);
                    continue;
                }

                JIVariant value = state.getValue();

                try {
                    Object finalValue = OpcUtils.convertToNativeType(value);

                    if (finalValue == null) {
                        logger.warn(
                                "数据采集: 数据点值转换后为 null, table = {}, device = {}, item = {}, value = {}",
                                tableId, deviceId, tagId, value);
                        continue;
                    }

                    // 如果是数字类型, 判断是否为 Float/Double 的 NaN 或 Infinity
                    if (finalValue instanceof Number) {
                        if (finalValue instanceof Float) {
                            float floatValue = (float) finalValue;
                            if (Float.isNaN(floatValue) || Float.isInfinite(floatValue)) {
                                logger.warn(
                                        "数据采集: 数据点值转换后为 NaN 或 Infinity, table = {}, device = {}, item = {}, value = {}",
                                        tableId, deviceId, tagId, finalValue);
                                continue;
                            }

                        } else if (finalValue instanceof Double) {
                            double doubleValue = (double) finalValue;
                            if (Double.isNaN(doubleValue) || Double.isInfinite(doubleValue)) {
                                logger.warn(
                                        "数据采集: 数据点值转换后为 NaN 或 Infinity, table = {}, device = {}, item = {}, value = {}",
                                        tableId, deviceId, tagId, finalValue);
                                continue;
                            }
                        }
                    }

                    // 更新字段值
                    fields.get(tagId).setValue(finalValue);
                } catch (Exception e) {
                    logger.error(
                            "数据采集: 数据点值转换异常, table = {}, device = {}, tagId = {}, value = {}",
                            tableId, deviceId, tagId, value, e);
                }
            }

            // The map of current values is built only when debug logging is on, sparing the stream
            // work on every callback otherwise.
            if (logger.isDebugEnabled()) {
                logger.debug(
                        "数据采集: table = {}, device = {}, values = {}",
                        tableId, deviceId,
                        fields.entrySet().stream().collect(HashMap::new,
                                (map, entry) -> map.put(entry.getKey(), entry.getValue().getValue()), HashMap::putAll));
            }

            Point point = new Point();
            point.setId(deviceId);
            point.setTable(device.getTable());

            // Copies the field list into a new ArrayList, while the field objects themselves are
            // shared and keep changing on later callbacks.
            point.setFields(new ArrayList<>(fields.values()));
            // The timestamp is the local clock at callback time, not the time reported by the
            // server.
            point.setTime(System.currentTimeMillis());
            point.setFieldTypes(deviceFieldTypes.getOrDefault(identifier, Collections.emptyMap()));

            collector.onCollect(point);
        } catch (Exception e) {
            logger.error("上报数据: table = {}, deviceId = {}", tableId, deviceId, e);
        }
    }


    /**
     * Looks up the fixed write group first and adds it only when findGroup throws
     * UnknownGroupException; synchronized so two concurrent writes cannot both try to add it.
     */
    private synchronized Group getOrCreateGroup(Server server) throws Exception {

        // 1. 查找 group
        try {
            return server.findGroup("talnezoWriteData");
        } catch (UnknownGroupException e) {
            logger.debug("OpcDaClient: 创建 group = talnezoWriteData");
        }

        // 2. 创建 group
        return server.addGroup("talnezoWriteData");
    }

    /**
     * Writes one value to an item on the current server through the shared write group. Fails with
     * IllegalStateException when no server is connected or the item cannot be added; a non-zero
     * error code from the write is only logged, not thrown.
     */
    public void writeData(String itemId, Object value) throws Exception {

        logger.info("OpcDaClient: 写数据点, itemId = {}, value = {}", itemId, value);

        CurrentServer currentServer = this.currentServer.get();
        if (currentServer == null) {
            logger.warn("OpcDaClient: 写数据点失败, 服务器未连接. itemId = {}, value = {}", itemId, value);
            throw new IllegalStateException("与服务器连接尚未建立");
        }

        // The value is converted to a JIVariant before the write; an unsupported type fails here,
        // before any group call.
        JIVariant writeValue = OpcUtils.toJIVariant(value);

        logger.info("OpcDaClient: 写数据点, server = {}, itemId = {}, value = {}",
                currentServer.config.getServerIdentifier(),
                itemId,
                writeValue);

        Group group = getOrCreateGroup(currentServer.server);

        try {
            Item item = group.addItem(itemId);
            Map<Item, Integer> result = group.write(new WriteRequest(item, writeValue));
            // The write result is keyed by the Item instance, so the same item object returned by
            // addItem is used for the lookup.
            int errorCode = result.get(item);

            logger.info("OpcDaClient: 写数据点完成, server = {}, itemId = {}, value = {}, errorCode = {}",
                    currentServer.config.getServerIdentifier(),
                    itemId, writeValue, errorCode);
        } catch (AddFailedException e) {
            logger.error(
                    "OpcDaClient: 写数据点失败, 向 group 中添加数据点失败. server = {}, itemId = {}, value = {}, {}",
                    currentServer.config.getServerIdentifier(), itemId, value, e.getErrors());
            throw new IllegalStateException("向 group 中添加数据点失败");
        }
    }


    /**
     * Ties a connected server to the config and list index it came from, so the three are always
     * swapped together through the one AtomicReference.
     */
    @AllArgsConstructor
    static class CurrentServer {
        // 当前连接的 OPC 服务器
        private final Server server;
        // 当前连接的 OPC 服务器的配置
        private final OpcServerConfig config;
        // 当前连接的 OPC 服务器在 OPC 服务器列表中的索引
        private final int index;

        /**
         * Disconnects the wrapped server; callers catch and log any exception it throws.
         */
        public void destroy() {
            this.server.disconnect();
        }
    }
}
