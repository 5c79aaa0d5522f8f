package cn.talnezo.driver.opcda.models;

/**
 * 网络配置
 */
public class Network {
}
