/*
 * Stand-in for the maker's driver SDK and for the platform: what a driver sends is written to the
 * log, one JSON line per call, under the logger "platform".
 */
package io.github.talnezo.sdk.driver.data;

import io.github.talnezo.sdk.driver.model.Point;
import io.github.talnezo.sdk.driver.model.RunLog;

import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 向平台发送数据
 */
public class DataSender {

    private final Logger log = LoggerFactory.getLogger("platform");

    private final ObjectMapper objectMapper;

    public DataSender(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public boolean isRunning() {
        return true;
    }

    public void writePoint(Point point) {
        send("writePoint", point);
    }

    public void writeRunLog(RunLog runLog) {
        send("writeRunLog", runLog);
    }

    public void logInfo(String table, String device, String message) {
        sendLog("logInfo", table, device, message);
    }

    public void logWarn(String table, String device, String message) {
        sendLog("logWarn", table, device, message);
    }

    public void logError(String table, String device, String message) {
        sendLog("logError", table, device, message);
    }

    private void sendLog(String kind, String table, String device, String message) {
        Map<String, String> body = new LinkedHashMap<>();
        body.put("table", table);
        body.put("device", device);
        body.put("message", message);
        send(kind, body);
    }

    private void send(String kind, Object body) {
        Map<String, Object> line = new LinkedHashMap<>();
        line.put(kind, body);
        try {
            log.info(objectMapper.writeValueAsString(line));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("序列化数据失败: " + kind, e);
        }
    }
}
