/*
 * Runs the OPC DA driver's lifecycle and routes commands to the right server connection. start
 * stops any running state, then initialize merges configuration from the defaults down through
 * instance, model and device. It groups devices with tags by server group, splits each group into
 * OpcDaClient connections sized by tag count, and starts them. The devices map and clients list
 * hold that state. run, batchRun and writeTag find the client holding a device and write a value
 * through it, recording a RunLog each time. onCollect forwards collected points to the DataSender.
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

/**
 * OPC DA 驱动
 */
@Component
public class OpcDaDriverImpl implements DriverApp<DriverSingleConfig<Config>, Command, Tag>, DeviceDataCollector {

    private static final Logger log = LoggerFactory.getLogger(OpcDaDriverImpl.class);

    /**
     * 配置属性
     */
    private final OpcdaDriverProperties properties;
    /**
     * 数据上报工具
     */
    private final DataSender dataSender;
    /**
     * 设备发布配置
     */
    private final Map<String, Device<Config>> devices = new HashMap<>();
    /**
     * OPC DA 连接管理
     */
    private final List<OpcDaClient> clients = new ArrayList<>();
    /**
     * 数据请求线程池
     */
    private final ScheduledThreadPoolExecutor threadPool;

    /**
     * Pool sizes are resolved once here, and the pool object lives as long as this component. The
     * connect timeout goes into the JVM-wide rpc.socketTimeout system property in milliseconds, so
     * a 10 s timeout is stored as "10000".
     */
    public OpcDaDriverImpl(final OpcdaDriverProperties properties, final DataSender dataSender) {
        this.properties = properties;
        this.dataSender = dataSender;

        final OpcdaDriverProperties.Pool pool = properties.getPool();
        int processors = Runtime.getRuntime().availableProcessors();
        // A non-positive setting falls back to the CPU count: with 8 processors, core 0 and
        // maxSize 4 give core 8 and max max(8, 4) = 8.
        int core = pool.getCore() <= 0 ? processors : pool.getCore();
        // 最大线程数不小于核心线程数
        int maxPoolSize = Math.max(core, pool.getMaxSize() <= 0 ? processors : pool.getMaxSize());

        this.threadPool = createThreadPool(core, maxPoolSize);

        // Socket超时时长
        System.setProperty("rpc.socketTimeout", String.valueOf(properties.getConnectTimeout().toMillis()));
    }

    private ScheduledThreadPoolExecutor createThreadPool(final int core, final int maxPoolSize) {
        // The core size is the number of threads the scheduled executor keeps for its work.
        final ScheduledThreadPoolExecutor threadPool = new ScheduledThreadPoolExecutor(core);
        threadPool.setMaximumPoolSize(maxPoolSize);
        // With core thread timeout allowed, even core threads end after five idle minutes, so an
        // idle driver holds no threads.
        threadPool.setKeepAliveTime(5, TimeUnit.MINUTES);
        threadPool.allowCoreThreadTimeOut(true);
        threadPool.setThreadFactory(new ThreadFactoryImpl());
        // When the pool cannot accept a task, this handler logs a warning and CallerRunsPolicy
        // runs the task on the submitting thread. Once the executor is shut down, that policy
        // drops the task instead.
        threadPool.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
                // 记录日志警告并由调用者处理拒绝执行的任务
                log.warn("警告: 提交任务到线程池失败, 由调用者执行. 如果频繁出现该警告, 可通过调大 opcda.pool.core 和 opcda.pool.maxSize 参数解决");
                super.rejectedExecution(r, e);
            }
        });
        return threadPool;
    }

    /**
     * 获取当前连接的服务地址
     */
    public Optional<OpcServerConfig> getCurrentServer(String deviceId) {
        // The checks run from cheapest to most specific: known device, any connections, owning
        // client, usable server group, then no recorded connect failure. Each failure throws
        // IllegalStateException with its own message.
        if (!this.devices.containsKey(deviceId)) {
            throw new IllegalStateException("设备不存在");
        }
        if (clients.isEmpty()) {
            throw new IllegalStateException("连接未建立或已断开");
        }
        // Takes the first client that reports holding this device.
        Optional<OpcDaClient> client = clients.stream().filter(cli -> cli.containsDevice(deviceId)).findAny();
        if (!client.isPresent()) {
            throw new IllegalStateException("设备不存在");
        }
        // 检查OPC Server连接有效性
        OpcServerGroup serverGroup = client.get().getServerGroup();
        if (!serverGroup.isUsable()) {
            throw new IllegalStateException(serverGroup.getErrorMessage());
        }
        Optional<String> connectFailureInfo = client.get().getConnectFailureInfo();
        if (connectFailureInfo.isPresent()) {
            throw new IllegalStateException(connectFailureInfo.get());
        }

        // This is reached only when the group is usable and no connect failure is recorded. The
        // Optional may still be empty.
        return client.get().getCurrentServer();
    }

    /**
     * 初始化数据采集
     *
     * @param driverConfig 驱动配置
     */
    private void initialize(final DriverSingleConfig<Config> driverConfig) {

        // This global per-connection tag limit is used when a device's own setting is zero or
        // negative.
        final int defaultTagCountPerConnection = properties.getTagsPerConnection();

        // OPC 服务信息和对应设备的映射关系
        final Map<OpcServerGroup, List<Device<Config>>> groupDevices = new HashMap<>();
        // OPC 服务信息与对应采集点的数量
        final Map<OpcServerGroup, Integer> groupTagCount = new HashMap<>();
        // OPC 服务信息与每个连接的数据点数量的映射
        final Map<OpcServerGroup, Integer> groupTagCountPerConnection = new HashMap<>();

        // 默认配置
        Settings defaultSettings = new Settings();
        // The built-in default collection interval is 5. Every level below is merged against a
        // chain that starts from this value.
        defaultSettings.setInterval(5d);
        Config defaultConfig = new Config();
        defaultConfig.setSettings(defaultSettings);

        // The instance config is merged with the defaults, each model with the instance config,
        // and each device with its model config. A missing level reuses the level above as the
        // same object.
        Config instanceConfig = driverConfig.getConfig();
        if (instanceConfig == null) {
            instanceConfig = defaultConfig;
        } else {
            instanceConfig.merge(defaultConfig);
        }
        for (DriverSingleConfig.Model<Config> model : driverConfig.getTables()) {
            // 没有设备的模型
            if (CollectionUtils.isEmpty(model.getDevices())) {
                // Models with no devices add nothing to the groups or to the devices map.
                continue;
            }

            Config modelConfig = model.getConfig();
            if (modelConfig == null) {
                modelConfig = instanceConfig;
            } else {
                modelConfig.merge(instanceConfig);
            }
            for (Device<Config> device : model.getDevices()) {
                Config deviceConfig = device.getConfig();
                if (deviceConfig == null) {
                    deviceConfig = modelConfig;
                    // A device with no config gets the model's Config object itself, so every such
                    // device in the model shares one instance.
                    device.setConfig(deviceConfig);
                } else {
                    deviceConfig.merge(modelConfig);
                }
                // 所属模型信息
                device.setTable(model.getId());

                // A device without tags is skipped before it is grouped or put into the devices
                // map. Commands to it then report the device as not existing.
                if (CollectionUtils.isEmpty(deviceConfig.getTags())) {
                    log.warn("设备没有配置数据采集点: device = {}, model = {}, overWrite = {}", device.getId(), model.getId(),
                             deviceConfig.getSettings() != null && deviceConfig.getSettings().isOverWrite());
                    continue;
                }

                int tagCountPerConnection = deviceConfig.getSettings().getTagCountPerConnection();
                tagCountPerConnection = tagCountPerConnection <= 0 ? defaultTagCountPerConnection : tagCountPerConnection;

                // OpcServerGroup is built from the device settings and used as a map key. Devices
                // whose settings yield equal groups are counted together and share connections.
                final OpcServerGroup serverGroup = new OpcServerGroup(deviceConfig.getSettings());
                if (groupDevices.containsKey(serverGroup)) {
                    groupDevices.get(serverGroup).add(device);
                    // Sums the tags per group: devices with 30 and 70 tags on one server give a
                    // count of 100.
                    groupTagCount.put(serverGroup,
                                      groupTagCount.get(serverGroup) + deviceConfig.getTags().size());
                } else {
                    groupDevices.put(serverGroup, new ArrayList<>(Collections.singletonList(device)));
                    groupTagCount.put(serverGroup, deviceConfig.getTags().size());
                }

                // 该组服务的最大每个连接采集点数量
                if (deviceConfig.getSettings().isUniqueConnection()) {
                    groupTagCountPerConnection.put(serverGroup, Integer.MAX_VALUE);
                } else if (tagCountPerConnection > 0
                        && (!groupTagCountPerConnection.containsKey(serverGroup)
                        || groupTagCountPerConnection.get(serverGroup) < tagCountPerConnection)
                ) {
                    groupTagCountPerConnection.put(serverGroup, tagCountPerConnection);
                }

                // Only devices that have tags and reached grouping are registered, keyed by id.
                devices.put(device.getId(), device);
            }

        }


        // This happens when no device has tags. No clients are created and the method returns
        // quietly.
        if (groupDevices.isEmpty()) {
            log.warn("所有设备均无效");
            return;
        }

        // 根据数据采集点数据生成 OPC Server 连接
        List<OpcDaClient> allClients = new ArrayList<>();
        for (Map.Entry<OpcServerGroup, List<Device<Config>>> entry : groupDevices.entrySet()) {
            final OpcServerGroup serverGroup = entry.getKey();
            List<Device<Config>> devices = entry.getValue();

            // A group built from settings with no server is logged and skipped, so its devices are
            // registered but get no client.
            if (serverGroup.isEmpty()) {
                List<String> deviceIds = devices.stream().map(Device::getId).collect(Collectors.toList());
                log.warn("设备或模型没有配置 OPC 服务器, devices = {}", deviceIds);
                continue;
            }

            // 数据采集点数量
            int tagCount = groupTagCount.get(serverGroup);
            // 单连接最大的数据采集点数量, 若没有则使用默认配置
            int tagCountPerConnection = groupTagCountPerConnection.getOrDefault(serverGroup, defaultTagCountPerConnection);
            // 需要的连接个数
            int clientCount = (tagCount - 1) / tagCountPerConnection + 1;
            // 每个连接配置的最大采集点数量
            int tagCountPerClient = (tagCount - 1) / clientCount + 1;

            // 该组服务的第一个连接
            OpcDaClient client = new OpcDaClient(properties, null, serverGroup, this);
            allClients.add(client);
            for (Device<Config> device : devices) {

                client.addDevice(device);

                // The check runs after adding, so a device's tags are never split across clients.
                // A client can exceed the target by the last device's tags.
                if (client.getTagCount() >= tagCountPerClient) {
                    client = new OpcDaClient(properties, null, serverGroup, this);
                    allClients.add(client);
                }
            }

        }
        // Clients are published to the shared list only after every group is built, and only then
        // started.
        clients.addAll(allClients);

        // 启动每个连接的采集任务
        for (OpcDaClient client : clients) {
            client.start();
        }

    }


    @Override
    public void start(final DriverSingleConfig<Config> driverConfig) {
        if (log.isDebugEnabled()) {
            log.debug("启动驱动: config = {}", driverConfig);
        }
        // 重新启动, 需要先停止之前的连接
        this.stop();

        log.info("启动驱动: 启动中");

        try {
            // 先初始化
            this.initialize(driverConfig);

            log.info("启动驱动: 已启动");
        } catch (Exception e) {
            log.error("启动驱动: 失败", e);
            // On failure, stop releases any clients already started. The cause is then rethrown
            // wrapped in a RuntimeException.
            this.stop();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void stop() {
        log.info("停止 opcda 驱动");

        //////////////////////////////// 1. 先停止数据采集, 释放线程
        log.info("停止设备数据采集");

        // A copy is taken because the clients field is cleared at the end of stop while the
        // background thread may still be iterating.
        List<OpcDaClient> copiedClients = new ArrayList<>(clients);
        // Clients are stopped on a daemon thread, so stop does not wait for them, and a slow
        // disconnect cannot keep the JVM alive.
        final Thread stopThread = new Thread(() -> {
            for (OpcDaClient client : copiedClients) {
                client.stop();
            }
        });
        stopThread.setName("stop-thread");
        stopThread.setDaemon(true);
        stopThread.start();

        //////////////////////////////// 2. 关闭线程池
        log.info("关闭线程池");
        try {
            threadPool.shutdown();
            // Running tasks get up to 30 seconds to finish before shutdownNow interrupts them. An
            // interrupt while waiting forces the same path.
            if (!threadPool.awaitTermination(30, TimeUnit.SECONDS)) {
                threadPool.shutdownNow();
            }
        } catch (InterruptedException e) {
            threadPool.shutdownNow();
        }
        log.info("线程池已关闭");

        clients.clear();
        log.info("opcda 驱动已停止");
    }

    @Override
    public Object run(final Cmd<Command> cmd) {
        log.info("下发指令: {}", cmd);
        String deviceId = cmd.getDeviceId();
        Command command = cmd.getCommand();
        log.debug("下发指令: device={}, command={}", deviceId, command);

        // Without an owning client the command is rejected with a DEVICE_NOT_EXIST run log. The
        // return value is a short message rather than an exception.
        Optional<OpcDaClient> client = clients.stream().filter(cli -> cli.containsDevice(deviceId)).findAny();
        if (!client.isPresent()) {
            this.dataSender.writeRunLog(new RunLog(cmd.getSerialNo(), "DEVICE_NOT_EXIST", System.currentTimeMillis(),
                                                   "设备不存在: " + deviceId));
            return "设备不存在";
        }

        // Params fill in op values by param name. With ops [{param: "sp"}] and params {sp: 10},
        // the op's value becomes 10, and ops without a matching key keep their value.
        if (null != command.getParams()) {
            command.getOps().forEach(op -> {
                if (command.getParams().containsKey(op.getParam())) {
                    op.setValue(command.getParams().get(op.getParam()));
                }
            });
        }

        // Only the first op is written. An empty ops list throws here, outside the try, so the
        // caller gets the exception and no run log is written.
        Op op = command.getOps().get(0);

        boolean success = true;
        String message = "指令执行成功";
        try {
            client.get().writeData(op.getItemid(), op.getValue());
        } catch (Exception e) {
            success = false;
            message = e.getMessage();
            log.error("下发指令: 失败, device={}, command={}", deviceId, command, e);
        }
        // The run log carries the command's serial number, so the result can be matched to the
        // request.
        this.dataSender.writeRunLog(new RunLog(cmd.getSerialNo(), success ? "OK" : "FAILURE", System.currentTimeMillis(),
                                               message));
        return message;
    }

    @Override
    public Object batchRun(BatchCmd<Command> cmd) {
        log.info("批量下发指令: {}", cmd);
        Gson gson = new Gson();
        Command command = cmd.getCommand();
        log.debug("下发指令: devices={}, command={}", cmd.getDeviceIds(), command);

        List<String> successfulDevices = new ArrayList<>();
        Map<String, String> failureDevices = new HashMap<>();

        // Devices without a client get their own DEVICE_NOT_EXIST run log and appear in neither
        // result list.
        for (String deviceId : cmd.getDeviceIds()) {
            Optional<OpcDaClient> client = clients.stream().filter(cli -> cli.containsDevice(deviceId)).findAny();
            if (!client.isPresent()) {
                log.error("批量下发指令: 设备不存在, device = {}, command = {}", deviceId, command);
                this.dataSender.writeRunLog(new RunLog(cmd.getSerialNo(), "DEVICE_NOT_EXIST", System.currentTimeMillis(),
                                                       "设备不存在: " + deviceId));
                continue;
            }

            // The same Command object is reused for every device, so the substitution repeats with
            // the same result each time.
            if (null != command.getParams()) {
                command.getOps().forEach(op -> {
                    if (command.getParams().containsKey(op.getParam())) {
                        op.setValue(command.getParams().get(op.getParam()));
                    }
                });
            }

            Op op = command.getOps().get(0);
            try {
                client.get().writeData(op.getItemid(), op.getValue());
                successfulDevices.add(deviceId);
            } catch (Exception e) {
                log.error("批量下发指令: 失败, device = {}, {}", deviceId, command, e);
                failureDevices.put(deviceId, e.getMessage());
            }
        }

        // The result is serialised as JSON, such as {"successDevices": ["d1"], "failureDevices":
        // {"d2": "error text"}}.
        Map<String, Object> result = new HashMap<>(2);
        result.put("successDevices", successfulDevices);
        result.put("failureDevices", failureDevices);
        String message = gson.toJson(result);
        // The batch run log always has status OK. Per-device failures are reported only inside the
        // JSON message.
        this.dataSender.writeRunLog(new RunLog(cmd.getSerialNo(), "OK", System.currentTimeMillis(),
                                               message));
        return message;
    }

    @Override
    public Object writeTag(final Cmd<Tag> cmd) {

        log.info("writeTag: {}", cmd);
        String deviceId = cmd.getDeviceId();
        Tag tag = cmd.getCommand();
        log.debug("writeTag: device={}, tag={}", deviceId, tag);

        Optional<OpcDaClient> client = clients.stream().filter(cli -> cli.containsDevice(deviceId)).findAny();
        if (!client.isPresent()) {
            log.error("写数据点: 设备不存在, device = {}, tag = {}", deviceId, tag);
            this.dataSender.writeRunLog(new RunLog(cmd.getSerialNo(), "DEVICE_NOT_EXIST", System.currentTimeMillis(),
                                                   "设备不存在: " + deviceId));
            return "设备不存在";
        }

        // 添加前缀
        Device<Config> device = devices.get(deviceId);
        if (device == null) {
            this.dataSender.writeRunLog(new RunLog(cmd.getSerialNo(), "DEVICE_NOT_EXIST", System.currentTimeMillis(),
                                                   "设备不存在: " + deviceId));
            return "设备不存在";
        }
        // The prefix is trimmed and added only when missing. With prefix "Ch1.Dev1." and item
        // "Temp", the item becomes "Ch1.Dev1.Temp", while "Ch1.Dev1.Temp" is left as is. The tag
        // object is changed in place.
        String prefix = device.getConfig().getSettings().getItemPrefixName();
        prefix = prefix == null ? "" : prefix.trim();
        if (!prefix.isEmpty() && !tag.getItemid().startsWith(prefix)) {
            tag.setItemid(prefix + tag.getItemid());
        }

        boolean success = true;
        String message = "指令执行成功";
        try {
            // The tag's params are sent as the value to write.
            client.get().writeData(tag.getItemid(), tag.getParams());

        } catch (Exception e) {
            success = false;
            message = e.getMessage();
            log.error("writeTag: 失败, device={}, tag={}", deviceId, tag, e);
        }
        this.dataSender.writeRunLog(new RunLog(cmd.getSerialNo(), success ? "OK" : "FAILURE", System.currentTimeMillis(),
                                               message));
        return message;
    }

    @Override
    public String schema() {
        try {
            // Reads /schema.js from the classpath as UTF-8. A missing resource or any IOException
            // becomes an IllegalStateException.
            try (InputStream is = this.getClass().getResourceAsStream("/schema.js")) {
                if (is == null) {
                    throw new IOException("未找到驱动配置文件");
                }
                // available() is used as the whole resource length, and reading goes on until the
                // buffer is full or the stream ends.
                byte[] data = new byte[is.available()];

                int n = is.readNBytes(data, 0, data.length);
                // A short read is rejected rather than returning a truncated schema.
                if (n != data.length) {
                    log.error("读取驱动配置: 数据不完整, 期望长度: {}, 实际长度: {}, {}", data.length, n, new String(data, StandardCharsets.UTF_8));
                    throw new IllegalStateException("读取驱动配置文件异常, 数据不完整");
                }
                return new String(data, StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new IllegalStateException("读取驱动配置文件异常", e);
        }
    }

    @Override
    public void onCollect(final Point point) {
        // Field values are collected into a map keyed by tag id. Fields without a value map to
        // null, and of two fields with the same tag id the later one is kept.
        if (log.isDebugEnabled() && dataSender.isRunning()) {
            log.debug("上报数据: Device[{}], {}", point.getId(),
                      point.getFields().stream().collect(HashMap::new, (map, f) -> map.put(f.getTag().getId(), f.getValue()), HashMap::putAll));
        }

        // While the sender is not running, points are logged at warn level and dropped, not
        // queued.
        if (!this.dataSender.isRunning()) {
            log.warn("上报数据: device = {}, {}", point.getId(),
                     point.getFields().stream().collect(HashMap::new, (map, f) -> map.put(f.getTag().getId(), f.getValue()), HashMap::putAll));
            return;
        }

        // Send failures are logged and swallowed, so the caller's collection loop keeps running.
        try {
            this.dataSender.writePoint(point);
        } catch (Exception e) {
            log.error("上报数据异常: ", e);
        }
    }

}
