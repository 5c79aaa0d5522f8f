/*
 * Describes one node write. namespaceIndex, identifier and idType locate the node, dataType says
 * how the value is converted before writing, and param can name the command parameter that
 * supplies the value. Every field except value has no setter, so it is fixed once set through the
 * six-argument constructor or by deserialization through the no-argument one.
 */
package cn.talnezo.driver.opcua.models;

/**
 * 指令的操作: 向节点写入值
 */
public class Op {
    /** 位号值 */
    private String identifier;
    /** id类型 : string number guid */
    private String idType;
    /** 参数名称 */
    private String param;
    /** 数据类型 */
    private String dataType;
    /** 命名空间 */
    private String namespaceIndex;
    /** 写入的值 */
    private Object value;

    public Op() {
    }

    public Op(String identifier, String idType, String param, String dataType, String namespaceIndex, Object value) {
        this.identifier = identifier;
        this.idType = idType;
        this.param = param;
        this.dataType = dataType;
        this.namespaceIndex = namespaceIndex;
        this.value = value;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getIdType() {
        return idType;
    }

    public String getParam() {
        return param;
    }

    public String getDataType() {
        return dataType;
    }

    public String getNamespaceIndex() {
        return namespaceIndex;
    }

    public Object getValue() {
        return value;
    }

    /**
     * This is the only setter, so the value alone can be swapped in after the op is built, for
     * example when a command parameter replaces the configured value.
     */
    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "Op{" +
                "identifier='" + identifier + '\'' +
                ", idType='" + idType + '\'' +
                ", param='" + param + '\'' +
                ", dataType='" + dataType + '\'' +
                ", namespaceIndex='" + namespaceIndex + '\'' +
                ", value=" + value +
                '}';
    }
}
