/*
 * Serves two HTTP endpoints: one reports which OPC UA server a table and device pair is currently
 * served by, and the other browses a server's address space to list variable tags. For a scan,
 * scanTags parses the include and exclude filters into a NodeMatcher, opens a new client through
 * getClient, and walks the address space depth-first with listNodes while a shared Paging counts
 * matches. It then maps the collected variables to SimpleNode results. The scanning client is made
 * per request, tried server by server, and disconnected in a finally block once browsing ends.
 */
package cn.talnezo.driver.opcua.controller;

import cn.talnezo.driver.opcua.dto.CurrentServerInfo;
import cn.talnezo.driver.opcua.dto.NodeMatcher;
import cn.talnezo.driver.opcua.dto.Paging;
import cn.talnezo.driver.opcua.dto.ScanTagParams;
import cn.talnezo.driver.opcua.dto.SimpleNode;
import cn.talnezo.driver.opcua.dto.TagResponse;
import cn.talnezo.driver.opcua.models.OpcServerConfig;
import cn.talnezo.driver.opcua.models.OpcServerGroup;
import cn.talnezo.driver.opcua.models.Settings;
import cn.talnezo.driver.opcua.service.KeyStoreLoader;
import cn.talnezo.driver.opcua.service.OpcuaDriverAppImpl;
import cn.talnezo.driver.opcua.service.OpcuaUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.sdk.client.api.config.OpcUaClientConfig;
import org.eclipse.milo.opcua.sdk.client.api.config.OpcUaClientConfigBuilder;
import org.eclipse.milo.opcua.sdk.client.api.identity.AnonymousProvider;
import org.eclipse.milo.opcua.sdk.client.api.identity.UsernameProvider;
import org.eclipse.milo.opcua.sdk.client.nodes.UaNode;
import org.eclipse.milo.opcua.sdk.client.nodes.UaVariableNode;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;
import org.eclipse.milo.opcua.stack.core.types.enumerated.NodeClass;
import org.eclipse.milo.opcua.stack.core.types.structured.EndpointDescription;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
public class OpcuaController {

    private static final Logger log = LoggerFactory.getLogger(OpcuaController.class);

    private final KeyStoreLoader keyStoreLoader;

    private final OpcuaDriverAppImpl driverApp;

    public OpcuaController(KeyStoreLoader keyStoreLoader, OpcuaDriverAppImpl driverApp) {
        this.keyStoreLoader = keyStoreLoader;
        this.driverApp = driverApp;
    }

    /**
     * Any exception from the lookup becomes a CurrentServerInfo holding its message, so callers
     * get an ordinary response body and must read the info to tell a failure apart from a result.
     */
    @GetMapping("/server/{tableId}/{deviceId}")
    public CurrentServerInfo getCurrentServer(@PathVariable String tableId, @PathVariable String deviceId) {
        try {
            Optional<OpcServerConfig> server = driverApp.getCurrentServer(tableId, deviceId);
            // An empty Optional means the pair has no current server, and it yields an info that
            // carries a not-connected text instead of a config.
            return server.map(CurrentServerInfo::new).orElseGet(() -> new CurrentServerInfo("设备未连接到服务器"));
        } catch (Exception e) {
            return new CurrentServerInfo(e.getMessage());
        }
    }

    /**
     * Returns 200 with a failed TagResponse when the filter cannot be set up, but 400 when
     * connecting or browsing fails; a successful scan returns 200, with an empty list when nothing
     * matched.
     */
    @PostMapping("/variables")
    public ResponseEntity<TagResponse> scanTags(@RequestBody ScanTagParams params) {
        log.debug("扫描数据点: {}", params);

        String include = params.getInclude();
        String exclude = params.getExclude();
        // Blank pieces are dropped before trimming, so " a , ,b" splits into " a ", " ", "b" and
        // ends as [a, b]; a null or blank string gives an empty list.
        List<String> includes = StringUtils.hasText(include) ? Arrays.stream(include.split(",")).filter(StringUtils::hasText).map(String::trim).collect(Collectors.toList()) : Collections.emptyList();
        List<String> excludes = StringUtils.hasText(exclude) ? Arrays.stream(exclude.split(",")).filter(StringUtils::hasText).map(String::trim).collect(Collectors.toList()) : Collections.emptyList();

        NodeMatcher matcher = new NodeMatcher(includes, excludes, params.getRegex());
        OpcUaClient client = null;

        try {
            // Runs before any connection is opened, so a filter that fails to initialise never
            // reaches a server.
            matcher.init();
        } catch (Exception e) {
            log.error("扫描数据点: 解析过滤条件失败, matcher = {}", matcher, e);
            return ResponseEntity.ok(TagResponse.failedResponse(e.getMessage()));
        }

        try {
            // A failure here returns before the try/finally below is entered, so that finally
            // block always has a client to disconnect.
            client = getClient(params.getSettings());
        } catch (Exception e) {
            return ResponseEntity.badRequest().body(TagResponse.failedResponse("连接服务器失败: " + e.getMessage()));
        }

        Integer namespaceIndex = params.getNamespaceIndex();
        String identifier = params.getIdentifier();

        Paging paging = new Paging();
        // Missing paging values default to offset 0 and limit 1000, and the limit also caps how
        // many tags one request returns.
        paging.setOffset(params.getOffset() == null ? 0 : params.getOffset());
        paging.setLimit(params.getLimit() == null ? 1000 : params.getLimit());

        try {
            List<UaNode> allNodes = new ArrayList<>();
            NodeId rootNode = Identifiers.RootFolder;
            // Browsing starts at the standard Root folder unless both a namespace index and a
            // non-blank identifier are given; the identifier always becomes a string-typed NodeId,
            // e.g. 2 and "Line1" give ns=2;s=Line1.
            if (namespaceIndex != null && StringUtils.hasText(identifier)) {
                rootNode = new NodeId(namespaceIndex, identifier);
            }
            listNodes(client, rootNode, allNodes, matcher, paging);

            if (allNodes.isEmpty()) {
                return ResponseEntity.ok(TagResponse.successResponse(Collections.emptyList()));
            }

            // The cast holds because listNodes collects only nodes whose class is Variable.
            return ResponseEntity.ok(TagResponse.successResponse(allNodes.stream().map(node -> new SimpleNode((UaVariableNode) node)).collect(Collectors.toList())));

        } catch (Exception e) {
            e.printStackTrace();
            // Browse errors, including a UaException thrown by listNodes, end here as a 400, and
            // the finally block still disconnects.
            return ResponseEntity.badRequest().body(TagResponse.failedResponse("读取数据点异常: " + e.getMessage()));
        } finally {
            // 确定关闭连接
            client.disconnect();
        }

    }

    /**
     * Recursive depth-first walk that appends matching variable nodes to allNodes; allNodes and
     * paging are shared by every recursive call, so the limit and the match counting apply across
     * the whole tree, not per folder.
     */
    private void listNodes(OpcUaClient client, NodeId rootNode, List<UaNode> allNodes, NodeMatcher matcher, Paging paging) throws UaException {

        // Checked before browsing, so no further server round trip is made once the page is full;
        // a limit of 0 or less returns at once with nothing.
        if (allNodes.size() >= paging.getLimit()) {
            return;
        }

        List<? extends UaNode> nodes = client.getAddressSpace().browseNodes(rootNode);

        if (CollectionUtils.isEmpty(nodes)) {
            return;
        }

        for (UaNode node : nodes) {

            NodeClass nodeClass = node.getNodeClass();

            // Variables are treated as leaves: they are matched on browse name and never browsed
            // further.
            if (nodeClass == NodeClass.Variable) {
                if (matcher.check(node.getBrowseName().getName())) {
                    // Each match calls moveOn exactly once, and only a zero result adds the node,
                    // so Paging alone decides which matches are skipped.
                    if (paging.moveOn() == 0) {
                        allNodes.add(node);
                        if (allNodes.size() >= paging.getLimit()) {
                            return;
                        }
                    }
                }
            } else if (nodeClass != NodeClass.Unspecified) {
                // Every class other than Variable and Unspecified, such as objects, views, methods
                // and types, is browsed recursively.
                listNodes(client, node.getNodeId(), allNodes, matcher, paging);
                // allNodes never grows past the limit because each add is followed by a check, so
                // == here acts like >=; with limit 2, once the second variable is added, each
                // caller up the stack sees size 2 and returns without browsing its remaining
                // siblings.
                if (allNodes.size() == paging.getLimit()) {
                    return;
                }
            }
        }
    }

    /**
     * Opens a session to the first server in the group that accepts one, and throws when the
     * settings are unusable, the group is empty, or no server connects.
     */
    private OpcUaClient getClient(Settings settings) throws Exception {
        OpcServerGroup serverGroup = new OpcServerGroup(settings);
        if (!serverGroup.isUsable()) {
            throw new IllegalArgumentException("服务器配置有误, " + serverGroup.getErrorMessage());
        }

        if (serverGroup.isEmpty()) {
            throw new IllegalArgumentException("服务器配置有误");
        }

        // Sorting happens before the loop, so servers are tried in the order this call leaves
        // them.
        serverGroup.sortToMasterFirst();
        // One builder serves every attempt; only the endpoint and application name change per
        // server, and all other settings carry over.
        OpcUaClientConfigBuilder opcUaClientConfigBuilder = OpcUaClientConfig.builder();
        opcUaClientConfigBuilder.setApplicationUri(keyStoreLoader.getApplicationURI());
        opcUaClientConfigBuilder.setCertificate(keyStoreLoader.getClientCertificate());
        opcUaClientConfigBuilder.setKeyPair(keyStoreLoader.getClientKeyPair());

        opcUaClientConfigBuilder.setConnectTimeout(Unsigned.uint(5000));//5s
        opcUaClientConfigBuilder.setKeepAliveInterval(Unsigned.uint(15000));// 15s
        opcUaClientConfigBuilder.setKeepAliveTimeout(Unsigned.uint(30000));// 30s
        opcUaClientConfigBuilder.setKeepAliveFailuresAllowed(Unsigned.uint(3)); // 3
        opcUaClientConfigBuilder.setRequestTimeout(Unsigned.uint(150000)); // 150s
        opcUaClientConfigBuilder.setAcknowledgeTimeout(Unsigned.uint(30000));// 30s

        // A user identity is used only when both name and password have text; if either is blank,
        // the session is anonymous.
        if (StringUtils.hasText(settings.getProviderUserName()) && StringUtils.hasText(settings.getProviderPassword())) {
            opcUaClientConfigBuilder.setIdentityProvider(new UsernameProvider(settings.getProviderUserName(), settings.getProviderPassword()));
        } else {
            opcUaClientConfigBuilder.setIdentityProvider(new AnonymousProvider());
        }
        OpcUaClient client = null;
        for (OpcServerConfig serverConfig : serverGroup.getServers()) {
            try {
                // A failure to fetch this server's endpoint is caught below, and the loop goes on
                // to the next server.
                EndpointDescription endpoint = OpcuaUtils.getEndpoint(serverConfig, true);
                opcUaClientConfigBuilder.setEndpoint(endpoint);
                // The application name is copied from the server description inside the chosen
                // endpoint.
                opcUaClientConfigBuilder.setApplicationName(LocalizedText.english(endpoint.getServer().getApplicationName().getText()));
                OpcUaClientConfig clientConfig = opcUaClientConfigBuilder.build();
                client = OpcUaClient.create(clientConfig);
                // Waits at most 5 seconds for the session; a timeout throws, is logged below, and
                // the client is disconnected before the next server is tried.
                client.connect().get(5, TimeUnit.SECONDS);
                return client;
            } catch (Exception e) {
                log.error("扫描数据点,连接服务器失败, {}", serverConfig.getServerIdentifier(), e);
                if (client != null) {
                    client.disconnect();
                }
            }
        }
        // Reached only after every server has failed; scanTags reports this message as a 400
        // connection failure.
        throw new IllegalStateException("所有服务器都不可用");
    }

}
