/*
 * Stand-in for the maker's driver SDK: only the members the drivers call.
 */
package io.github.talnezo.sdk.driver.model;

/**
 * 数据点
 */
public class Tag {

    private String id;

    private String name;

    private Object tagValue;

    private Object range;

    private Object fixed;

    private Object mod;

    public Tag() {
    }

    public Tag(String id, String name, Object tagValue, Object range, Object fixed, Object mod) {
        this.id = id;
        this.name = name;
        this.tagValue = tagValue;
        this.range = range;
        this.fixed = fixed;
        this.mod = mod;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getTagValue() {
        return tagValue;
    }

    public Object getRange() {
        return range;
    }

    public Object getFixed() {
        return fixed;
    }

    public Object getMod() {
        return mod;
    }
}
