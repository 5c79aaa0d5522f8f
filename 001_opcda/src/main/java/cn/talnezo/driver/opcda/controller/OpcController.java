/*
 * Exposes two HTTP endpoints for OPC DA servers. One asks the injected driver which server a
 * device is connected to and wraps the answer, or any failure, in a CurrentServerInfo. The other
 * connects to a server chosen from the request settings, trying masters first. It then browses the
 * server's flat address space for readable tags, filters them through an optional StringMatcher,
 * pages the result by offset and limit, and disconnects once browsing ends.
 */
package cn.talnezo.driver.opcda.controller;

import cn.talnezo.driver.opcda.models.OpcServerConfig;
import cn.talnezo.driver.opcda.models.OpcServerGroup;
import cn.talnezo.driver.opcda.models.Settings;
import cn.talnezo.driver.opcda.services.OpcDaDriverImpl;
import cn.talnezo.driver.opcda.services.OpcUtils;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.openscada.opc.lib.common.ConnectionInformation;
import org.openscada.opc.lib.da.Server;
import org.openscada.opc.lib.da.browser.Access;
import org.openscada.opc.lib.da.browser.FlatBrowser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
public class OpcController {

    private final static Logger log = LoggerFactory.getLogger(OpcController.class);

    private final OpcDaDriverImpl opcdaDriver;

    public OpcController(OpcDaDriverImpl opcdaDriver) {
        this.opcdaDriver = opcdaDriver;
    }

    /**
     * 查询该设备已连接的 OPC 服务器地址
     *
     * @param tableId  模型id
     * @param deviceId 设备id
     * @return 当前已连接服务器信息
     */
    @GetMapping("/server/{tableId}/{deviceId}")
    public CurrentServerInfo getCurrentServer(@PathVariable String tableId, @PathVariable String deviceId) {
        // Exceptions from the driver are caught and returned as a disconnected info carrying the
        // message, so this endpoint never reaches the exception handler.
        try {
            Optional<OpcServerConfig> server = opcdaDriver.getCurrentServer(tableId, deviceId);
            return server.map(CurrentServerInfo::new)
                    .orElseGet(() -> new CurrentServerInfo("设备未连接到服务器"));
        } catch (Exception e) {
            return new CurrentServerInfo(e.getMessage());
        }
    }

    /**
     * 扫描 OPC 服务节点下的数据点
     *
     * @param params 扫描参数
     * @return 扫描得到的点位(仅包括可读节点, 按 offset 和 limit 分页)
     */
    @PostMapping("/variables")
    public TagResponse scanTags(@RequestBody ScanTagParams params) {
        log.debug("扫描数据点: {}", params);
        // Checked before params is used, since getSettings and the paging getters would otherwise
        // throw on a null body.
        if (params == null) {
            return TagResponse.failedResponse("参数不能为空");
        }

        Server server;
        try {
            server = getClient(params.getSettings());
            if (server == null) {
                return TagResponse.failedResponse("所有 OPC 服务器均连接失败");
            }
        } catch (Exception e) {
            log.warn("扫描数据点: 连接服务器失败, {}", params.getSettings(), e);
            return TagResponse.failedResponse("连接服务器失败, " + e.getMessage());
        }

        // Missing paging values default to offset 0 and limit 1000. A negative value is rejected
        // by skip or limit below, and the inner catch reports that as a scan failure.
        int offset = (params.getOffset() == null) ? 0 : params.getOffset();
        int limit = (params.getLimit() == null) ? 1000 : params.getLimit();

        try {
            FlatBrowser browser = server.getFlatBrowser();
            if (browser == null) {
                return new TagResponse("无法获取目标服务器的地址空间", Collections.emptyList());
            }

            if (limit > 100) {
                // 如果单次请求的数据点数量超过一百个，则设置批量大小为 100 个
                browser.setBatchSize(100);
            }

            // 扫描数据点
            try {
                // Browses from the root with no name filter and readable access only. The whole
                // list is fetched before filtering, so offset and limit shrink the response but
                // not the browse itself.
                Stream<String> stream = browser.browse("", EnumSet.of(Access.READ), 0).stream();

                if (params.getMatcher() != null) {
                    StringMatcher matcher = params.getMatcher();
                    stream = stream.filter(matcher::match);
                }

                // Filtering runs before skip, so offset counts matching tags; for example, offset
                // 1000 with limit 1000 returns matches 1001 to 2000. Each name fills all three
                // ScanTag fields.
                List<ScanTag> tags = stream
                        .skip(offset)
                        .limit(limit)
                        .map((item) -> new ScanTag(item, item, item))
                        .collect(Collectors.toList());
                return TagResponse.successResponse(tags);
            } catch (Exception e) {
                log.warn("获取服务器的数据点: ", e);
                return TagResponse.failedResponse("扫描数据点失败, " + e.getMessage());
            }
        } finally {
            // Runs after either return above and releases the connection that getClient opened;
            // the earlier exception paths return before a server is held.
            server.disconnect();
        }
    }

    /**
     * 从设置中获取一个 OPC 服务器，主节点优先，依次尝试，直至连接成功
     */
    private Server getClient(Settings settings) throws Exception {
        // Unusable or empty groups are rejected with IllegalArgumentException, which scanTags
        // catches and reports as a connection failure.
        OpcServerGroup serverGroup = new OpcServerGroup(settings);
        if (!serverGroup.isUsable()) {
            throw new IllegalArgumentException("服务器配置有误, " + serverGroup.getErrorMessage());
        }

        if (serverGroup.isEmpty()) {
            throw new IllegalArgumentException("服务器配置有误");
        }

        serverGroup.sortToMasterFirst();

        // One scheduler thread is shared by every Server constructed in the loop below.
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

        // Returns the first server whose connect succeeds. Each failure is logged and the next
        // config is tried; if all fail, the method returns null, which scanTags reports as all
        // servers failing.
        for (OpcServerConfig config : serverGroup.getServers()) {
            try {
                ConnectionInformation conn = OpcUtils.createConnectionInfo(config);

                Server server = new Server(conn, scheduler);
                server.connect();
                return server;
            } catch (Exception e) {
                // 一旦无法连上服务，便试试下一个
                log.warn("扫描数据点: 连接服务器失败, {}", config, e);
            }
        }

        return null;
    }
}
