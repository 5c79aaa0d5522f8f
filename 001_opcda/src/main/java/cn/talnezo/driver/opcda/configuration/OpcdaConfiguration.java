/*
 * Registers OpcdaDriverProperties as a configuration-properties bean, so values under the opcda
 * prefix are bound to it and it can be injected.
 */
package cn.talnezo.driver.opcda.configuration;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(OpcdaDriverProperties.class)
public class OpcdaConfiguration {

}
