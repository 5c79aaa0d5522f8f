package cn.talnezo.driver.opcda.models;

public enum ConnectType {
    /**
     * 只连主服务器
     */
    MASTER_ONLY,

    /**
     * 只连备份服务器
     */
    BACKUP_ONLY,

    /**
     * 自动选择
     */
    AUTO;

    /**
     * 根据名称查找枚举值，如果不存在则返回null
     *
     * @param text 枚举名称
     * @return 枚举值
     */
    public static ConnectType fromString(String text) {
        // Matching ignores case, so "auto" and "Auto" both give AUTO; a null text matches nothing.
        for (ConnectType type : ConnectType.values()) {
            if (type.name().equalsIgnoreCase(text)) {
                return type;
            }
        }
        return null;
    }

    /**
     * 根据名称查找枚举值，如果不存在，则返回默认值
     *
     * @param text         枚举名称
     * @param defaultValue 默认值
     * @return 枚举值
     */
    public static ConnectType fromOrDefault(String text, ConnectType defaultValue) {
        // Same lookup as fromString, but falls back to defaultValue for null or unknown names.
        for (ConnectType type : ConnectType.values()) {
            if (type.name().equalsIgnoreCase(text)) {
                return type;
            }
        }
        return defaultValue;
    }
}
