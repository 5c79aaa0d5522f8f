/*
 * Stand-in for the platform that configures and commands the drivers: a person plays the platform
 * through these endpoints on the driver's own port.
 */
package io.github.talnezo.sdk.driver.platform;

import io.github.talnezo.sdk.driver.DriverApp;
import io.github.talnezo.sdk.driver.listener.BatchCmd;
import io.github.talnezo.sdk.driver.listener.Cmd;

import java.io.IOException;
import java.lang.reflect.Type;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.springframework.aop.support.AopUtils;
import org.springframework.core.ResolvableType;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * 平台下发的配置和指令, 请求体按驱动自身的泛型类型解析
 */
@RestController
@RequestMapping("/driver")
@SuppressWarnings({"rawtypes", "unchecked"})
public class PlatformLinkController {

    private final DriverApp driverApp;

    private final ObjectMapper objectMapper;

    /**
     * 驱动的配置, 指令和数据点类型
     */
    private final ResolvableType configType;

    private final ResolvableType commandType;

    private final ResolvableType tagType;

    public PlatformLinkController(DriverApp<?, ?, ?> driverApp, ObjectMapper objectMapper) {
        this.driverApp = driverApp;
        this.objectMapper = objectMapper;
        ResolvableType[] generics = ResolvableType.forClass(AopUtils.getTargetClass(driverApp)).as(DriverApp.class).getGenerics();
        this.configType = generics[0];
        this.commandType = generics[1];
        this.tagType = generics[2];
    }

    @PostMapping("/start")
    public void start(@RequestBody byte[] body) throws IOException {
        driverApp.start(read(body, configType.getType()));
    }

    @PostMapping("/stop")
    public void stop() {
        driverApp.stop();
    }

    @PostMapping("/run")
    public Object run(@RequestBody byte[] body) throws IOException {
        return driverApp.run(read(body, ResolvableType.forClassWithGenerics(Cmd.class, commandType).getType()));
    }

    @PostMapping("/batch-run")
    public Object batchRun(@RequestBody byte[] body) throws IOException {
        return driverApp.batchRun(read(body, ResolvableType.forClassWithGenerics(BatchCmd.class, commandType).getType()));
    }

    @PostMapping("/write-tag")
    public Object writeTag(@RequestBody byte[] body) throws IOException {
        return driverApp.writeTag(read(body, ResolvableType.forClassWithGenerics(Cmd.class, tagType).getType()));
    }

    @GetMapping("/schema")
    public String schema() {
        return driverApp.schema();
    }

    @PostMapping("/proxy/{requestType}")
    public Object httpProxy(@PathVariable String requestType, @RequestHeader HttpHeaders headers,
                            @RequestBody(required = false) byte[] body) {
        if (!driverApp.supportHttpProxy()) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "驱动不支持 httpProxy");
        }
        return driverApp.httpProxy(requestType, headers, body == null ? new byte[0] : body);
    }

    private <T> T read(byte[] body, Type type) throws IOException {
        return objectMapper.readValue(body, objectMapper.constructType(type));
    }
}
