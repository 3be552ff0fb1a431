// Stand-in for Mojang's brigadier CommandSyntaxException: a command line that does not parse or run.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
