/*
 * Stand-in for the maker's driver SDK: only the members the drivers call.
 */
package io.github.talnezo.sdk.driver.model;

import java.util.Optional;

/**
 * 数据点的存储类型
 */
public enum FieldType {
    BOOLEAN,
    INTEGER,
    LONG,
    FLOAT,
    DOUBLE,
    STRING;

    /**
     * 按名称查找, 忽略大小写; 为 null 或未知时返回空
     */
    public static Optional<FieldType> fromString(String text) {
        for (FieldType type : values()) {
            if (type.name().equalsIgnoreCase(text)) {
                return Optional.of(type);
            }
        }
        return Optional.empty();
    }
}
