/*
 * Holds a driver configuration of tags, commands and settings, and merges another configuration
 * into this one in place. merge first folds the target's settings into the current settings, or
 * adopts the target's when none exist here. It then handles tags from the merged settings: with
 * the overwrite flag the current tags are kept, an empty current list takes the target's tags, and
 * otherwise target tags with unseen ids are appended.
 */
package cn.talnezo.driver.opcda.models;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class Config {
    /**
     * 标签列表
     */
    private List<Tag> tags;

    /**
     * 命令列表
     */
    private List<Command> commands;

    /**
     * 设置
     */
    private Settings settings;

    public List<Tag> getTags() {
        return tags;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

    public List<Command> getCommands() {
        return commands;
    }

    public void setCommands(List<Command> commands) {
        this.commands = commands;
    }

    public Settings getSettings() {
        return settings;
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    /**
     * 合并配置. 以当前对象为基础，合并目标配置
     *
     * @param target 目标配置
     */
    public void merge(Config target) {
        // A null target leaves everything unchanged, including null tags and settings.
        if (target == null) {
            return;
        }

        if (this.settings == null) {
            this.settings = target.getSettings();
        } else if (target.getSettings() != null) {
            // 合并OPC的Settings
            this.settings.merge(target.getSettings());
        }

        // 覆盖标签
        if (this.settings != null && this.settings.isOverWrite()) {
            // The flag is read after settings are merged, and Settings.merge does not copy
            // overWrite, so it comes from this object's settings, or the target's when this had
            // none. The target's tags are ignored and a null list becomes empty.
            if (this.tags == null) {
                this.tags = Collections.emptyList();
            }
            return;
        }

        if (this.tags == null || this.tags.isEmpty()) {
            // 当前没有标签, 则直接使用目标的
            this.tags = target.getTags() == null ? Collections.emptyList() : target.getTags();
            return;
        }

        if (target.getTags() == null) {
            // 合并的目标没有任何标签
            return;
        }

        // 如果出现标签ID已在列表中，则跳过
        Set<String> ids = this.tags.stream().map(io.github.talnezo.sdk.driver.model.Tag::getId).collect(Collectors.toSet());
        // Ids are compared through the base tag's getId, so with current ids {a, b} and target ids
        // {b, c}, only c is appended, after the current tags in their existing order.
        target.getTags().stream().filter(tmp -> !ids.contains(tmp.getId())).forEach(this.tags::add);
    }

    @Override
    public String toString() {
        return "Config{" +
                "tags=" + tags +
                ", commands=" + commands +
                ", settings=" + settings +
                '}';
    }
}
