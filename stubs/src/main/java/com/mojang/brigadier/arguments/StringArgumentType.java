// Stand-in for Mojang's brigadier StringArgumentType: a word, a possibly quoted string, or the rest of the line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType implements ArgumentType<String> {
    /**
     * The kind is an int here (0 word, 1 quotable, 2 greedy), where brigadier keeps a StringType
     * enum with a getter.
     */
    private final int kind;

    private StringArgumentType(int kind) {
        this.kind = kind;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(0);
    }

    public static StringArgumentType string() {
        return new StringArgumentType(1);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(2);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        if (kind == 2) {
            String rest = reader.getRemaining();
            reader.setCursor(reader.getString().length());
            return rest;
        }
        return kind == 1 ? reader.readString() : reader.readUnquotedString();
    }
}
