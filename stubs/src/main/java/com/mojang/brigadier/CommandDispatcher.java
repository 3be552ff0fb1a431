// Stand-in for Mojang's brigadier CommandDispatcher: holds the command tree, parses a line against it (literals
// first, then arguments, backtracking) and runs the command of the node the line ends on.
package com.mojang.brigadier;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null);
    private CommandSyntaxException lastError;

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return root.getChild(node.getName());
    }

    public CommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> args = new LinkedHashMap<>();
        lastError = null;
        CommandNode<S> node = parse(root, new StringReader(input), source, args);
        if (node == null) {
            throw lastError != null ? lastError : new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, input, args));
    }

    /** The node the whole line ends on that has a command, or null. */
    private CommandNode<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args) {
        if (!reader.canRead()) {
            return node.getCommand() != null ? node : null;
        }
        if (node != root) {
            if (reader.peek() != ' ') return null;
            reader.skip();
        }
        int start = reader.getCursor();
        // Literals are tried first, and if their path fails the arguments are tried too. In
        // brigadier, a matching literal shuts out its argument siblings.
        for (int pass = 0; pass < 2; pass++) {
            for (CommandNode<S> child : node.getChildren()) {
                if ((child.getType() == null) != (pass == 0) || !child.getRequirement().test(source)) continue;
                reader.setCursor(start);
                Map<String, Object> childArgs = new LinkedHashMap<>(args);
                if (child.getType() == null) {
                    if (!reader.readUnquotedString().equals(child.getName())) continue;
                } else {
                    try {
                        childArgs.put(child.getName(), ((ArgumentType<?>) child.getType()).parse(reader));
                    } catch (CommandSyntaxException e) {
                        lastError = e;
                        continue;
                    } catch (RuntimeException e) {
                        continue;
                    }
                }
                CommandNode<S> found = parse(child, reader, source, childArgs);
                if (found != null) {
                    args.putAll(childArgs);
                    return found;
                }
            }
        }
        return null;
    }
}
