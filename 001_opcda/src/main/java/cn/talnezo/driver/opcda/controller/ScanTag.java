/*
 * Immutable record of one point found by a scan: an id, a name and the OPC item id, set once in
 * the constructor and exposed through getters.
 */
package cn.talnezo.driver.opcda.controller;

/**
 * 扫描得到的数据点
 */
public class ScanTag {

    private final String id;

    private final String name;

    private final String itemid;

    public ScanTag(String id, String name, String itemid) {
        this.id = id;
        this.name = name;
        this.itemid = itemid;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getItemid() {
        return itemid;
    }
}
