/*
 * Starts the OPC UA driver as a Spring Boot application, which scans this package and its
 * subpackages for components.
 */
package cn.talnezo.driver.opcua;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class OpcuaDriverApplication {

    public static void main(String[] args) {
        SpringApplication.run(OpcuaDriverApplication.class,args);
    }

}
