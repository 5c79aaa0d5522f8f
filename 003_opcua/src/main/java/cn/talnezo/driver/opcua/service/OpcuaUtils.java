/*
 * Static helpers for an OPC UA driver built on Eclipse Milo. They build string keys for devices
 * and cached connection settings, pick a server endpoint, map configuration strings to Milo
 * security enums, and turn a data type name plus a value into a write Variant. getEndpoint is the
 * main path: it queries the server through getEndpoints, resolves the configured mode and policy
 * with getMessageSecurityMode and getSecurityPolicy, and keeps the first endpoint that matches
 * both. Every name backingClass2dataType returns is accepted by object2Variant, so the two can be
 * chained. The class has no fields, so no call order is required.
 */
package cn.talnezo.driver.opcua.service;

import cn.talnezo.driver.opcua.models.Config;
import cn.talnezo.driver.opcua.models.OpcServerConfig;
import cn.talnezo.driver.opcua.models.Settings;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.eclipse.milo.opcua.stack.client.DiscoveryClient;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;
import org.eclipse.milo.opcua.stack.core.types.enumerated.IdType;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode;
import org.eclipse.milo.opcua.stack.core.types.structured.EndpointDescription;

public class OpcuaUtils {
    /**
     * 构建设备标识: tableId#deviceId
     *
     * @param tableId  设备表 id
     * @param deviceId 设备 id
     * @return 设备标识
     */
    public static String getDeviceIdentifier(String tableId, String deviceId) {
        // Joins the two ids with '#', so table "t1" and device "d7" give "t1#d7"; a null argument
        // is written as the text "null".
        return String.format("%s#%s", tableId, deviceId);
    }

    /**
     * 获取指定服务器配置的连接端点描述
     *
     * @param serverConfig 服务器配置
     * @param replaceURL   是否替换地址: 端点描述信息从服务器获取, 此参数表示查询后是否使用配置的地址替换端点描述的地址
     * @return 端点描述
     * @throws IllegalStateException 地址查询不到可连接的服务列表 / 指定安全模式和安全策略找不到合适的服务配置
     */
    public static EndpointDescription getEndpoint(OpcServerConfig serverConfig, boolean replaceURL) {
        // Discovery goes to the configured URL. A failure there surfaces as IllegalStateException
        // from getEndpoints before any matching is done.
        List<EndpointDescription> endpoints = getEndpoints(serverConfig.getEndPointUrl());
        if (endpoints.isEmpty()) {
            // 没有找到? 抛出异常
            throw new IllegalStateException("未查询到 OpcUa 服务列表");
        }
        // 选择安全模式和安全策略
        MessageSecurityMode mode = getMessageSecurityMode(serverConfig.getSecurityMode());
        // Both lookups throw IllegalArgumentException for an unrecognized string, so a bad setting
        // fails here rather than showing up as an empty match below.
        SecurityPolicy policy = getSecurityPolicy(serverConfig.getSecurityPolicy());
        // Policies are compared by URI because an EndpointDescription carries only the policy URI.
        // When several endpoints pass both filters, the one the server listed first wins.
        Optional<EndpointDescription> endpointOpt = endpoints
                .stream()
                .filter(e -> e.getSecurityMode().equals(mode))
                .filter(e -> e.getSecurityPolicyUri().equals(policy.getUri()))
                .findFirst();
        if (!endpointOpt.isPresent()) {
            throw new IllegalStateException("未找到匹配的 OpcUa 服务器: " + serverConfig.getEndPointUrl());
        }
        // With replaceURL set and the URLs differing beyond letter case, a copy is built that
        // keeps every field but the URL, so the client dials the configured address instead of the
        // one the server advertises. A difference in letter case alone keeps the server's own
        // description.
        EndpointDescription endpoint = endpointOpt.get();
        // 如果需要替换地址
        if (!endpoint.getEndpointUrl().equalsIgnoreCase(serverConfig.getEndPointUrl()) && replaceURL) {
            // 使用配置的地址替换端点描述的地址
            endpoint = new EndpointDescription(
                    serverConfig.getEndPointUrl(),
                    endpoint.getServer(),
                    endpoint.getServerCertificate(),
                    endpoint.getSecurityMode(),
                    endpoint.getSecurityPolicyUri(),
                    endpoint.getUserIdentityTokens(),
                    endpoint.getTransportProfileUri(),
                    endpoint.getSecurityLevel()
            );
        }
        return endpoint;
    }

    /**
     * 根据地址获取服务器端点列表
     * <p>
     * 查询结果为空时返回空列表
     *
     * @param endpointUrl 连接地址
     * @return 端点列表
     * @throws IllegalStateException DiscoveryClient 获取 OpcUa 服务器列表异常, 不能用于服务器连接
     */
    public static List<EndpointDescription> getEndpoints(String endpointUrl) {
        List<EndpointDescription> endpoints;
        try {
            // Blocks for at most 15 seconds. A timeout, an interruption or a failed discovery
            // future all land in the catch below and are rethrown as IllegalStateException with
            // the cause kept.
            endpoints = DiscoveryClient.getEndpoints(endpointUrl).get(15, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException("DiscoveryClient获取 OpcUa 服务器列表出错: " + endpointUrl, e);
        }
        // A null result becomes an empty list, which getEndpoint then reports as no server list
        // found.
        return endpoints == null ? Collections.emptyList() : endpoints;
    }

    /**
     * 根据字符串获取到安全模式
     * <p>
     * 同时支持 "Sign&Encrypt" 写法, 对应 "SignAndEncrypt"
     *
     * @param mode String
     * @return 安全模式
     */
    public static MessageSecurityMode getMessageSecurityMode(String mode) {
        // Matches the text against enum constant names ignoring case, so "signandencrypt" and
        // "none" both resolve. A null mode matches nothing and ends in the exception below.
        for (MessageSecurityMode value : MessageSecurityMode.values()) {
            if (value.name().equalsIgnoreCase(mode)) {
                return value;
            }
        }
        // 兼容带 & 符号的写法
        if ("Sign&Encrypt".equalsIgnoreCase(mode)) {
            return MessageSecurityMode.SignAndEncrypt;
        }
        throw new IllegalArgumentException("未知的安全模式: " + mode);
    }

    /**
     * 根据字符串获取安全策略
     *
     * @param policy String
     * @return 安全策略
     */
    public static SecurityPolicy getSecurityPolicy(String policy) {
        // Compares against the enum constant name, not the policy URI, so a setting must read like
        // "Basic256Sha256" (in any case) rather than the full URI.
        for (SecurityPolicy value : SecurityPolicy.values()) {
            if (value.name().equalsIgnoreCase(policy)) {
                return value;
            }
        }
        throw new IllegalArgumentException("未知的安全策略: " + policy);
    }

    /**
     * 返回设备配置的唯一标识
     * <p>
     * 唯一标识的生成规则: endPointUrl/securityMode/securityPolicy
     *
     * @param config DeviceConfig
     * @return endPointUrl/securityMode/securityPolicy
     */
    public static String getDeviceConfigUniqueKey(Config config) {
        Settings settings = config.getSettings();
        // A Config without settings is rejected with IllegalArgumentException before any field is
        // read.
        if (settings == null) {
            throw new IllegalArgumentException("");
        }
        return getDeviceConfigUniqueKey(settings.getEndPointUrl(), settings.getSecurityMode(), settings.getSecurityPolicy());
    }

    /**
     * 拼接用于缓存连接参数的缓存 key
     *
     * @param endPointUrl    OpcUa 服务地址
     * @param securityMode   安全模式
     * @param securityPolicy 安全策略
     * @return endPointUrl/securityMode/securityPolicy
     */
    public static String getDeviceConfigUniqueKey(String endPointUrl, String securityMode, String securityPolicy) {
        // The three values are joined by '/' exactly as given, so the URL's own slashes stay in
        // the key. Mode spellings such as "SignAndEncrypt" and "Sign&Encrypt" give different keys
        // even though getMessageSecurityMode resolves both to the same mode.
        return String.format("%s/%s/%s", endPointUrl, securityMode, securityPolicy);
    }


    /**
     * Maps an identifier type to the letter used in the standard NodeId text form, as in
     * "ns=2;s=Tag1"; a null id makes the switch throw NullPointerException.
     */
    public static String formatIdType(IdType id) {
        switch (id) {
            case String:
                return "s";
            case Guid:
                return "g";
            case Numeric:
                return "i";
            case Opaque:
                return "b";
            default:
                // 基本不可能, 所以随意是无所谓的
                return "s";
        }
    }
    /**
     * 类型 转 dataType
     */
    public static String backingClass2dataType(String shortName) {
        // Takes the simple class name of a value type and returns a type name that both
        // object2Variant and TypeConvert.toVariant accept. Any other name, such as a date or array
        // type, gives null, which callers must check for.
        switch (shortName) {
            case "UByte":
                return "UNSIGNED_BYTE";
            case "Byte":
                return "SIGNED_BYTE";
            case "UShort":
                return "UNSIGNED_SHORT";
            case "Short":
                return "SIGNED_SHORT";
            case "UInteger":
                return "UNSIGNED_INTEGER";
            case "Integer":
                return "SIGNED_INTEGER";
            case "ULong":
                return "UNSIGNED_LONG";
            case "Long":
                return "SIGNED_LONG";
            case "Float":
                return "FLOAT";
            case "Double":
                return "DOUBLE";
            case "String":
                return "STRING";
            case "Boolean":
                return "BOOL";
            default:
                return null;
        }

    }
    /**
     * 数据类型转换
     * <p>
     * value 一般来说是数字
     *
     * @param dataType 数据类型
     * @param value    值
     * @return 数据变量
     * @throws NumberFormatException    数字转换异常, 值不是数字
     * @throws IllegalArgumentException 数据转换异常, 数据类型未定义
     */
    public static Variant object2Variant(String dataType, Object value) throws NumberFormatException, IllegalArgumentException {
        // The value is converted through its toString text, so a null value throws
        // NullPointerException here, and numbers reach the parsers below in their printed form.
        String valueStr = value.toString();
        // Type names match ignoring case, and each numeric type accepts both the short style name
        // and the long name produced by backingClass2dataType.
        switch (dataType.toUpperCase()) {
            // ============================= 无符号 ============================
            case "UBYTE":
            case "UNSIGNED_BYTE":
                return new Variant(Unsigned.ubyte(valueStr));
            case "UINT16":
            case "UNSIGNED_SHORT":
                return new Variant(Unsigned.ushort(valueStr));
            case "UINT32":
            case "UNSIGNED_INTEGER":
                return new Variant(Unsigned.uint(valueStr));
            case "UINT64":
            case "UNSIGNED_LONG":
                return new Variant(Unsigned.ulong(valueStr));

            // ============================= 有符号 ============================
            case "SBYTE":
            case "SIGNED_BYTE":
                // Signed integers use the boxed valueOf parsers. Decimal text such as "12.5", or
                // out-of-range text such as "200" for a byte, throws NumberFormatException instead
                // of being truncated the way TypeConvert.toVariant does.
                return new Variant(Byte.valueOf(valueStr));
            case "INT16":
            case "SIGNED_SHORT":
                return new Variant(Short.valueOf(valueStr));
            case "INT32":
            case "SIGNED_INTEGER":
                return new Variant(Integer.valueOf(valueStr));
            case "INT64":
            case "SIGNED_LONG":
                return new Variant(Long.valueOf(valueStr));

            // ============================= 浮点数 ============================
            case "FLOAT":
                return new Variant(Float.parseFloat(valueStr));
            case "DOUBLE":
                return new Variant(Double.valueOf(valueStr));

            // ============================= 布尔 ============================
            case "BOOLEAN":
            case "BOOL":
                try {
                    // 小于 0.5 为 false
                    float n = Float.parseFloat(valueStr);
                    // Numeric text becomes true at 0.5 or above: "0.7" gives true, while "0.2" and
                    // "-3" give false. Text that is not a number falls through to the catch.
                    return new Variant(n >= 0.5);
                } catch (NumberFormatException | NullPointerException e) {
                    // Only the words true and false, in any case, are accepted as a fallback.
                    // Anything else, such as "yes", is rejected with the parse error attached as
                    // the cause.
                    if (valueStr.equalsIgnoreCase("true") || valueStr.equalsIgnoreCase("false")) {
                        return new Variant(Boolean.valueOf(valueStr));
                    }
                    throw new IllegalArgumentException("数据类型转换失败, 无法将 " + valueStr + " 转换为 " + dataType, e);
                }

            case "STRING":
                // Text is passed through unchanged, without trimming.
                return new Variant(valueStr);
            default:
                throw new IllegalArgumentException("数据类型转换失败, 未定义的数据类型:" + dataType);
        }
    }
}
