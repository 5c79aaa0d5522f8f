/*
 * Turns on binding of OpcuaDriverProperties and registers one KeyStoreLoader bean, which the
 * controller receives through its constructor for the client certificate, key pair and application
 * URI.
 */
package cn.talnezo.driver.opcua.configuration;

import cn.talnezo.driver.opcua.service.KeyStoreLoader;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(OpcuaDriverProperties.class)
public class OpcuaDriverConfiguration {

    @Bean
    public KeyStoreLoader keyStoreLoader(){
        return new KeyStoreLoader();
    }
}
