/*
 * Stand-in for the maker's driver SDK: only the members the drivers call.
 */
package io.github.talnezo.sdk.driver;

import io.github.talnezo.sdk.driver.listener.BatchCmd;
import io.github.talnezo.sdk.driver.listener.Cmd;

import java.util.List;
import java.util.Map;

/**
 * 驱动程序, 由平台配置和下发指令
 *
 * @param <C>   驱动配置
 * @param <CMD> 指令
 * @param <TAG> 数据点
 */
public interface DriverApp<C, CMD, TAG> {

    void start(C config);

    void stop();

    Object run(Cmd<CMD> cmd);

    Object batchRun(BatchCmd<CMD> cmd);

    Object writeTag(Cmd<TAG> cmd);

    String schema();

    default Object httpProxy(String requestType, Map<String, List<String>> headers, byte[] data) {
        throw new UnsupportedOperationException("不支持 httpProxy");
    }

    default boolean supportHttpProxy() {
        return false;
    }

    default String getVersion() {
        return getClass().getPackage().getImplementationVersion();
    }
}
