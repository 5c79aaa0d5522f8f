/*
 * Stand-in for the maker's driver SDK: only the members the drivers call.
 */
package io.github.talnezo.sdk.driver.model;

import java.util.List;
import java.util.Map;

/**
 * 一个设备一次上报的数据
 */
public class Point {

    private String id;

    private String table;

    private long time;

    private Map<String, FieldType> fieldTypes;

    private List<Field<? extends Tag>> fields;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public Map<String, FieldType> getFieldTypes() {
        return fieldTypes;
    }

    public void setFieldTypes(Map<String, FieldType> fieldTypes) {
        this.fieldTypes = fieldTypes;
    }

    public List<Field<? extends Tag>> getFields() {
        return fields;
    }

    public void setFields(List<Field<? extends Tag>> fields) {
        this.fields = fields;
    }
}
