/*
 * Request body for the tag scan, holding server settings, an optional name matcher and optional
 * paging values. Only getters are declared, and the controller replaces a null offset or limit
 * with its defaults.
 */
package cn.talnezo.driver.opcda.controller;

import cn.talnezo.driver.opcda.models.Settings;

public class ScanTagParams {

    private Settings settings;

    private StringMatcher matcher;

    private Integer offset;

    private Integer limit;

    public Settings getSettings() {
        return settings;
    }

    public StringMatcher getMatcher() {
        return matcher;
    }

    public Integer getOffset() {
        return offset;
    }

    public Integer getLimit() {
        return limit;
    }
}
