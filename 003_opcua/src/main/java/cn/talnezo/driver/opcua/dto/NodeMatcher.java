/*
 * Filters node names with substring include and exclude lists and an optional regular expression
 * that must match the whole name. Criteria come from the constructor or setters, then init must
 * run once before check is called per name. check iterates the lists that init makes non-null and
 * uses the pattern that init compiles. Changing regex after init therefore has no effect until
 * init runs again.
 */
package cn.talnezo.driver.opcua.dto;

import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class NodeMatcher {

    private List<String> include;
    private List<String> exclude;
    private String regex;
    private Pattern pattern;

    private boolean skip = false;


    public List<String> getInclude() {
        return include;
    }

    public void setInclude(List<String> include) {
        this.include = include;
    }

    public List<String> getExclude() {
        return exclude;
    }

    public void setExclude(List<String> exclude) {
        this.exclude = exclude;
    }

    public String getRegex() {
        return regex;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    public NodeMatcher(List<String> include, List<String> exclude, String regex) {
        this.include = include;
        this.exclude = exclude;
        this.regex = regex;

    }

    /**
     * With no criterion at all, skip lets every name pass. Otherwise an invalid regex fails here
     * as IllegalArgumentException rather than during matching.
     */
    public void init() {
        if (CollectionUtils.isEmpty(include) && CollectionUtils.isEmpty(exclude) && !StringUtils.hasText(regex)) {
            this.skip = true;
            return;
        }
        this.include = include == null ? Collections.emptyList() : include;
        this.exclude = exclude == null ? Collections.emptyList() : exclude;

        try {
            this.pattern = StringUtils.hasText(regex) ? Pattern.compile(regex) : null;
        } catch (Exception e) {
            throw new IllegalArgumentException("解析正则匹配条件失败", e);
        }
    }

    /**
     * Exclusion is checked first, then every include entry must appear, then the regex must match.
     * Example: include [Temp], exclude [Old] and no regex give true for Line1.Temp and false for
     * OldTemp.
     */
    public boolean check(String nodeName) {
        if (skip) {
            return true;
        }
        for (String ex : exclude) {
            if (nodeName.contains(ex)) {
                return false;
            }
        }

        for (String in : include) {
            if (!nodeName.contains(in)) {
                return false;
            }
        }

        if (pattern != null) {
            return pattern.matcher(nodeName).matches();
        }

        return true;
    }

    @Override
    public String toString() {
        return "NodeMatcher{" +
                "include=" + include +
                ", exclude=" + exclude +
                ", regex='" + regex + '\'' +
                '}';
    }
}
