/*
 * Stand-in for the maker's driver SDK: only the members the drivers call.
 */
package io.github.talnezo.sdk.driver.model;

/**
 * 数据点及其值
 */
public class Field<T extends Tag> {

    private final T tag;

    private Object value;

    public Field(T tag, Object value) {
        this.tag = tag;
        this.value = value;
    }

    public T getTag() {
        return tag;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
