/*
 * Fields are final and set only in the constructor, so an instance never changes after creation.
 * The getters return the strings exactly as given, null included.
 */
package com.prireto.ruidengdps;

/**
 * One program command offered by the editor: its name, how it is written and what it does.
 */
public class CommandInfo {
    private final String command;
    private final String usage;
    private final String description;

    public CommandInfo(String command, String usage, String description) {
        this.command = command;
        this.usage = usage;
        this.description = description;
    }

    public String getCommand() {
        return command;
    }

    public String getUsage() {
        return usage;
    }

    public String getDescription() {
        return description;
    }
}
