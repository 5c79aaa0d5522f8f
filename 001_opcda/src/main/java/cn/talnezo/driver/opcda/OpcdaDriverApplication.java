/*
 * Starts the Spring Boot application, which scans this package and its subpackages for the
 * driver's components and configuration.
 */
package cn.talnezo.driver.opcda;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 启动类
 *
 */
@SpringBootApplication
public class OpcdaDriverApplication {

	public static void main(String[] args) {
		SpringApplication.run(OpcdaDriverApplication.class, args);
	}
}
