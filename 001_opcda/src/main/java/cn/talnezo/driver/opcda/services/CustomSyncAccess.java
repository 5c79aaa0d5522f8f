/*
 * Polls OPC DA items for each device on that device's own interval, built on the OpenSCADA
 * AccessBase group. Devices are registered with addDevice. Then start connects the group, adds
 * each device's item ids in batches of 100, and turns each device with at least one added item
 * into a DelayedTask on a DelayQueue. A daemon collect thread (run) takes each task when it is
 * due, reads its items, passes the result to the DataCallback and requeues the task one period
 * later. Devices or items that failed to add go into a list that a second daemon thread retries
 * every minute.
 */
package cn.talnezo.driver.opcda.services;

import cn.talnezo.driver.opcda.configuration.OpcdaDriverProperties;
import cn.talnezo.driver.opcda.models.Config;
import cn.talnezo.driver.opcda.models.Tag;

import io.github.talnezo.sdk.driver.config.Device;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Getter;
import org.jinterop.dcom.common.JIException;
import org.openscada.opc.lib.common.NotConnectedException;
import org.openscada.opc.lib.da.AccessBase;
import org.openscada.opc.lib.da.AddFailedException;
import org.openscada.opc.lib.da.DuplicateGroupException;
import org.openscada.opc.lib.da.Item;
import org.openscada.opc.lib.da.ItemState;
import org.openscada.opc.lib.da.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * 自定义 SyncAccess
 */
public class CustomSyncAccess extends AccessBase implements Runnable {

    /**
     * Numbers the collect threads so that each one created gets a distinct name suffix.
     */
    final static private AtomicInteger COUNTER = new AtomicInteger(0);
    final private Logger log = LoggerFactory.getLogger(CustomSyncAccess.class);
    /**
     * Holds one task per subscribed device, ordered by next read time; take only hands out a task
     * once its delay has run out.
     */
    final private DelayQueue<DelayedTask> queue;
    /**
     * Set only by start and cleared only by stop. Both worker loops exit once it is false, and
     * compareAndSet on it makes a second start throw and a second stop return early.
     */
    final private AtomicBoolean running = new AtomicBoolean(false);
    final private OpcdaDriverProperties properties;

    private Thread runner;

    private Thread resubscribe;

    private DataCallback callback;

    /**
     * Filled by addDevice before start and read by initialize; stop and clear empty it.
     */
    final private List<Device<Config>> devices = new ArrayList<>();
    /**
     * Written by initialize, subscribe and the resubscribe thread, and read by start. The
     * resubscribe thread copies it, then clears it before each retry pass, and subscribe adds back
     * whatever fails again.
     */
    final private List<SubscribeFailureDevice> subscribeFailureDevices = new CopyOnWriteArrayList<>();

    public CustomSyncAccess(Server server, int period, OpcdaDriverProperties properties) throws IllegalArgumentException,
            UnknownHostException, NotConnectedException, JIException, DuplicateGroupException {
        super(server, period);
        this.properties = properties;
        queue = new DelayQueue<>();
    }

    public void setCallback(DataCallback callback) {
        this.callback = callback;
    }

    /**
     * Only allowed while the base access is inactive, because devices are turned into tasks only
     * once, inside start.
     */
    public synchronized void addDevice(Device<Config> device) {
        if (this.active) {
            throw new IllegalStateException("启动后无法添加设备, 必须在 start 之前添加设备");
        }
        this.devices.add(device);
    }

    @Override
    synchronized protected void start() throws JIException, IllegalArgumentException, UnknownHostException, NotConnectedException, DuplicateGroupException {
        // With no devices, start returns before running is set, so no group is connected and no
        // threads are created.
        if (this.devices.isEmpty()) {
            return;
        }
        if (this.callback == null) {
            throw new IllegalArgumentException("未设置 callback");
        }
        if (!this.running.compareAndSet(false, true)) {
            throw new IllegalStateException("不能重复启动");
        }
        // The base start must run first, because initialize adds items to this.group.
        super.start();
        if (!this.isActive() || this.group == null || !this.group.isActive()) {
            // 没有连接到 OPC 服务
            throw new IllegalStateException("连接服务器失败");
        }
        // 订阅设备
        this.initialize();
        if (!this.subscribeFailureDevices.isEmpty()) {
            log.info("部分设备订阅失败, 重新订阅");
            if (this.resubscribe != null) {
                this.resubscribe.interrupt();
            }
            // Retries run on their own daemon thread, so start returns without waiting out the
            // one-minute retry interval.
            this.resubscribe = new Thread(this::subscribeFailureDevices, "OpcDa-Resubscribe");
            this.resubscribe.setDaemon(true);
            this.resubscribe.start();
        }
        // The collect thread starts here only if at least one device produced a task; otherwise
        // the resubscribe thread starts it later.
        if (!this.queue.isEmpty()) {
            this.startCollectThread();
        }
    }

    private void startCollectThread() {
        // 中断已有的采集线程
        if (this.runner != null) {
            // Interrupting the previous runner makes its blocking take throw, which ends its run
            // loop.
            this.runner.interrupt();
        }
        log.info("创建数据采集线程");
        this.runner = new Thread(this, "OpcDa-Access-" + COUNTER.getAndIncrement());
        this.runner.setDaemon(true);
        this.runner.start();
    }

    private void subscribeFailureDevices() {
        int resubscribeInterval = 60_000;
        log.info("重新订阅失败设备任务已启动, 重新订阅间隔: {}ms", resubscribeInterval);
        int allFailureTimes = 0;
        // Loops until every failure is resubscribed, the thread is interrupted, a JIException
        // occurs, running is cleared, or three passes leave the queue empty.
        while (this.isActive() && this.running.get()) {
            if (this.subscribeFailureDevices.isEmpty()) {
                // 所有设备重新订阅成功
                log.info("所有设备重新订阅成功");
                return;
            }
            try {
                // 每分钟, 重新订阅一次
                //noinspection BusyWait
                TimeUnit.MILLISECONDS.sleep(resubscribeInterval);
            } catch (InterruptedException ignore) {
                // 线程被中断, 退出
                log.info("重新订阅设备线程被中断");
                return;
            }

            // Each failed device is logged as table/id/number of items still failing.
            List<String> failureDeviceIds = this.subscribeFailureDevices.stream()
                    .map(dev -> String.format("%s/%s/%d", dev.getDevice().getTable(), dev.getDevice().getId(), dev.getItems().size()))
                    .collect(Collectors.toList());

            log.info("重新订阅失败的设备: 当前连接共 {} 个设备, 订阅失败设备数量: {}, 订阅失败设备列表: {}", this.devices.size(), failureDeviceIds.size(), failureDeviceIds);

            // 如果上次尝试失败, 则再次尝试订阅
            List<SubscribeFailureDevice> failureDevices = new ArrayList<>(this.subscribeFailureDevices);
            // Clearing before the retry lets subscribe add back only the devices and items that
            // fail again.
            this.subscribeFailureDevices.clear();
            for (SubscribeFailureDevice failureDevice : failureDevices) {
                Device<Config> device = failureDevice.getDevice();
                log.info("重新订阅设备: table={}, device={}, items={}", device.getTable(), device.getId(), failureDevice.getItems());
                try {
                    // Delay 0 gives any newly created task a random first delay; items that
                    // succeed for a device that already has a task are appended to that task.
                    this.subscribe(device, failureDevice.getItems(), 0);
                } catch (JIException e) {
                    // 连接已断开, 退出循环
                    log.error("重新订阅设备异常, 连接可能已断开, table={}, device = {}", device.getTable(), device.getId(), e);
                    // A JIException is treated as a lost connection and ends this thread.
                    return;
                } catch (Exception e) {
                    // 其他异常, 继续订阅下一个设备
                    log.error("重新订阅设备异常, 断开连接并重新订阅, table={}, device = {}", device.getTable(), device.getId(), e);
                }
            }
            // runner is null only when start found no task, so this starts the first collect
            // thread once a retry creates one.
            if (!this.queue.isEmpty() && this.runner == null) {
                // 有待订阅设备订阅成功, 创建采集线程
                this.startCollectThread();
            } else if (this.queue.isEmpty()) {
                // Counts passes that end with no device subscribed at all; the count is kept
                // across passes, and the third such pass disconnects the server.
                allFailureTimes++;
                log.warn("连续 {} 次所有设备重新订阅失败, 并且当前没有设备订阅成功", allFailureTimes);
                if (allFailureTimes >= 3) {
                    // 连续三次所有设备重新订阅失败, 并且当前没有设备订阅成功, 断开连接
                    log.error("连续 {} 次所有设备重新订阅失败, 并且当前没有设备订阅成功, 断开连接", allFailureTimes);
                    try {
                        // Errors from disconnect are ignored because the thread returns right
                        // after.
                        this.server.disconnect();
                    } catch (Exception ignore) {
                    }
                    return;
                }
            }
        }
    }

    /**
     * Adds one batch of item ids to the group and splits the outcome into added items keyed by id
     * and failed ids. On AddFailedException, both come from the exception, and each error code is
     * logged in hex with the server's message. A NullPointerException is rethrown as
     * JIException(-1) so callers treat it as a lost connection. Any other exception marks the
     * whole batch as failed.
     */
    private BatchSubscribeResult addItems(String deviceId, List<String> items) throws JIException {
        try {
            return new BatchSubscribeResult(this.group.addItems(items.toArray(new String[0])));
        } catch (AddFailedException e) {
            Map<String, Object> errorMessages = e.getErrors().entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> {
                return Collections.singletonMap("0x" + Integer.toHexString(entry.getValue()), this.server.getErrorMessage(entry.getValue()));
            }));
            log.warn("添加数据点: 部分添加数据点失败, device = {}, {}", deviceId, errorMessages);
            return new BatchSubscribeResult(e.getItems(), new ArrayList<>(e.getErrors().keySet()));
        } catch (NullPointerException e) {
            log.warn("添加数据点: 添加数据点异常, 可能连接已经断开, device = {}, {}", deviceId, items, e);
            throw new JIException(-1, "添加数据点异常, 可能连接已经断开", e);
        } catch (Exception e) {
            log.warn("添加数据点: 添加数据点异常, device = {}, {}", deviceId, items, e);
            return new BatchSubscribeResult(items);
        }
    }

    /**
     * Groups devices by interval in seconds (truncated to int), ascending through the TreeMap. It
     * then builds each device's item ids and subscribes the device with a staggered first delay.
     */
    private synchronized void initialize() {
        Map<Integer, List<Device<Config>>> devicesGroupByInterval = this.devices.stream().collect(
                Collectors.groupingBy(
                        device -> device.getConfig().getSettings().getInterval().intValue(),
                        TreeMap::new,
                        Collectors.toList()
                )
        );
        int lastInterval = 0;
        for(Map.Entry<Integer, List<Device<Config>>> entry : devicesGroupByInterval.entrySet()) {
            List<Device<Config>> intervalDevices = entry.getValue();
            // 将采集间隔分成 N 段, 每个设备的第一次采集间隔延迟若干毫秒, 防止所有设备一瞬间同时向 opc 服务发送消息
            int interval = ((entry.getKey() - lastInterval) * 1000) / intervalDevices.size();
            lastInterval = entry.getKey();
            int baseDelay = 0;
            for (Device<Config> device : intervalDevices) {
                String prefix = device.getConfig().getSettings().getItemPrefixName();
                prefix = prefix == null ? "" : prefix.trim();
                List<Tag> tags = device.getConfig().getTags();
                List<String> items = new ArrayList<>(tags.size());
                for (Tag tag : tags) {
                    // Null tags and blank item ids are skipped, so items can end up shorter than
                    // tags.
                    if (tag == null || !StringUtils.hasText(tag.getItemid())) {
                        log.warn("订阅设备: 添加数据点失败, 数据点的 itemid 为空, table={}, device={}, tag={}", device.getTable(), device.getId(), tag);
                    } else {
                        // The prefix is prepended only when it is set and not already present;
                        // e.g. prefix ch1. with itemid tag1 gives ch1.tag1, while ch1.tag1 stays
                        // unchanged.
                        if (prefix.isEmpty() || tag.getItemid().startsWith(prefix)) {
                            items.add(tag.getItemid());
                        } else {
                            items.add(prefix + tag.getItemid());
                        }
                    }
                }
                try {
                    this.subscribe(device, items, baseDelay);
                } catch (JIException e) {
                    log.warn("订阅设备失败, device = {}, {}", device.getId(), e.getMessage());
                    // A JIException is taken as a lost connection, so the server is disconnected
                    // and the device is not put on the failure list.
                    this.server.disconnect();
                } catch (Exception e) {
                    log.warn("订阅设备失败, device = {}", device.getId(), e);
                    // Other failures keep the full item list so the resubscribe thread can try the
                    // whole device again.
                    this.subscribeFailureDevices.add(new SubscribeFailureDevice(device, items));
                }
                baseDelay += interval;
            }
        }
    }

    /**
     * Adds items in batches of 100 and records failed ids for retry. If any item was added, it is
     * appended to the device's existing task (matched by table and id) or put into a new task
     * whose first read waits period plus delay. If nothing was added, the method returns without
     * creating a task.
     */
    private void subscribe(Device<Config> device, List<String> items, int delay) throws JIException {
        int batchSize = 100;
        String tableId = device.getTable();
        String deviceId = device.getId();
        String prefix = device.getConfig().getSettings().getItemPrefixName();
        prefix = prefix == null ? "" : prefix.trim();

        log.info("订阅设备: table = {}, device = {}, prefix = {}, tagCount = {}", tableId, deviceId, prefix, items.size());
        // Ceiling division: 250 items give 249/100+1 = 3 batches of 100, 100 and 50. With no items
        // it gives -1/100+1 = 1, a single empty batch.
        int batch = (items.size() - 1) / batchSize + 1;
        List<Item> successItems = new ArrayList<>();
        List<String> failureItems = new ArrayList<>();
        for (int i = 0; i < batch; i++) {
            List<String> subItems = items.subList(i * batchSize, Math.min((i + 1) * batchSize, items.size()));
            // 分批添加数据点
            BatchSubscribeResult result = this.addItems(deviceId, subItems);

            successItems.addAll(result.getSuccess().values());
            failureItems.addAll(result.getFailure());
        }

        // 全部失败
        if (successItems.isEmpty()) {
            log.error("订阅设备: 该设备所有数据点全部添加失败, table = {}, device = {}, tagCount = {}", tableId, deviceId, items.size());
            // failureItems holds only the ids that failed, so a retry resubscribes just those.
            this.subscribeFailureDevices.add(new SubscribeFailureDevice(device, failureItems));
            return;
        } else if (!failureItems.isEmpty()) {
            // 部分失败
            log.warn("订阅设备: 部分数据点添加失败, table = {}, device = {}, tagCount = {}, success = {}, failure = {}", tableId, deviceId, items.size(), successItems.size(), failureItems.size());
            this.subscribeFailureDevices.add(new SubscribeFailureDevice(device, failureItems));
        }

        // 已经添加的设备, 将数据点追加到已有的采集任务中
        Optional<DelayedTask> delayedTask = this.queue.stream().filter(task -> task.getDevice().getTable().equals(tableId) && task.getDevice().getId().equals(deviceId)).findAny();
        // Reusing a matching task lets a retry add items to a device that is already being read,
        // instead of queuing a second task for it.
        if (delayedTask.isPresent()) {
            delayedTask.get().addItems(successItems);
        } else {
            DelayedTask task = new DelayedTask(device, successItems, delay);
            this.queue.add(task);
        }
        log.info("订阅设备: table = {}, device = {}, tagCount = {}, success = {}, failure = {}", tableId, deviceId, items.size(), successItems.size(), failureItems.size());
    }

    @Override
    synchronized protected void stop() throws JIException {
        // The compareAndSet makes repeated stops return early.
        if (!this.running.compareAndSet(true, false)) {
            // 线程已经停止
            return;
        }
        if (this.runner != null) {
            log.info("OpcDa-Access: {}, 停止数据采集任务", this.runner.getName());
            // Interrupting the runner unblocks its take and ends run; the resubscribe thread is
            // interrupted out of its sleep.
            this.runner.interrupt();
            log.info("OpcDa-Access: {}, 数据采集任务已停止", this.runner.getName());
        }
        if (this.resubscribe != null) {
            this.resubscribe.interrupt();
        }

        log.info("OpcDa-Access: super.stopping");
        super.stop();
        log.info("OpcDa-Access: super.stopped");

        // All device state is dropped, so devices must be added again before another start.
        this.runner = null;
        this.resubscribe = null;
        this.queue.clear();
        this.devices.clear();
        this.subscribeFailureDevices.clear();
        log.info("OpcDa-Access: 已停止");
    }

    @Override
    synchronized public void clear() {
        // Empties the local queue, device list and failure list as well as the base state.
        super.clear();
        this.queue.clear();
        this.devices.clear();
        this.subscribeFailureDevices.clear();
    }

    @Override
    public void run() {
        try {
            while (this.running.get()) {
                // Blocks until the earliest task is due; the task is out of the queue while it is
                // being read.
                DelayedTask task = this.queue.take();
                if (!this.readValues(task)) {
                    continue;
                }
                // reset schedules the next read one period from now, measured after the read, so
                // read time adds to the spacing between reads.
                task.reset();
                this.queue.put(task);
            }
        } catch (JIException e) {
            // A JIException ends the collect thread and disconnects the server.
            log.error("采集数据: 数据采集异常, 断开与服务器连接", e);
            // 断开连接, 退出当前线程
            this.server.disconnect();
        } catch (InterruptedException e) {
            // An interrupt from stop or from a new startCollectThread ends the loop.
            log.info("数据采集: 任务被中断", e);
        }
    }

    /**
     * Shares the instance lock with start, stop and clear. Returns false without reading when the
     * access is inactive, has no group or is stopped. A NullPointerException from the read is
     * rethrown as JIException(-1) so run disconnects.
     */
    synchronized private boolean readValues(DelayedTask task) throws JIException {
        if (!this.active || this.group == null || !this.running.get()) {
            return false;
        }
        Device<Config> device = task.getDevice();
        try {
            Map<Item, ItemState> result = this.group.read(false, task.getItems());
            callback.onChange(device, result);
            return true;
        } catch (NullPointerException e) {
            // 服务内部数据异常, 断开重连
            throw new JIException(-1,"采集设备数据异常, table=" + task.getDevice().getTable() + ", device=" + task.getDevice().getId(), e);
        }
    }

    @Getter
    @AllArgsConstructor
    static class SubscribeFailureDevice {
        /**
         * A device together with the item ids still to be added for it.
         */
        final private Device<Config> device;
        final private List<String> items;
    }

    @Getter
    @AllArgsConstructor
    static class BatchSubscribeResult {
        /**
         * The one-argument constructors leave the other side empty, so callers can always read
         * both success and failure.
         */
        final private Map<String, Item> success;
        final private List<String> failure;

        public BatchSubscribeResult(Map<String, Item> success) {
            this.success = success;
            this.failure = Collections.emptyList();
        }

        public BatchSubscribeResult(List<String> failure) {
            this.success = Collections.emptyMap();
            this.failure = failure;
        }
    }
    
    /**
     * 采集任务的延时类
     */
    @SuppressWarnings({"NullableProblems"})
    static class DelayedTask implements Delayed {

        // 采集的设备
        @Getter
        final private Device<Config> device;

        // 设备采集的数据
        private Item[] items;

        // 设备采集数据的间隔时间 (毫秒)
        final private long period;

        // 下次任务执行时间
        private long nextTimeMs;

        // getItems and addItems share the task's lock, so a reader gets either the old array or
        // the new one.
        synchronized public Item[] getItems() {
            return this.items;
        }

        // Builds a new array instead of changing the current one in place.
        synchronized public void addItems(List<Item> items) {
            List<Item> newItems = new ArrayList<>(this.items.length + items.size());
            newItems.addAll(Arrays.asList(this.items));
            newItems.addAll(items);
            this.items = newItems.toArray(new Item[0]);
        }

        // period is the interval in seconds times 1000. A baseDelayMs of 0 picks a random delay in
        // [0, period), a positive value is used as given, and a negative value counts as 0. The
        // first read is due period plus that delay from now; e.g. interval 5 with baseDelayMs 2500
        // gives 7500 ms.
        public DelayedTask(Device<Config> device, List<Item> items, int baseDelayMs) {
            this.device = device;
            this.items = items.toArray(new Item[0]);
            this.period = (long) (device.getConfig().getSettings().getInterval() * 1000);

            // 首次采集的延迟时间
            int delay = 0;
            if (baseDelayMs == 0) {
                // 设置随机延迟时间
                delay = (int) (new Random().nextDouble() * this.period);
            } else if (baseDelayMs > 0) {
                // 手动指定时间
                delay = baseDelayMs;
            }
            this.reset(delay);
        }

        public void reset() {
            this.reset(0);
        }

        public void reset(int delayMs) {
            this.nextTimeMs = System.currentTimeMillis() + this.period + delayMs;
        }

        @Override
        public long getDelay(TimeUnit unit) {
            // Becomes zero or negative once the task is due, which lets DelayQueue.take hand it
            // out.
            return unit.convert(this.nextTimeMs - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }

        @Override
        public int compareTo(@NotNull Delayed o) {
            // Orders tasks by due time; the cast assumes the other element is a DelayedTask, as
            // every element this class queues is.
            return Long.compare(this.nextTimeMs, ((DelayedTask) o).nextTimeMs);
        }
    }
}
