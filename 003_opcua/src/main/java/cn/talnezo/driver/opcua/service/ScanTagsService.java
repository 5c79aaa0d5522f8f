/*
 * Browses an OPC UA server's address space and returns, one page at a time, the variable nodes
 * whose browse names pass an include/exclude/regex filter. A request arrives as UTF-8 JSON bytes,
 * is parsed into ScanTagParams with Gson and is handed to scanTags(params). That method builds the
 * filter, opens a fresh client through getClient, walks the tree depth first with listNodes and
 * wraps the nodes in a TagResponse. getClient tries each configured server, master first, and the
 * client it returns is disconnected when the scan ends. Once the JSON is parsed, filter,
 * connection and browse failures come back as failed responses rather than exceptions.
 */
package cn.talnezo.driver.opcua.service;

import cn.talnezo.driver.opcua.dto.NodeMatcher;
import cn.talnezo.driver.opcua.dto.Paging;
import cn.talnezo.driver.opcua.dto.ScanTagParams;
import cn.talnezo.driver.opcua.dto.SimpleNode;
import cn.talnezo.driver.opcua.dto.TagResponse;
import cn.talnezo.driver.opcua.models.OpcServerConfig;
import cn.talnezo.driver.opcua.models.OpcServerGroup;
import cn.talnezo.driver.opcua.models.Settings;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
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
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 扫描 OpcUa 服务器数据点
 */
@Service
public class ScanTagsService {
    private final Logger logger = LoggerFactory.getLogger(ScanTagsService.class);

    /**
     * One Gson instance is shared by all requests; Gson's fromJson is thread-safe.
     */
    private final Gson gson = new Gson();

    /**
     * Supplies the client application URI, certificate and key pair used for every connection
     * attempt.
     */
    private final KeyStoreLoader keyStoreLoader;

    public ScanTagsService(KeyStoreLoader keyStoreLoader) {
        this.keyStoreLoader = keyStoreLoader;
    }

    /**
     * 开始点位扫描
     */
    public Object scanTags(Map<String, List<String>> headers, byte[] data) {
        String requestData = new String(data, StandardCharsets.UTF_8);
        ScanTagParams params;
        try {
            // A parse failure is logged with the raw text and rethrown as IllegalArgumentException
            // that carries only the parser's message.
            params = gson.fromJson(requestData, ScanTagParams.class);
        } catch (Exception e) {
            logger.error("解析请求参数失败: {}", requestData, e);
            throw new IllegalArgumentException("解析请求参数失败: " + e.getMessage());
        }

        return scanTags(params);
    }

    /**
     * 扫描 OpcUa 服务器的点位
     */
    public TagResponse scanTags(ScanTagParams params) {
        logger.debug("扫描数据点: {}", params);

        String include = params.getInclude();
        String exclude = params.getExclude();
        // Both lists are comma-separated, and blank segments are dropped before trimming, so " a,
        // b,,c " becomes [a, b, c]. A missing or blank value gives an empty list.
        List<String> includes = StringUtils.hasText(include) ? Arrays.stream(include.split(",")).filter(StringUtils::hasText).map(String::trim).collect(Collectors.toList()) : Collections.emptyList();
        List<String> excludes = StringUtils.hasText(exclude) ? Arrays.stream(exclude.split(",")).filter(StringUtils::hasText).map(String::trim).collect(Collectors.toList()) : Collections.emptyList();
        NodeMatcher matcher = new NodeMatcher(includes, excludes, params.getRegex());
        OpcUaClient client;
        try {
            // The filter is initialized before connecting, so a bad pattern is reported without
            // opening a connection.
            matcher.init();
        } catch (Exception e) {
            logger.error("扫描数据点: 解析过滤条件失败, matcher = {}", matcher, e);
            return TagResponse.failedResponse(e.getMessage());
        }

        try {
            // getClient either returns a connected client or throws, so client is non-null in the
            // finally block below.
            client = getClient(params.getSettings());
        } catch (Exception e) {
            return TagResponse.failedResponse("连接服务器失败: " + e.getMessage());
        }

        Integer namespaceIndex = params.getNamespaceIndex();
        String identifier = params.getIdentifier();
        Paging paging = new Paging();
        // Missing paging values default to an offset of 0 and a limit of 1000 nodes.
        paging.setOffset(params.getOffset() == null ? 0 : params.getOffset());
        paging.setLimit(params.getLimit() == null ? 1000 : params.getLimit());
        try {
            List<UaNode> allNodes = new ArrayList<>();
            NodeId rootNode = Identifiers.RootFolder;
            // A custom start node needs both a namespace index and a non-blank identifier, and the
            // identifier always builds a string-typed NodeId. Otherwise the walk starts at the
            // root folder and covers the whole tree.
            if (namespaceIndex != null && StringUtils.hasText(identifier)) {
                rootNode = new NodeId(namespaceIndex, identifier);
            }
            listNodes(client, rootNode, allNodes, matcher, paging);
            if (allNodes.isEmpty()) {
                return TagResponse.successResponse(Collections.emptyList());
            }
            // The cast holds because listNodes only collects nodes whose class is Variable.
            return TagResponse.successResponse(allNodes.stream().map(node -> new SimpleNode((UaVariableNode) node)).collect(Collectors.toList()));
        } catch (Exception e) {
            // UaException / ExecutionException
            logger.error("读取数据点异常:", e);
            return TagResponse.failedResponse("读取数据点异常: " + e.getMessage());
        } finally {
            // Each scan opens its own connection and closes it here, on success and on error
            // alike.
            client.disconnect();
        }
    }

    /**
     * 列出节点的所有 Variable 子节点 (叶子节点)
     * <p>
     * 属性和方法也将会被处理
     *
     * @param client Client
     * @throws UaException 浏览节点失败
     */
    private void listNodes(OpcUaClient client, NodeId rootNode, List<UaNode> allNodes, NodeMatcher matcher, Paging paging) throws UaException {
        // 获取到下一级的所有的子节点
        List<? extends UaNode> nodes = client.getAddressSpace().browseNodes(rootNode);
        // A node without children, or a null browse result, ends this branch.
        if (CollectionUtils.isEmpty(nodes)) {
            return;
        }
        for (UaNode node : nodes) {
            NodeClass nodeClass = node.getNodeClass();
            // Variables are the leaves of the search: they are filtered and collected but never
            // browsed further, so nodes beneath a variable are not visited.
            if (nodeClass == NodeClass.Variable) {
                // 判断名称是否匹配
                if (matcher.check(node.getBrowseName().getName())) {
                    // 分页判断
                    if (paging.moveOn() == 0) {
                        // Every matching variable advances the paging state through moveOn(),
                        // whether it is kept or not. Only a zero result adds it to the page.
                        allNodes.add(node);
                    }
                    // 限制结果
                    if (allNodes.size() >= paging.getLimit()) {
                        // Once the page holds limit nodes the walk stops; with the default limit,
                        // adding the 1000th node ends this call.
                        return;
                    }
                }
                continue;
            }
            // Method / Property / Object 继续查找
            if (nodeClass != NodeClass.Unspecified) {
                // Objects, methods, types and every other specified class are descended into depth
                // first; only Unspecified nodes are skipped. allNodes and paging are shared by all
                // levels of the recursion.
                listNodes(client, node.getNodeId(), allNodes, matcher, paging);
                // Checking the limit after each child lets a full page stop every enclosing loop,
                // not only the innermost one.
                if (allNodes.size() >= paging.getLimit()) {
                    return;
                }
            }
        }
    }

    /**
     * 获取到连接 OpcUa 服务器的客户端
     * <p>
     * 注意: 返回值是没有连接池的
     * <p>
     * 连接服务器失败: 读取 PKI 文件失败 / 创建客户端失败 / 查询服务列表失败 / 连接服务器失败
     */
    private OpcUaClient getClient(Settings settings) throws Exception {
        // The group is built from the request settings and must be usable and non-empty. Its error
        // message goes into the exception text.
        OpcServerGroup serverGroup = new OpcServerGroup(settings);
        if (!serverGroup.isUsable()) {
            throw new IllegalArgumentException("服务器配置有误, " + serverGroup.getErrorMessage());
        }
        if (serverGroup.isEmpty()) {
            throw new IllegalArgumentException("服务器配置有误");
        }
        // 主服务器排在最前面
        serverGroup.sortToMasterFirst();

        // One builder holds the settings shared by every attempt: application identity from
        // keyStoreLoader, timeouts in milliseconds and the identity provider. Only the endpoint
        // and application name change per server below.
        OpcUaClientConfigBuilder builder = OpcUaClientConfig.builder();
        // 设置 application uri
        builder.setApplicationUri(keyStoreLoader.getApplicationURI());
        // 设置安全证书
        builder.setCertificate(keyStoreLoader.getClientCertificate());
        // 证书私钥
        builder.setKeyPair(keyStoreLoader.getClientKeyPair());

        // 连接超时
        builder.setConnectTimeout(Unsigned.uint(5000));
        // 保活间隔 (心跳频率)
        builder.setKeepAliveInterval(Unsigned.uint(15000));
        // 保活超时
        builder.setKeepAliveTimeout(Unsigned.uint(30000));
        // 保活失败次数
        builder.setKeepAliveFailuresAllowed(Unsigned.uint(3));
        // 设置消息请求超时时间
        builder.setRequestTimeout(Unsigned.uint(150000));
        // 设置确认超时时间
        builder.setAcknowledgeTimeout(Unsigned.uint(30000));
        // 设置身份认证方式
        if (StringUtils.hasText(settings.getProviderUserName()) && StringUtils.hasText(settings.getProviderPassword())) {
            // Username login needs both the name and the password to be non-blank; otherwise the
            // session is anonymous.
            builder.setIdentityProvider(new UsernameProvider(settings.getProviderUserName(), settings.getProviderPassword()));
        } else {
            builder.setIdentityProvider(new AnonymousProvider());
        }

        EndpointDescription endpoint;
        OpcUaClientConfig config;
        OpcUaClient client = null;
        // Servers are tried in order. The first that yields a matching endpoint and connects
        // within 5 seconds is returned, and each failure is logged before the next server is
        // tried.
        for (OpcServerConfig serverConfig : serverGroup.getServers()) {
            try {
                // replaceURL=true makes the client dial the configured address even when the
                // server advertises a different URL.
                endpoint = OpcuaUtils.getEndpoint(serverConfig, true);
                builder.setEndpoint(endpoint);
                // 设置应用名称
                builder.setApplicationName(LocalizedText.english(endpoint.getServer().getApplicationName().getText()));
                config = builder.build();
                client = OpcUaClient.create(config);
                // 等待连接完成, 最多 5 秒
                client.connect().get(5, TimeUnit.SECONDS);
                return client;
            } catch (Exception e) {
                logger.error("扫描数据点,连接服务器失败, {}", serverConfig.getServerIdentifier(), e);
                if (client != null) {
                    // A client created during a failed attempt is disconnected before the next
                    // server is tried.
                    client.disconnect();
                }
            }
        }
        // Reached only when every server failed; the individual causes appear only in the log.
        throw new IllegalStateException("所有服务器都不可用");
    }
}
