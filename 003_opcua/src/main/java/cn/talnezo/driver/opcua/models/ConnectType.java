/*
 * Connection mode that decides whether a server group uses only the master, only backups, or both.
 */
package cn.talnezo.driver.opcua.models;

/**
 * <p>Title: ConnectType</p>
 * 连接类型
 */
public enum ConnectType {
    /**
     * 仅主服务器
     */
    MASTER_ONLY,
    /**
     * 仅备服务器
     */
    BACKUP_ONLY,
    /**
     * 自动选择
     */
    AUTO;

    /**
     * Both lookups ignore case, so auto gives AUTO. Unmatched or null text yields null here and
     * defaultValue in fromOrDefault.
     */
    public static ConnectType fromString(String text) {
        for (ConnectType type : values()) {
            if (type.name().equalsIgnoreCase(text)) {
                return type;
            }
        }
        return null;
    }

    public static ConnectType fromOrDefault(String text, ConnectType defaultValue) {
        for (ConnectType type : values()) {
            if (type.name().equalsIgnoreCase(text)) {
                return type;
            }
        }
        return defaultValue;
    }
}
