/*
 * Stand-in for the platform that configures and commands the drivers; picked up by every driver
 * as a Spring Boot auto-configuration.
 */
package io.github.talnezo.sdk.driver.platform;

import io.github.talnezo.sdk.driver.data.DataSender;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

/**
 * 平台连接: 数据发送和指令下发
 */
@AutoConfiguration
@Import(PlatformLinkController.class)
public class PlatformAutoConfiguration {

    @Bean
    public DataSender dataSender(ObjectMapper objectMapper) {
        return new DataSender(objectMapper);
    }
}
