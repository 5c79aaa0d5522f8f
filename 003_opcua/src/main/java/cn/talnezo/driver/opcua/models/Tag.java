/*
 * Driver tag that extends the SDK Tag with OPC UA addressing (namespace index, identifier and id
 * type), plus access, data type and extra params. SimpleNode.toTag fills identifier, id, name,
 * namespace index, id type and data type, and leaves rw, storageDataType and params null. toString
 * prints these fields together with inherited ones read through the base-class getters.
 */
package cn.talnezo.driver.opcua.models;

/**
 * 标签
 *
 */
public class Tag extends io.github.talnezo.sdk.driver.model.Tag {
    /** 位号值 */
    private String identifier;
    /** id类型 : string number guid */
    private String idType;
    /** 读写权限：true可写 false可读 */
    private Boolean rw;
    /** 数据类型 */
    private String dataType;
    /** 存储的媒体类型 */
    private String storageDataType;
    /**
     * Kept as text. SimpleNode.toTag writes its Integer index with String.valueOf, so index 2
     * becomes "2".
     */
    private String namespaceIndex;
    /**
     * Untyped extra data that none of the shown constructors sets.
     */
    private Object params;

    public Tag() {
    }

    /**
     * Leaves storageDataType and params null; the six-argument constructor below also sets
     * storageDataType. Neither constructor sets the inherited id or name.
     */
    public Tag(String identifier, String idType, Boolean rw, String dataType, String namespaceIndex) {
        this.identifier = identifier;
        this.idType = idType;
        this.rw = rw;
        this.dataType = dataType;
        this.namespaceIndex = namespaceIndex;
    }

    public Tag(String identifier, String idType, Boolean rw, String dataType, String storageDataType, String namespaceIndex) {
        this.identifier = identifier;
        this.idType = idType;
        this.rw = rw;
        this.dataType = dataType;
        this.storageDataType = storageDataType;
        this.namespaceIndex = namespaceIndex;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getIdType() {
        return idType;
    }

    public void setIdType(String idType) {
        this.idType = idType;
    }

    public Boolean getRw() {
        return rw;
    }

    public void setRw(Boolean rw) {
        this.rw = rw;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getStorageDataType() {
        return storageDataType;
    }

    public void setStorageDataType(String storageDataType) {
        this.storageDataType = storageDataType;
    }

    public String getNamespaceIndex() {
        return namespaceIndex;
    }

    public void setNamespaceIndex(String namespaceIndex) {
        this.namespaceIndex = namespaceIndex;
    }

    public Object getParams() {
        return params;
    }

    public void setParams(Object params) {
        this.params = params;
    }

    @Override
    public String toString() {
        // Reads id, name, tagValue, range, fixed and mod through base-class getters, so their
        // formatting comes from those values' own toString.
        return "Tag{" +
                "identifier='" + identifier + '\'' +
                ", idType='" + idType + '\'' +
                ", rw=" + rw +
                ", dataType='" + dataType + '\'' +
                ", storageDataType='" + storageDataType + '\'' +
                ", namespaceIndex='" + namespaceIndex + '\'' +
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
