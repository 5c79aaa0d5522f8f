/*
 * Read-only parameters for a tag scan: connection settings, a start node given by namespace index,
 * identifier and id type, then filter criteria and paging. The filter and paging fields share
 * names with the inputs of NodeMatcher and Paging, but include and exclude are single strings
 * here, not lists.
 */
package cn.talnezo.driver.opcua.dto;

import cn.talnezo.driver.opcua.models.Settings;

public class ScanTagParams {
    private Settings settings;
    private Integer namespaceIndex;
    private String identifier;
    private String idType;
    /** 过滤条件-包含 */
    private String include;
    /** 过滤条件-排除 */
    private String exclude;
    /** 过滤条件-正则 */
    private String regex;
    /** 偏移 */
    private Integer offset;
    /** 最大数量 */
    private Integer limit;

    public Settings getSettings() {
        return settings;
    }

    public Integer getNamespaceIndex() {
        return namespaceIndex;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getIdType() {
        return idType;
    }

    public String getInclude() {
        return include;
    }

    public String getExclude() {
        return exclude;
    }

    public String getRegex() {
        return regex;
    }

    public Integer getOffset() {
        return offset;
    }

    public Integer getLimit() {
        return limit;
    }
}
