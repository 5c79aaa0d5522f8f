/*
 * Mutable command bean that Jackson fills through setters. It holds an id, a map of named
 * parameters and a list of write operations. When the driver runs it, params {v:5} with ops (v,
 * value 1) and (w, value 2) leave the values 5 and 2, because only an op whose param name is a key
 * of params is overwritten.
 */
package cn.talnezo.driver.opcda.models;

import java.util.List;
import java.util.Map;

/**
 * 指令
 */
public class Command {
    /**
     * 指令ID
     */
    private String id;

    /**
     * 指令参数, 按名称替换操作的值
     */
    private Map<String, Object> params;

    /**
     * 操作列表
     */
    private List<Op> ops;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public List<Op> getOps() {
        return ops;
    }

    public void setOps(List<Op> ops) {
        this.ops = ops;
    }

    @Override
    public String toString() {
        return "Command{" +
                "id='" + id + '\'' +
                ", params=" + params +
                ", ops=" + ops +
                '}';
    }
}
