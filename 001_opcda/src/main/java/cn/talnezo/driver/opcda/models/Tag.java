/*
 * Extends the SDK tag with OPC-specific data: the OPC item id, a read/write flag, a storage data
 * type name and an untyped params object. Config.merge removes duplicate tags by the base id, not
 * by itemid.
 */
package cn.talnezo.driver.opcda.models;

public class Tag extends io.github.talnezo.sdk.driver.model.Tag {

    /**
     * OPC的ID
     */
    private String itemid;

    /**
     * 读写属性
     */
    private Boolean rw;

    /**
     * 存储的数据类型
     */
    private String storageDataType;

    /**
     * 绑定的参数
     */
    private Object params;

    public Tag() {
    }

    /**
     * Sets only the OPC fields and leaves the base tag to its no-argument constructor.
     */
    public Tag(String itemid, Boolean rw) {
        this.itemid = itemid;
        this.rw = rw;
    }

    /**
     * Passes id and name to the base constructor with its other four arguments null. itemid and rw
     * stay null.
     */
    public Tag(String id, String name) {
        super(id, name, null, null, null, null);
    }

    public String getItemid() {
        return itemid;
    }

    public void setItemid(String itemid) {
        this.itemid = itemid;
    }

    public Boolean getRw() {
        return rw;
    }

    public void setRw(Boolean rw) {
        this.rw = rw;
    }

    public String getStorageDataType() {
        return storageDataType;
    }

    public void setStorageDataType(String storageDataType) {
        this.storageDataType = storageDataType;
    }

    public Object getParams() {
        return params;
    }

    public void setParams(Object params) {
        this.params = params;
    }

    @Override
    public String toString() {
        // Base tag values are read through their getters, so the text shows the OPC fields
        // together with id, name, value, range, fixed and mod.
        return "Tag{" +
                "itemid='" + itemid + '\'' +
                ", rw=" + rw +
                ", storageDataType='" + storageDataType + '\'' +
                ", params=" + params +
                ", id='" + getId() + '\'' +
                ", name='" + getName() + '\'' +
                ", tagValue=" + getTagValue() +
                ", range=" + getRange() +
                ", fixed=" + getFixed() +
                ", mod=" + getMod() +
                '}';
    }
}
