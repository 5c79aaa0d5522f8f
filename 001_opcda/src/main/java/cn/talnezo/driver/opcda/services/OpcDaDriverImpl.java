/*
 * Runs an OPC DA collection driver. start() merges the instance, model and device configuration,
 * groups devices by the OPC server settings they resolve to, and spreads each group's devices over
 * OpcDaClient connections sized by a tag-count limit, starting every client at the end. The
 * devices map (table plus device id to owning client) and the clients list are filled by
 * initialize() and emptied by stop(). start() always calls stop() first, so a restart drops all
 * earlier clients. Commands and tag writes look up a device in that map, write through its client
 * and report the result as a RunLog through the DataSender, which also receives collected points
 * via onCollect().
 */
package cn.talnezo.driver.opcda.services;

import cn.talnezo.driver.opcda.configuration.OpcdaDriverProperties;
import cn.talnezo.driver.opcda.models.Command;
import cn.talnezo.driver.opcda.models.Config;
import cn.talnezo.driver.opcda.models.Op;
import cn.talnezo.driver.opcda.models.OpcServerConfig;
import cn.talnezo.driver.opcda.models.OpcServerGroup;
import cn.talnezo.driver.opcda.models.Settings;
import cn.talnezo.driver.opcda.models.Tag;

import com.google.gson.Gson;

import io.github.talnezo.sdk.driver.DriverApp;
import io.github.talnezo.sdk.driver.config.Device;
import io.github.talnezo.sdk.driver.config.DriverSingleConfig;
import io.github.talnezo.sdk.driver.data.DataSender;
import io.github.talnezo.sdk.driver.listener.BatchCmd;
import io.github.talnezo.sdk.driver.listener.Cmd;
import io.github.talnezo.sdk.driver.model.Point;
import io.github.talnezo.sdk.driver.model.RunLog;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class OpcDaDriverImpl implements DriverApp<DriverSingleConfig<Config>, Command, Tag>, DeviceDataCollector {

    private final Logger log = LoggerFactory.getLogger(OpcDaDriverImpl.class);
    private final Gson gson = new Gson();
    private final OpcdaDriverProperties properties;
    private final DataSender dataSender;
    /**
     * Keyed by OpcUtils.getDeviceIdentifier(table, device id). Each entry ties a device to the
     * client that holds it. It is filled only by initialize(), read by the command methods and
     * getCurrentServer(), and cleared in stop().
     */
    private final Map<String, DeviceInfo> devices = new HashMap<>();
    /**
     * Holds clients in creation order. Each one is started at the end of initialize(), and the
     * list is cleared in stop().
     */
    private final List<OpcDaClient> clients = new ArrayList<>();
    private final ScheduledThreadPoolExecutor threadPool;

    public OpcDaDriverImpl(OpcdaDriverProperties properties, DataSender dataSender) {
        this.properties = properties;
        this.dataSender = dataSender;
        final OpcdaDriverProperties.Pool pool = properties.getPool();
        final int processors = Runtime.getRuntime().availableProcessors();
        // Pool sizes of zero or less fall back to the number of available processors, and the
        // maximum is never below the core size.
        final int core = pool.getCore() <= 0 ? processors : pool.getCore();
        // Example: with 8 processors, pool core 0 and maxSize 4, core becomes 8 and maxPoolSize
        // becomes max(8, 4) = 8.
        final int maxPoolSize = Math.max(core, pool.getMaxSize() <= 0 ? processors : pool.getMaxSize());
        this.threadPool = createThreadPool(core, maxPoolSize);
        // This is a JVM-wide system property, so the connect timeout in milliseconds is seen by
        // every component in the process that reads it, not just this driver.
        System.setProperty("rpc.socketTimeout", String.valueOf(properties.getConnectTimeout().toMillis()));
    }

    /**
     * Core threads may also time out after five idle minutes. A rejected task is logged and then
     * run on the submitting thread by CallerRunsPolicy, which discards the task instead if the
     * executor has already been shut down.
     */
    private ScheduledThreadPoolExecutor createThreadPool(int core, int maxPoolSize) {
        final ScheduledThreadPoolExecutor threadPool = new ScheduledThreadPoolExecutor(core);
        threadPool.setMaximumPoolSize(maxPoolSize);
        threadPool.setKeepAliveTime(5, TimeUnit.MINUTES);
        threadPool.allowCoreThreadTimeOut(true);
        threadPool.setThreadFactory(new ThreadFactoryImpl());
        threadPool.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
                log.warn("警告: 提交任务到线程池失败, 由调用者执行. 如果频繁出现该警告, 可通过调大 opcda.pool.core 和 opcda.pool.maxSize 参数解决");
                super.rejectedExecution(r, e);
            }
        });
        return threadPool;
    }

    /**
     * The checks run in order: device registered, any client present, a client owning the device,
     * server group usable, no recorded connect failure. Each failure throws IllegalStateException
     * with its message. The result is whatever the owning client reports, which may be empty.
     */
    public Optional<OpcServerConfig> getCurrentServer(final String tableId, final String deviceId) {
        final String identifier = OpcUtils.getDeviceIdentifier(tableId, deviceId);
        if (!devices.containsKey(identifier)) {
            throw new IllegalStateException("设备不存在");
        }
        if (clients.isEmpty()) {
            throw new IllegalStateException("连接未建立或已断开");
        }
        final Optional<OpcDaClient> client = clients.stream().filter(cli -> cli.containsDevice(identifier)).findAny();
        if (client.isPresent()) {
            final OpcServerGroup serverGroup = client.get().getServerGroup();
            if (!serverGroup.isUsable()) {
                throw new IllegalStateException(serverGroup.getErrorMessage());
            }
            final Optional<String> connectFailureInfo = client.get().getConnectFailureInfo();
            if (connectFailureInfo.isPresent()) {
                throw new IllegalStateException(connectFailureInfo.get());
            }
            return client.get().getCurrentServer();
        }
        // Reached when the device is in the map but no client claims it.
        throw new IllegalStateException("设备不存在");
    }

    private void initialize(final DriverSingleConfig<Config> driverConfig) {
        final int defaultTagCountPerConnection = properties.getTagsPerConnection();
        final Map<OpcServerGroup, List<Device<Config>>> groupDevices = new HashMap<>();
        final Map<OpcServerGroup, Integer> groupTagCount = new HashMap<>();
        final Map<OpcServerGroup, Integer> groupTagCountPerConnection = new HashMap<>();
        // 1. 合并配置
        final Settings defaultSettings = new Settings();
        defaultSettings.setInterval(5D);
        defaultSettings.setServers(Collections.emptyList());
        Config defaultConfig = new Config();
        defaultConfig.setSettings(defaultSettings);
        // Precedence runs from device to model to instance to built-in default. Each level merges
        // the level above it into itself. A missing level reuses the parent's Config object itself
        // rather than a copy.
        Config instanceConfig = driverConfig.getConfig();  // 1.1. 驱动实例配置
        if (instanceConfig == null) {
            instanceConfig = defaultConfig;
        } else {
            instanceConfig.merge(defaultConfig);
        }
        Config modelConfig;  // 1.2. 模型配置
        Config deviceConfig;  // 1.3. 设备配置
        for (final DriverSingleConfig.Model<Config> model : driverConfig.getTables()) {
            if (CollectionUtils.isEmpty(model.getDevices())) {
                continue;
            }
            modelConfig = model.getConfig();
            if (modelConfig == null) {
                modelConfig = instanceConfig;
            } else {
                modelConfig.merge(instanceConfig);
            }
            for (final Device<Config> device : model.getDevices()) {
                deviceConfig = device.getConfig();
                if (deviceConfig == null) {
                    deviceConfig = modelConfig;
                    // The device keeps this reference because writeTag() later reads
                    // device.getConfig().getSettings() for the item prefix.
                    device.setConfig(deviceConfig);
                } else {
                    deviceConfig.merge(modelConfig);
                }
                if (deviceConfig.getSettings() == null) {
                    log.warn("驱动实例、模型和设备都没有设置驱动配置: device = {}, model = {}, overWrite = {}",
                            device.getId(), model.getId(), deviceConfig.getSettings() != null && deviceConfig.getSettings().isOverWrite());
                    continue;
                }
                // The table must be set before the identifier is built from device.getTable() when
                // devices are registered below. Devices skipped above never get it.
                device.setTable(model.getId());
                if (CollectionUtils.isEmpty(deviceConfig.getTags())) {
                    log.warn("设备没有配置数据采集点: device = {}, model = {}, overWrite = {}",
                            device.getId(), model.getId(), deviceConfig.getSettings() != null && deviceConfig.getSettings().isOverWrite());
                    continue;
                }
                int tagCountPerConnection = deviceConfig.getSettings().getTagCountPerConnection();
                // A non-positive per-device limit falls back to opcda's tagsPerConnection
                // property.
                tagCountPerConnection = tagCountPerConnection <= 0 ? defaultTagCountPerConnection : tagCountPerConnection;
                // The group is a HashMap key, so devices whose settings give equal OpcServerGroup
                // objects (by its equals/hashCode) share the same connections and tag totals.
                final OpcServerGroup serverGroup = new OpcServerGroup(deviceConfig.getSettings());
                if (groupDevices.containsKey(serverGroup)) {
                    groupDevices.get(serverGroup).add(device);
                    groupTagCount.put(serverGroup, groupTagCount.get(serverGroup) + deviceConfig.getTags().size());
                } else {
                    groupDevices.put(serverGroup, new ArrayList<>(Collections.singletonList(device)));
                    groupTagCount.put(serverGroup, deviceConfig.getTags().size());
                }
                // Once any device in a group asks for a unique connection, the group's limit is
                // Integer.MAX_VALUE. The check below never replaces that value, because MAX_VALUE
                // is never less than a limit. Otherwise the largest positive limit among the
                // group's devices wins.
                if (deviceConfig.getSettings().isUniqueConnection()) {
                    groupTagCountPerConnection.put(serverGroup, Integer.MAX_VALUE);
                } else {
                    if (tagCountPerConnection > 0 && (!groupTagCountPerConnection.containsKey(serverGroup) || groupTagCountPerConnection.get(serverGroup) < tagCountPerConnection)) {
                        groupTagCountPerConnection.put(serverGroup, tagCountPerConnection);
                    }
                }
            }
        }
        if (groupDevices.isEmpty()) {
            log.warn("所有设备均无效");
            return;
        }
        for (final Map.Entry<OpcServerGroup, List<Device<Config>>> entry: groupDevices.entrySet()) {
            final OpcServerGroup serverGroup = entry.getKey();
            final List<Device<Config>> devices = entry.getValue();
            if (serverGroup.isEmpty()) {
                final List<String> deviceIds = devices.stream().map(Device::getId).collect(Collectors.toList());
                log.warn("设备或模型没有配置 OPC 服务器, devices = {}", deviceIds);
                continue;
            }
            final int tagCount = groupTagCount.get(serverGroup);
            final int tagCountPerConnection = groupTagCountPerConnection.getOrDefault(serverGroup, defaultTagCountPerConnection);
            // clientCount is the ceiling of tagCount / limit, and tagCountPerClient spreads the
            // tags evenly. Example: 250 tags with a limit of 100 give (249/100)+1 = 3 clients and
            // (249/3)+1 = 84 tags per client. With MAX_VALUE the group gets 1 client holding all
            // 250 tags.
            final int clientCount = (tagCount - 1) / tagCountPerConnection + 1;
            final int tagCountPerClient = (tagCount - 1) / clientCount + 1;
            OpcDaClient client = new OpcDaClient(properties, null, serverGroup, this);
            clients.add(client);
            // Devices are never split, so a client can pass tagCountPerClient. A fresh client is
            // opened right after the device that makes the current one reach the threshold.
            for (final Device<Config> device : devices) {
                client.addDevice(device);
                this.devices.put(OpcUtils.getDeviceIdentifier(device.getTable(), device.getId()), new DeviceInfo(device, client));
                if (client.getTagCount() >= tagCountPerClient) {
                    client = new OpcDaClient(properties, null, serverGroup, this);
                    clients.add(client);
                }
            }
        }
        // Clients start only after every group is built, so a configuration error above leaves
        // none running.
        for (final OpcDaClient client: clients) {
            client.start();
        }
    }

    @Override
    public void start(DriverSingleConfig<Config> driverConfig) {
        if (log.isDebugEnabled()) {
            log.debug("启动驱动: config = {}", driverConfig);
        }
        // Clears any previous run. On failure, stop() runs again to discard partly built clients,
        // and the cause is rethrown wrapped in a RuntimeException.
        stop();
        log.info("启动驱动: 启动中");
        try {
            initialize(driverConfig);
            log.info("启动驱动: 已启动");
        } catch (Exception e) {
            log.error("启动驱动: 失败", e);
            stop();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void stop() {
        log.info("停止 opcda 驱动");
        log.info("停止设备数据采集");
        // Clients are stopped on a daemon thread over a copy, so stop() does not wait for them,
        // and clearing the list below cannot disturb that loop.
        final List<OpcDaClient> copiedClients = new ArrayList<>(clients);
        final Thread stopThread = new Thread(() -> {
            for (OpcDaClient client: copiedClients) {
                client.stop();
            }
        });
        stopThread.setName("stop-thread");
        stopThread.setDaemon(true);
        stopThread.start();
        log.info("关闭线程池");
        try {
            threadPool.shutdown();
            // Pending tasks get up to 30 seconds. After that, or on interrupt, shutdownNow()
            // cancels them.
            if(!threadPool.awaitTermination(30, TimeUnit.SECONDS)) {
                threadPool.shutdownNow();
            }
        } catch (InterruptedException e) {
            threadPool.shutdownNow();
        }
        log.info("线程池已关闭");
        clients.clear();
        devices.clear();
        log.info("opcda 驱动已停止");
    }

    @Override
    public Object run(Cmd<Command> cmd) {
        log.info("下发指令: {}", cmd);
        String tableId = cmd.getModelId();
        String deviceId = cmd.getDeviceId();
        Command command = cmd.getCommand();
        log.debug("下发指令: table={}, device={}, command={}", tableId, deviceId, command);
        DeviceInfo deviceInfo = devices.get(OpcUtils.getDeviceIdentifier(tableId, deviceId));
        if (deviceInfo == null) {
            log.warn("下发指令: 设备不存在, table={}, device={}, command={}", tableId, deviceId, command);
            dataSender.writeRunLog(new RunLog(cmd.getSerialNo(), "DEVICE_NOT_EXIST", System.currentTimeMillis(), "设备不存在: " + deviceId));
            return "设备不存在";
        }

        // Each op whose param name is a key of params takes that value. Example: params {"sp": 42}
        // and op {param "sp", itemid "A"} write 42 to item A. Only the first op is written.
        if (null != command.getParams()) {
            command.getOps().forEach(op -> {
                if (command.getParams().containsKey(op.getParam())) {
                    op.setValue(command.getParams().get(op.getParam()));
                }
            });
        }

        Op op = command.getOps().get(0);
        boolean success = true;
        String message = "指令执行成功";
        try {
            // On failure, the exception message becomes both the returned text and the FAILURE run
            // log message.
            deviceInfo.getClient().writeData(op.getItemid(), op.getValue());
        } catch (Exception e) {
            success = false;
            message = e.getMessage();
            log.error("下发指令: 失败,  table={}, device={}, command={}", tableId, deviceId, command, e);
        }
        dataSender.writeRunLog(new RunLog(cmd.getSerialNo(), success ? "OK" : "FAILURE", System.currentTimeMillis(), message));
        return message;
    }

    @Override
    public Object batchRun(BatchCmd<Command> cmd) {
        log.info("批量下发指令: {}", cmd);
        String tableId = cmd.getModelId();
        Command command = cmd.getCommand();
        log.debug("下发指令: table={}, devices={}, command={}", tableId, cmd.getDeviceIds(), command);
        List<String> successfulDevices = new ArrayList<>();
        Map<String, String> failureDevices = new HashMap<>();
        for (final String deviceId: cmd.getDeviceIds()) {
            DeviceInfo deviceInfo = devices.get(OpcUtils.getDeviceIdentifier(tableId, deviceId));
            if (deviceInfo == null) {
                log.warn("批量下发指令: 设备不存在, table = {}, device = {}, command = {}", tableId, deviceId, command);
                dataSender.writeRunLog(new RunLog(cmd.getSerialNo(), "DEVICE_NOT_EXIST", System.currentTimeMillis(), "设备不存在: " + deviceId));
                continue;
            }
            // The substitution mutates the shared command's ops on every pass. Because it always
            // sets the same values, repeating it per device gives the same result.
            if (null != command.getParams()) {
                command.getOps().forEach(op -> {
                    if (command.getParams().containsKey(op.getParam())) {
                        op.setValue(command.getParams().get(op.getParam()));
                    }
                });
            }
            Op op = command.getOps().get(0);
            try {
                deviceInfo.getClient().writeData(op.getItemid(), op.getValue());
                successfulDevices.add(deviceId);
            } catch (Exception e) {
                log.error("批量下发指令: 失败, table = {}, device = {}, {}", tableId, deviceId, command, e);
                failureDevices.put(deviceId, e.getMessage());
            }
        }
        // The result is JSON such as {"successDevices":["d1"],"failureDevices":{"d2":"message"}}.
        // The single summary run log is marked OK even when some devices failed.
        Map<String, Object> result = new HashMap<>(2);
        result.put("successDevices", successfulDevices);
        result.put("failureDevices", failureDevices);
        final String message = gson.toJson(result);
        dataSender.writeRunLog(new RunLog(cmd.getSerialNo(), "OK", System.currentTimeMillis(), message));
        return message;
    }

    @Override
    public Object writeTag(Cmd<Tag> cmd) {
        log.info("writeTag: {}", cmd);
        String tableId = cmd.getModelId();
        String deviceId = cmd.getDeviceId();
        Tag tag = cmd.getCommand();
        log.debug("writeTag: table={}, device={}, tag={}", tableId, deviceId, tag);
        DeviceInfo deviceInfo = devices.get(OpcUtils.getDeviceIdentifier(tableId, deviceId));
        if (deviceInfo == null) {
            log.error("写数据点: 设备不存在, table={}, device = {}, tag = {}", tableId, deviceId, tag);
            dataSender.writeRunLog(new RunLog(cmd.getSerialNo(), "DEVICE_NOT_EXIST", System.currentTimeMillis(), "设备不存在: " + deviceId));
            return "设备不存在";
        }
        // Every device in the map reached registration with non-null settings, so
        // getConfig().getSettings() is available here.
        final Device<Config> device = deviceInfo.getDevice();
        String prefix = device.getConfig().getSettings().getItemPrefixName();
        prefix = (prefix == null) ? "" : prefix.trim();
        // The trimmed prefix is added unless the item id already starts with it. Example: with
        // prefix "Channel1.", item "Tag1" becomes "Channel1.Tag1", and "Channel1.Tag1" stays
        // unchanged. The tag's params are written as the value.
        if (!prefix.isEmpty() && !tag.getItemid().startsWith(prefix)) {
            tag.setItemid(prefix + tag.getItemid());
        }

        boolean success = true;
        String message = "指令执行成功";
        try {
            deviceInfo.getClient().writeData(tag.getItemid(), tag.getParams());
        } catch (Exception e) {
            success = false;
            message = e.getMessage();
            log.error("writeTag: 失败, table={}, device={}, tag={}", tableId, deviceId, tag, e);
        }
        dataSender.writeRunLog(new RunLog(cmd.getSerialNo(), success ? "OK" : "FAILURE", System.currentTimeMillis(), message));
        return message;
    }

    @Override
    public String schema() {
        // The schema is read from the classpath root. A missing resource and any read error both
        // surface as IllegalStateException.
        try (final InputStream is = getClass().getResourceAsStream("/schema.js")) {
            if (is == null) {
                throw new IOException("未找到驱动配置文件");
            } else {
                // available() is taken as the full resource length, and reading goes on until that
                // many bytes have come or the stream ends.
                byte[] data = new byte[is.available()];
                int n = is.readNBytes(data, 0, data.length);
                // On a short read, the partly filled buffer is logged before failing.
                if (n != data.length) {
                    log.error("读取驱动配置: 数据不完整, 期望长度: {}, 实际长度: {}, {}", data.length, n, new String(data, StandardCharsets.UTF_8));
                    throw new IllegalStateException("读取驱动配置文件异常, 数据不完整");
                } else {
                    return new String(data, StandardCharsets.UTF_8);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("读取驱动配置文件异常", e);
        }
    }

    @Override
    public void onCollect(final Point point) {
        // Values are formatted only when debug logging is on. Fields without a value are logged as
        // null, and of two fields sharing a tag id the later one is shown.
        if (log.isDebugEnabled() && dataSender.isRunning()) {
            log.debug("上报数据: Device[{}], {}", point.getId(), point.getFields().stream().collect(HashMap::new, (map, f) -> map.put(f.getTag().getId(), f.getValue()), HashMap::putAll));
        }
        // With the sender stopped, the point is dropped after a warning. Send errors are logged
        // and not rethrown, so the calling collector keeps running.
        if (!dataSender.isRunning()) {
            log.warn("上报数据: device = {}, {}", point.getId(), point.getFields().stream().collect(HashMap::new, (map, f) -> map.put(f.getTag().getId(), f.getValue()), HashMap::putAll));
            return;
        }
        try {
            dataSender.writePoint(point);
        } catch (Exception e) {
            log.error("上报数据异常: ", e);
        }
    }

}
