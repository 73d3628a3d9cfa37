// Stand-in for Mojang's Brigadier CommandSyntaxException: typed words that match no command.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
