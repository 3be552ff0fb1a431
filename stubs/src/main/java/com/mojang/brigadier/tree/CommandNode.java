// Stand-in for Mojang's brigadier CommandNode: a node of the command tree (literal or argument).
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public class CommandNode<S> {
    private final String name;
    private final Object argumentType;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private Command<S> command;
    private Predicate<S> requirement = s -> true;

    public CommandNode(String name, Object argumentType) {
        this.name = name;
        this.argumentType = argumentType;
    }

    public String getName() {
        return name;
    }

    /** The argument type, or null for a literal (or the root). */
    public Object getType() {
        return argumentType;
    }

    public Command<S> getCommand() {
        return command;
    }

    public void setCommand(Command<S> command) {
        this.command = command;
    }

    public Predicate<S> getRequirement() {
        return requirement;
    }

    public void setRequirement(Predicate<S> requirement) {
        this.requirement = requirement;
    }

    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    public CommandNode<S> getChild(String name) {
        return children.get(name);
    }

    /** Adds a child, merging its children into an existing node of the same name. */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.name);
        if (existing == null) {
            children.put(node.name, node);
            return;
        }
        if (node.command != null) existing.command = node.command;
        for (CommandNode<S> child : node.getChildren()) existing.addChild(child);
    }
}
