/*
 * One write of a Command: the OPC item id and the value to write. Before writing, the driver puts
 * the entry of the command's params whose key equals param into value. If there is no such key,
 * value keeps what the configuration gave.
 */
package cn.talnezo.driver.opcda.models;

/**
 * 指令的操作: 向数据点写入值
 */
public class Op {
    /**
     * 参数名称
     */
    private String param;

    /**
     * OPC的ID
     */
    private String itemid;

    /**
     * 写入的值
     */
    private Object value;

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getItemid() {
        return itemid;
    }

    public void setItemid(String itemid) {
        this.itemid = itemid;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "Op{" +
                "param='" + param + '\'' +
                ", itemid='" + itemid + '\'' +
                ", value=" + value +
                '}';
    }
}
