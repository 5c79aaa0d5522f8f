package cn.talnezo.driver.opcua.models;

/**
 * 网络配置
 */
public class Network {
}
