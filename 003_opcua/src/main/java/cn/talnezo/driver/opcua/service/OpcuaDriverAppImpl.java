/*
 * Turns a model and device configuration into OPC UA client connections, polls each device on a
 * schedule and sends the readings, and routes write commands and HTTP proxy requests to the client
 * that owns the device. start first calls stop, then initialize merges each device's config with
 * its model's, the model's with the driver's, and the driver's with defaults. initialize then
 * groups devices by server settings, splits each group across clients by tag count, registers a
 * DeviceInfo per device, schedules collection and starts the clients. The devices map and clients
 * list are the state shared by run, writeTag and getCurrentServer. stop empties both and drops the
 * scheduler, so the next start rebuilds everything.
 */
package cn.talnezo.driver.opcua.service;

import cn.talnezo.driver.opcua.configuration.OpcuaDriverProperties;
import cn.talnezo.driver.opcua.dto.CurrentServerInfo;
import cn.talnezo.driver.opcua.dto.CurrentServerParams;
import cn.talnezo.driver.opcua.models.Command;
import cn.talnezo.driver.opcua.models.Config;
import cn.talnezo.driver.opcua.models.Op;
import cn.talnezo.driver.opcua.models.OpcServerConfig;
import cn.talnezo.driver.opcua.models.OpcServerGroup;
import cn.talnezo.driver.opcua.models.Settings;
import cn.talnezo.driver.opcua.models.Tag;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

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
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Component
public class OpcuaDriverAppImpl implements DriverApp<DriverSingleConfig<Config>, Command, Tag> {
    private final Logger log = LoggerFactory.getLogger(OpcuaDriverAppImpl.class);
    private final Gson gson = new Gson();
    /**
     * Keyed by the OpcuaUtils identifier of table and device id; filled only by initialize,
     * emptied by stop.
     */
    private final Map<String, DeviceInfo> devices = new HashMap<>();
    private final List<OpcUaClient> clients = new ArrayList<>();
    private final DataSender dataSender;
    private final ScanTagsService scanTagsService;
    private final OpcuaDriverProperties properties;
    private final KeyStoreLoader keyStoreLoader;
    /**
     * Not final because startCollectTasks creates it lazily and stop sets it back to null.
     */
    private ScheduledExecutorService scheduledExecutorService;
    /**
     * Shared by every OpcUaClient this driver creates; its size rules differ from the scheduler's.
     */
    private final ThreadPoolExecutor starterPool;

    public OpcuaDriverAppImpl(
            DataSender dataSender,
            ScanTagsService scanTagsService,
            OpcuaDriverProperties properties,
            KeyStoreLoader keyStoreLoader
    ) {
        this.dataSender = dataSender;
        this.scanTagsService = scanTagsService;
        this.properties = properties;
        this.keyStoreLoader = keyStoreLoader;

        int processors = Runtime.getRuntime().availableProcessors();
        int coreSize = properties.getCorePoolSize();
        int maxSize = properties.getMaxPoolSize();
        // A zero or negative size falls back to the CPU count here, unlike startCollectTasks,
        // where a negative value multiplies it. With 8 CPUs and corePoolSize -2, this pool gets 8
        // core threads and the scheduler gets 16.
        if (coreSize <= 0) {
            coreSize = processors;
        }
        if (maxSize <= 0) {
            maxSize = processors;
        }
        // After the fallbacks, maxSize must be at least coreSize, or the ThreadPoolExecutor
        // constructor throws IllegalArgumentException.
        starterPool = new ThreadPoolExecutor(
                coreSize, maxSize, 60, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(64),
                new ThreadFactory() {
                    private final AtomicInteger counter = new AtomicInteger(0);

                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r);
                        t.setName("OpcUaClient-startTask-" + counter.incrementAndGet());
                        // Daemon threads do not keep the JVM alive once other threads end.
                        t.setDaemon(true);
                        return t;
                    }
                }
        );
        // Replaces the 60 s keep-alive given above; with core timeout allowed, even core threads
        // exit after 5 idle minutes.
        starterPool.setKeepAliveTime(5, TimeUnit.MINUTES);
        starterPool.allowCoreThreadTimeOut(true);
        // When all threads are busy and the 64-slot queue is full, the submitting thread runs the
        // task itself instead of having it rejected.
        starterPool.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
    }

    /**
     * Builds all clients and DeviceInfo entries for one configuration. Devices with no URL or no
     * tags are skipped and never registered, so later commands to them report the device as
     * missing.
     */
    private void initialize(DriverSingleConfig<Config> config) {
        int defaultTagCountPerConn = properties.getTagCountPerConn();
        // Per server group: the devices in it, their summed tag count, and a tag limit that
        // overrides the property default.
        Map<OpcServerGroup, List<Device<Config>>> serverGroupDevices = new HashMap<>();
        Map<OpcServerGroup, Integer> serverGroupTagCounts = new HashMap<>();
        Map<OpcServerGroup, Integer> tagCountPerConnection = new HashMap<>();

        Settings defaultSettings = new Settings();
        // The interval is in seconds; startCollectTasks multiplies it by 1000.
        defaultSettings.setInterval(5.0);
        Config defaultConfig = new Config();
        defaultConfig.setSettings(defaultSettings);

        Config driverConfig = config.getConfig();
        if (driverConfig == null) {
            driverConfig = defaultConfig;
        } else {
            driverConfig.merge(defaultConfig);
        }

        for (DriverSingleConfig.Model<Config> model : config.getTables()) {
            List<Device<Config>> devices = model.getDevices();
            if (devices == null || devices.isEmpty()) {
                log.warn("初始化驱动: 模型无设备, model = {}", model.getId());
                continue;
            }
            Config modelConfig = model.getConfig();
            if (modelConfig == null) {
                modelConfig = driverConfig;
            } else {
                modelConfig.merge(driverConfig);
            }

            for (Device<Config> device : devices) {
                Config deviceConfig = device.getConfig();
                if (deviceConfig == null) {
                    // The model's Config object is stored on the device itself, so later reads of
                    // device.getConfig() never see null. Devices without their own config share
                    // that one object.
                    deviceConfig = modelConfig;
                    device.setConfig(deviceConfig);
                } else {
                    deviceConfig.merge(modelConfig);
                }
                if (!StringUtils.hasText(deviceConfig.getSettings().getEndPointUrl())) {
                    log.warn("设备和所属模型未配置 url, model = {}, device = {}", model.getId(), device.getId());
                    continue;
                }
                if (CollectionUtils.isEmpty(deviceConfig.getTags())) {
                    log.warn("设备未配置数据点, model = {}, device = {}, overWrite = {}", model.getId(), device.getId()
                            , (deviceConfig.getSettings() != null && deviceConfig.getSettings().isOverWrite()));
                    continue;
                }

                // Must happen before DeviceInfo is built, since its identifier and getTableId read
                // the table.
                device.setTable(model.getId());
                int tagCount = deviceConfig.getTags().size();
                // Devices whose settings yield equal OpcServerGroup keys are pooled into the same
                // set of connections.
                OpcServerGroup serverGroup = new OpcServerGroup(deviceConfig.getSettings());

                if (!serverGroupDevices.containsKey(serverGroup)) {
                    serverGroupDevices.put(serverGroup, new ArrayList<>(Collections.singletonList(device)));
                    serverGroupTagCounts.put(serverGroup, tagCount);
                } else {
                    serverGroupDevices.get(serverGroup).add(device);
                    serverGroupTagCounts.put(serverGroup, serverGroupTagCounts.get(serverGroup) + tagCount);
                }
                // If any device in a group asks for a unique connection, the whole group gets an
                // unlimited per-connection limit and therefore a single client.
                if (deviceConfig.getSettings().isUniqueConnection()) {
                    tagCountPerConnection.put(serverGroup, Integer.MAX_VALUE);
                }
            }
        }

        for (Map.Entry<OpcServerGroup, List<Device<Config>>> entry : serverGroupDevices.entrySet()) {
            OpcServerGroup serverGroup = entry.getKey();
            List<Device<Config>> connDevices = entry.getValue();
            int tagCountPerConn = tagCountPerConnection.getOrDefault(entry.getKey(), defaultTagCountPerConn);
            int tagCount = serverGroupTagCounts.get(serverGroup);
            // Ceiling division gives the connection count, then the limit is recomputed so tags
            // spread evenly. Example: 250 tags with a limit of 100 gives connCount 249/100+1 = 3,
            // then a target of 249/3+1 = 84. A default of zero would make this division throw
            // ArithmeticException.
            int connCount = (tagCount - 1) / tagCountPerConn + 1;
            // 尽量均分数据点到每个连接
            tagCountPerConn = (tagCount - 1) / connCount + 1;

            OpcUaClient client = null;
            // Devices are taken in list order and never split, so a client can pass the target.
            // With a target of 84 and devices of 50 tags each, the first client takes two devices
            // (100 tags) before a new one is opened.
            for (Device<Config> device : connDevices) {
                // 按数据点数量分配到不同连接
                if (client == null) {
                    client = new OpcUaClient(starterPool, keyStoreLoader, properties, serverGroup);
                    clients.add(client);
                }

                client.addDevice(device);

                DeviceInfo info = new DeviceInfo(device, client);

                // A later device with the same identifier replaces the earlier entry here, though
                // both were added to a client.
                this.devices.put(info.getIdentifier(), info);

                if (client.getTagCount() >= tagCountPerConn) {
                    client = null;
                }
            }
        }

        // Collection tasks are scheduled before clients start; the first run of each is delayed by
        // 15 s plus its interval.
        startCollectTasks(this.devices.values());

        for (OpcUaClient client : clients) {
            client.start();
            log.info("启动 OpcUaClient: {}, 设备数量: {}, 数据点数量: {}",
                    client.getServerGroup().getIdentifier(), client.getDeviceCount(), client.getTagCount());
        }
    }

    /**
     * The scheduler is created only when absent, and stop nulls it, so every start gets a fresh
     * one.
     */
    private void startCollectTasks(Collection<DeviceInfo> deviceInfos) {
        log.info("创建数据采集任务");

        if (scheduledExecutorService == null) {
            int cpus = Runtime.getRuntime().availableProcessors();
            int coreSize = properties.getCorePoolSize();
            // Zero means one thread per CPU and a negative value is a multiplier: with 4 CPUs, -2
            // gives 8.
            if (coreSize == 0) {
                coreSize = cpus;
            } else if (coreSize < 0) {
                coreSize = cpus * Math.abs(coreSize);
            }
            int maxSize = properties.getMaxPoolSize();
            if (maxSize == 0) {
                maxSize = cpus;
            } else if (maxSize < 0) {
                maxSize = cpus * Math.abs(maxSize);
            }
            scheduledExecutorService = new CustomScheduledThreadPoolExecutor(coreSize, maxSize);
        }

        for (DeviceInfo deviceInfo : deviceInfos) {
            // The int cast truncates: 5.0 s gives 5000 ms and 0.0015 s gives 1 ms. Anything under
            // 0.001 s gives 0, which ScheduledExecutorService rejects with
            // IllegalArgumentException.
            int intervalMs = (int) (deviceInfo.getDevice().getConfig().getSettings().getInterval() * 1000);
            // With a 5 s interval, the first collection runs after 20 s, then every 5 s.
            createScheduleTask(deviceInfo, 15000 + intervalMs, intervalMs);
        }
    }

    /**
     * FIXED_RATE keeps start times on a fixed grid; FIXED_DELAY waits the interval after each run
     * ends. Any other report type fails the whole start.
     */
    private void createScheduleTask(DeviceInfo device, long initialDelay, long interval) {
        switch (properties.getReportType()) {
            case FIXED_RATE:
                scheduledExecutorService.scheduleAtFixedRate(
                        () -> collectData(device),
                        initialDelay, interval, TimeUnit.MILLISECONDS
                );
                break;
            case FIXED_DELAY:
                scheduledExecutorService.scheduleWithFixedDelay(
                        () -> collectData(device),
                        initialDelay, interval, TimeUnit.MILLISECONDS
                );
                break;
            default:
                throw new IllegalArgumentException("未定义的数据上报方式: " + properties.getReportType());
        }
    }

    private void collectData(DeviceInfo device) {
        String tableId = device.getTableId();
        String deviceId = device.getDeviceId();

        log.debug("上报数据: table={}, device={}", tableId, deviceId);
        // Every exception is caught and logged because an exception escaping a periodic task would
        // stop its future runs.
        try {
            Point point = device.getData();
            // No data yet means the run is skipped without sending anything.
            if (point == null) {
                log.debug("上报数据: 未查询到设备数据, table={}, device = {}", tableId, deviceId);
                return;
            }
            if (log.isDebugEnabled()) {
                log.debug("上报数据: table={}, device = {}, point = {}", tableId, deviceId, point);
            }
            dataSender.writePoint(point);
            log.debug("上报数据: 已发送, table={}, device={}", tableId, deviceId);
        } catch (Exception e) {
            log.error("上报数据: 数据上报异常, table={}, deviceId = {}", tableId, deviceId, e);
        }
    }

    /**
     * Checks run in order: the device is registered, clients exist, one client owns the device,
     * its server group is usable, and it has no connect failure. The first failing check throws
     * IllegalStateException, which httpProxy turns into a CurrentServerInfo message. An empty
     * Optional means the client has no current server.
     */
    public Optional<OpcServerConfig> getCurrentServer(String tableId, String deviceId) {
        String identifier = OpcuaUtils.getDeviceIdentifier(tableId, deviceId);

        if (!devices.containsKey(identifier)) {
            throw new IllegalStateException("设备不存在");
        }
        if (clients.isEmpty()) {
            throw new IllegalStateException("连接未建立或已断开");
        }

        // The owner is found by asking each client whether it contains the device, not through
        // DeviceInfo.getClient.
        Optional<OpcUaClient> client = clients.stream()
                .filter(cli -> cli.containsDevice(identifier))
                .findAny();
        if (!client.isPresent()) {
            throw new IllegalStateException("设备不存在");
        }
        OpcServerGroup serverGroup = client.get().getServerGroup();
        if (!serverGroup.isUsable()) {
            throw new IllegalStateException(serverGroup.getErrorMessage());
        }
        Optional<String> connectFailureInfo = client.get().getConnectFailureInfo();
        if (connectFailureInfo.isPresent()) {
            throw new IllegalStateException(connectFailureInfo.get());
        }
        return client.get().getCurrentServer();
    }

    public String getVersion() {
        return "4.0.7";
    }

    @Override
    public synchronized void start(DriverSingleConfig<Config> config) {
        stop();
        log.info("启动驱动");
        if (log.isDebugEnabled()) {
            log.debug("启动驱动: 模型及设备信息, {}", config);
        }
        initialize(config);
        log.info("启动驱动: 完成");
    }

    public synchronized void stop() {
        // shutdown does not interrupt a collection already running.
        if (scheduledExecutorService != null && !scheduledExecutorService.isShutdown()) {
            scheduledExecutorService.shutdown();
        }
        if (!clients.isEmpty()) {
            // Copied because clients is cleared below while the stop thread still iterates.
            List<OpcUaClient> allClients = new ArrayList<>(clients);
            // Clients are stopped on a separate daemon thread, so stop returns at once. A failing
            // client does not prevent the rest from stopping, and old clients may still be
            // stopping while a new start builds new ones.
            Thread stopTask = new Thread(() -> {
                for (OpcUaClient client : allClients) {
                    try {
                        client.stop();
                    } catch (Exception ignore) {
                    }
                }
            });
            stopTask.setName("stop-opcua-client");
            stopTask.setDaemon(true);
            stopTask.start();
        }
        devices.clear();
        clients.clear();
        scheduledExecutorService = null;
    }

    /**
     * Looks up the device and fills op values from the command's params. It writes the ops through
     * the device's client and records the outcome both as a RunLog with the command's serial
     * number and as a device log. It returns the message that was logged.
     */
    public Object run(Cmd<Command> cmd) {
        log.info("下发指令: {}", cmd);

        String tableId = cmd.getModelId();
        String deviceId = cmd.getDeviceId();
        String deviceIdentifier = OpcuaUtils.getDeviceIdentifier(tableId, deviceId);

        log.debug("下发指令: table={}, device={}, command={}", tableId, deviceId, cmd);

        Command command = cmd.getCommand();
        DeviceInfo device = devices.get(deviceIdentifier);

        if (device == null) {
            dataSender.writeRunLog(new RunLog(cmd.getSerialNo(), "DEVICE_NOT_EXIST", System.currentTimeMillis(), "设备不存在: " + deviceId));
            dataSender.logWarn(tableId, deviceId, "设备不存在");
            return "设备不存在";
        }
        // Each op whose param name is a key in params takes that value, changing the command's ops
        // in place. For example, params {speed: 10} sets the op whose param is "speed" to 10; ops
        // without a matching key keep their value.
        if (null != command.getParams()) {
            command.getOps().forEach(op -> {
                if (command.getParams().containsKey(op.getParam())) {
                    op.setValue(command.getParams().get(op.getParam()));
                }
            });
        }

        boolean success = true;
        String message = "指令执行成功";
        OpcUaClient client = device.getClient();
        try {
            client.writeOps(device.getDevice(), command.getOps());
        } catch (Exception e) {
            success = false;
            message = e.getMessage();
            log.error("下发指令: 失败, table={}, device={}, command={}", tableId, deviceId, command, e);
        }

        dataSender.writeRunLog(new RunLog(cmd.getSerialNo(), success ? "OK" : "FAILURE", System.currentTimeMillis(), message));
        if (success) {
            dataSender.logInfo(tableId, deviceId, String.format("指令执行成功: %s", message));
        } else {
            dataSender.logError(tableId, deviceId, String.format("指令执行失败: %s", message));
        }

        return message;
    }

    /**
     * Batch commands are never executed; the same message is always returned.
     */
    public Object batchRun(BatchCmd<Command> cmd) {
        return "不支持批量执行指令";
    }

    public Object writeTag(Cmd<Tag> cmd) {
        log.info("下发指令: {}", cmd);

        String tableId = cmd.getModelId();
        String deviceId = cmd.getDeviceId();
        String deviceIdentifier = OpcuaUtils.getDeviceIdentifier(tableId, deviceId);

        log.debug("下发指令: table={}, device={}, command={}", tableId, deviceId, cmd);

        Tag tag = cmd.getCommand();
        // Checked before the device lookup, so a tag without a data type returns without writing a
        // RunLog.
        if (!StringUtils.hasText(tag.getDataType())) {
            dataSender.logWarn(tableId, deviceId, "数据点未配置数据类型");
            return "数据点未配置数据类型";
        }

        DeviceInfo deviceInfo = devices.get(deviceIdentifier);
        if (deviceInfo == null) {
            dataSender.writeRunLog(new RunLog(cmd.getSerialNo(), "DEVICE_NOT_EXIST", System.currentTimeMillis(), "设备不存在: " + deviceId));
            dataSender.logWarn(tableId, deviceId, "设备不存在");
            return "设备不存在";
        }

        Device<Config> device = deviceInfo.getDevice();
        String prefix = device.getConfig().getSettings().getItemPrefix();
        // The device's item prefix is prepended unless already present: with prefix "A.", "temp"
        // becomes "A.temp" and "A.temp" stays unchanged. The tag object is changed in place.
        if (StringUtils.hasText(prefix) && !tag.getIdentifier().startsWith(prefix)) {
            tag.setIdentifier(prefix + tag.getIdentifier());
        }

        boolean success = true;
        String message = "数据点写入成功";
        OpcUaClient client = deviceInfo.getClient();
        try {
            // The tag is written as a single Op through the same path run uses.
            client.writeOps(device, Collections.singletonList(new Op(
                    tag.getIdentifier(), tag.getIdType(), null, tag.getDataType(), tag.getNamespaceIndex(), tag.getParams()
            )));
        } catch (Exception e) {
            success = false;
            message = e.getMessage();
            log.error("下发指令: 失败, table={}, device = {}, tag = {}", tableId, deviceId, tag, e);
        }

        dataSender.writeRunLog(new RunLog(cmd.getSerialNo(), success ? "OK" : "FAILURE", System.currentTimeMillis(), message));
        if (success) {
            dataSender.logInfo(tableId, deviceId, String.format("写数据点成功: %s", message));
        } else {
            dataSender.logError(tableId, deviceId, String.format("写数据点失败: %s", message));
        }

        return message;
    }

    public String schema() {
        try (InputStream stream = this.getClass().getResourceAsStream("/schema.js")) {
            if (stream == null) {
                // A missing resource raises IOException, which the catch below turns into a null
                // return.
                throw new IOException("未找到驱动配置文件");
            }
            // available() is used as the full resource size, and reading goes on until that many
            // bytes have come or the stream ends.
            byte[] data = new byte[stream.available()];
            int n = stream.readNBytes(data, 0, data.length);
            // A short read throws IllegalStateException, which the IOException catch does not
            // handle, so it reaches the caller.
            if (n != data.length) {
                log.error("读取驱动配置: 数据不完整, 期望长度: {}, 实际长度: {}, {}", data.length, n, new String(data, StandardCharsets.UTF_8));
                throw new IllegalStateException("读取驱动配置文件异常, 数据不完整");
            }
            return new String(data, StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("读取 schema.js 文件异常", e);
            return null;
        }
    }

    /**
     * Dispatches on requestType: "scanTags" goes to ScanTagsService, "currentServer" reports the
     * server a device is connected to, and anything else throws IllegalArgumentException.
     */
    public Object httpProxy(String requestType, Map<String, List<String>> headers, byte[] data) {
        if ("scanTags".equals(requestType)) {
            return scanTagsService.scanTags(headers, data);
        }
        if ("currentServer".equals(requestType)) {
            String paramsStr = new String(data, StandardCharsets.UTF_8);
            try {
                // Gson returns null for an empty body, and the resulting NullPointerException
                // falls to the last catch.
                CurrentServerParams params = gson.fromJson(paramsStr, CurrentServerParams.class);
                if (!StringUtils.hasText(params.getTableId()) || !StringUtils.hasText(params.getDeviceId())) {
                    log.warn("请求当前连接服务器: 无效的请求参数, {}", params);
                    throw new IllegalArgumentException("无效的请求参数, tableId 和 deviceId 为必填项");
                }
                Optional<OpcServerConfig> server = this.getCurrentServer(params.getTableId(), params.getDeviceId());
                return server.map(CurrentServerInfo::new)
                        .orElseGet(() -> new CurrentServerInfo("设备未连接到服务器"));
            } catch (JsonSyntaxException e) {
                log.error("请求当前连接服务器: {}", paramsStr, e);
                throw new IllegalStateException("解析请求参数失败: " + e.getMessage());
            } catch (IllegalArgumentException e) {
                throw e;
            } catch (Exception e) {
                return new CurrentServerInfo(e.getMessage());
            }
        }
        throw new IllegalArgumentException("不支持的请求类型: " + requestType);
    }

    /**
     * Always true; httpProxy accepts only the two request types it checks.
     */
    public boolean supportHttpProxy() {
        return true;
    }
}
