/*
 * Decides whether a tag name passes a filter. When regex has text, only the regex is applied.
 * Otherwise a name passes if it contains no exclude entry and either the include list is empty or
 * the name contains at least one include entry.
 */
package cn.talnezo.driver.opcda.controller;

import java.util.List;

import org.springframework.util.StringUtils;

/**
 * 字符串匹配, 一般用于对从服务器中扫描到的数据点进行过滤
 */
public class StringMatcher {

    /**
     * 必须包含的信息
     */
    private List<String> include;

    /**
     * 必须排除的信息
     */
    private List<String> exclude;

    /**
     * 匹配数据点名的正则表达式, 注意，使用此正则表达式之后，include 和 exclude 过滤条件将不起作用
     */
    private String regex;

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

    /**
     * 是否匹配包含的信息
     * @param str 待判断的信息
     * @return true 包含
     */
    public boolean includeJudge(String str) {
        // With no include list nothing is required, so every name passes.
        if (include == null || include.size() == 0) {
            return true;
        }

        // Case-sensitive substring match where one hit is enough; for example, include [Temp,
        // Press] accepts Line1.Pressure.
        for (String s : include) {
            if (str.contains(s)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 是否不包含必须排除的信息
     * @param str 待判断的信息
     * @return true 不包含
     */
    public boolean excludeJudge(String str) {
        if (exclude == null || exclude.size() == 0) {
            return true;
        }

        // A single hit rejects the name; for example, exclude [Test] rejects Line1.TestTag.
        for (String s : exclude) {
            if (str.contains(s)) {
                return false;
            }
        }

        return true;
    }

    /**
     * 判断数据点名是否匹配给定的正则表达式
     *
     * @param str 待判断的信息
     * @return true 匹配
     */
    public boolean regexJudge(String str) {
        if (StringUtils.isEmpty(regex)) {
            return true;
        }

        // matches requires the whole name to fit the pattern, so regex Temp rejects Line1.Temp1
        // while .*Temp.* accepts it.
        try {
            return str.matches(regex);
        } catch (Exception e) {
            // 正则表达式无效时视为匹配
            return true;
        }
    }

    public boolean match(String str) {
        // hasText treats a whitespace-only regex as absent and falls back to include and exclude.
        if (StringUtils.hasText(regex)) {
            return regexJudge(str);
        } else {
            return includeJudge(str) && excludeJudge(str);
        }
    }
}
