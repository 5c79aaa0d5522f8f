/*
 * Holds a driver's tags, commands and settings, and fills its gaps from another Config through
 * merge. Entries already here always win: the lists gain only target items with unseen ids.
 * Settings are merged field by field through Settings.merge, or adopted when missing here.
 */
package cn.talnezo.driver.opcua.models;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 驱动的配置
 *
 */
public class Config {
    private List<Tag> tags;

    private List<Command> commands;

    private Settings settings;


    public Config() {

    }

    public Config(List<Tag> tags, List<Command> commands, Settings settings) {
        this.tags = tags;
        this.commands = commands;
        this.settings = settings;
    }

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
     * Changes only this object, and a null target is ignored. Lists or settings adopted from
     * target are the same objects, not copies, so the two Configs then share them.
     */
    public void merge(Config target) {
        if (target == null) {
            return;
        }

        if (this.commands != null && !this.commands.isEmpty()) {
            if (target.getCommands() != null) {
                // The id set is taken before adding, so two target commands with the same new id
                // are both added.
                Set<String> ids = this.commands.stream().map(Command::getId).collect(Collectors.toSet());
                target.getCommands().stream().filter(tmp -> !ids.contains(tmp.getId()))
                        .forEach(this.commands::add);
            }
        } else {
            // An empty or null own list takes target's list, or an immutable empty list when
            // target has none.
            this.commands = target.getCommands() == null ? Collections.emptyList() : target.getCommands();
        }


        if (this.tags != null && !this.tags.isEmpty()) {
            if (target.getTags() != null) {
                // Example: own tag ids a, b and target ids b, c end as a, b, c, with b still the
                // own tag.
                Set<String> ids = this.tags.stream().map(Tag::getId).collect(Collectors.toSet());
                target.getTags().stream().filter(tmp -> !ids.contains(tmp.getId()))
                        .forEach(this.tags::add);
            }
        } else {
            this.tags = target.getTags() == null ? Collections.emptyList() : target.getTags();
        }


        if (this.settings == null) {
            this.settings = target.getSettings();
        } else if (target.getSettings() != null) {
            this.settings.merge(target.getSettings());
        }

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
